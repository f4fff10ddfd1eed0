package model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Body of a flag-10 error report: what went wrong, for which request and in which service. Gson
 * maps these fields by name, so renaming a field changes the wire format.
 */
public class MsSdkErrorModel {
    //region properties
    private String message;
    private boolean isBusinessError;
    /**
     * The request's payload as JSON text.
     */
    private String payload;
    private String serviceFullName;
    private String stacktrace;
    //endregion

    public MsSdkErrorModel(String message, boolean isBusinessError, String payload, String serviceFullName,
                           String stacktrace) {
        this.message = message;
        this.isBusinessError = isBusinessError;
        this.payload = payload;
        this.serviceFullName = serviceFullName;
        this.stacktrace = stacktrace;
    }

    /**
     * The report as a JSON object, ready to be the payload of an ItgMessage.
     */
    public JsonObject getJSONObject() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }
}
