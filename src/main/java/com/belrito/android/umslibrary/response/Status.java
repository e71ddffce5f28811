package com.belrito.android.umslibrary.response;

/**
 * The status part of a gateway reply: its type ("success" or "error"), code and message.
 */
public class Status {

    private String type;

    private String code;

    private String message;

    public Status getStatus() {
        return this;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
