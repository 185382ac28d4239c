package com.zalvovan.unity;

import com.zalvovan.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call's handle with its Result, written for Unity as a JSON string.
 */
public class NMGMessage {
    private final int handle;
    private final Result result;

    public NMGMessage(int handle, Result result) {
        this.handle = handle;
        this.result = result;
    }

    public String toJson() {
        try {
            return new JSONObject().put("handle", handle).put("code", result.getCode())
                    .put("message", result.getMessage()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
