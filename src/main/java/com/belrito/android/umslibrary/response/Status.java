package com.belrito.android.umslibrary.response;

/**
 * The status part of a gateway reply: its type ("success" or "error"), code and message; for a
 * message changelog also the time of the latest change (where the next sync starts).
 */
public class Status {

    private String type;

    private String code;

    private String message;

    private long latestTime;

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

    public long getLatestTime() {
        return latestTime;
    }
}
