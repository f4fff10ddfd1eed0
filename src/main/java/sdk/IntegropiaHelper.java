/*
 * Contract for a microservice that talks to a flow core. It registers sync or async handlers per
 * operation, answers or reports errors for requests by track code, acknowledges deliveries by
 * hand, and starts flows. IntegropiaServiceFactory is the implementation shown.
 */
package sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import model.OperationOptions;

import utils.ItgMsException;

public interface IntegropiaHelper {

    void startSync(String operationName, ItgServiceHandlerSync serviceHandler, OperationOptions options)
            throws ItgMsException;

    void startAsync(String operationName, ItgServiceHandlerAsync serviceHandler, OperationOptions options)
            throws ItgMsException;

    /**
     * In IntegropiaServiceFactory this drops the cached request after publishing, so a second call
     * with the same track code fails.
     */
    void sendResponse(JsonElement data, String trackCode,
                             MessageOptions options) throws ItgMsException;

    /**
     * Unlike sendResponse, this keeps the request cached, so several replies can go out for one
     * track code.
     */
    void sendResponsePipeline(JsonElement data, String trackCode,
                                     MessageOptions options) throws ItgMsException;

    void sendManualAck(String operationName, long deliveryTag) throws ItgMsException;

    void sendManualNack(String operationName, long deliveryTag, boolean requeue) throws ItgMsException;

    void sendError(String trackCode, boolean isBusinessError, ItgMsException exception)
            throws ItgMsException;

    void sendError(String trackCode, boolean isBusinessError, MessageOptions messageOptions, ItgMsException exception) throws ItgMsException;

    void sendError(String trackCode, boolean isBusinessError) throws ItgMsException;

    /**
     * Creates a fresh track code and returns it.
     */
    String sendStartFlow(String operationName, JsonElement payload, JsonObject metadata, String stateName)
            throws ItgMsException;

    boolean sendStartFlow(String operationName, JsonElement payload, JsonObject metadata, String stateName,
                               String trackCode) throws ItgMsException;


}
