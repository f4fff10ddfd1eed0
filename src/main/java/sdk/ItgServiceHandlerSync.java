/*
 * Sync handler: whatever it returns is published at once as the reply.
 */
package sdk;

import com.google.gson.JsonElement;

import utils.ItgMsException;

public interface ItgServiceHandlerSync extends ItgBaseHandler {
    JsonElement OnReceive(JsonElement payload, String trackCode,
                          MessageOptions options) throws ItgMsException;
}
