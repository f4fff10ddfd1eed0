/*
 * Async handler: it receives a request and must answer later by track code.
 */
package sdk;

import com.google.gson.JsonElement;

import utils.ItgMsException;

public interface ItgServiceHandlerAsync extends ItgBaseHandler {
    void OnReceive(JsonElement payload, String trackCode,
                          MessageOptions options) throws ItgMsException;
}
