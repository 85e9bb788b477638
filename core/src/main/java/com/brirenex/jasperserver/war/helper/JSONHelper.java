/*
 * Builds JSON answer strings with a status of OK or ERROR plus data or a message, and reads
 * optional string properties.
 */
package com.brirenex.jasperserver.war.helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the JSON answers of the web tier's AJAX actions.
 */
public class JSONHelper {

    public String createDataResponseModel(JSONObject data) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("status", "OK");
        response.put("data", data);
        return response.toString();
    }

    public String createSuccessResponseModel() throws JSONException {
        JSONObject response = new JSONObject();
        response.put("status", "OK");
        return response.toString();
    }

    public String createErrorResponseModel(String message) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("status", "ERROR");
        // A null message leaves out the message key, since JSONObject.put with null removes the
        // key.
        response.put("message", message);
        return response.toString();
    }

    public String getPropertyIfHas(JSONObject json, String name) throws JSONException {
        // Absent keys and JSON null both give null, so callers need not tell them apart.
        return json.has(name) && !json.isNull(name) ? json.getString(name) : null;
    }
}
