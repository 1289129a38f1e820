package com.talleto.shiptrack.object_models;

import com.google.gson.annotations.SerializedName;

/**
 * A service.asmx reply: its result sits under "d", nested JSON as text.
 */
public class ServerResponse {
    @SerializedName("d")
    private String body;

    public String getBody() {
        return body;
    }
}
