/*
 * Plain message envelope that is exchanged as JSON. Gson fills and reads its fields by reflection,
 * so the field names are the JSON keys. The getters and setters only store and return values, with
 * no checks.
 */
package model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ItgMessage {
    //region properties
    private String operation;
    /**
     * Kind of message. IntegropiaServiceFactory writes 0 for normal replies and 10 for error
     * reports.
     */
    private byte flag;
    /**
     * Carried unchanged from request to reply. IntegropiaServiceFactory reads its "flowId" and
     * "processedNodeKey" entries to build a node key.
     */
    private JsonObject processMap;
    private JsonElement payload;
    private JsonObject metadata;
    private String trackCode;
    private String state;
    private String instanceKey;
    //endregion

    public String toJson(Gson gson) {
        // With a default Gson, fields that are null are left out of the JSON text.
        return gson.toJson(this);
    }
    //region getter&setter

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public byte getFlag() {
        return flag;
    }

    public void setFlag(byte flag) {
        this.flag = flag;
    }

    public JsonObject getProcessMap() {
        return processMap;
    }

    public void setProcessMap(JsonObject processMap) {
        this.processMap = processMap;
    }

    public JsonElement getPayload() {
        return payload;
    }

    public void setPayload(JsonElement payload) {
        this.payload = payload;
    }

    public JsonObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JsonObject metadata) {
        this.metadata = metadata;
    }

    public String getTrackCode() {
        return trackCode;
    }

    public void setTrackCode(String trackCode) {
        this.trackCode = trackCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getInstanceKey() {
        return instanceKey;
    }

    public void setInstanceKey(String instanceKey) {
        this.instanceKey = instanceKey;
    }

    //endregion
}
