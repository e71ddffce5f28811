package com.belrito.android.umslibrary.response;

public class UMSResponse extends Status {

    /**
     * Null when the body carries no status object. getStatus and isErrorResponse treat that case
     * differently.
     */
    protected Status status;

    @Override
    public Status getStatus() {
        // Falls back to this object, which is itself a Status. Callers always get a non-null
        // Status.
        return status == null ? this : status;
    }

    /**
     * This could be used to check if the response is an error or not
     * 
     * @return <code>true</code> if the status is null or if the type of status is "error" (ignoring case),
     *         <code>false</code> otherwise
     * */
    public boolean isErrorResponse() {
        // Checks the field, not getStatus(). A response without a status object always counts as
        // an error, even though getStatus returns this.
        return status == null || "error".equalsIgnoreCase(status.getType());
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
