/*
 * Mutable holder for one file transfer's status, progress, location and error code; status and
 * progress start at 0 and location stays null until set.
 */
package app.call.session;

public class FileTransferState {
    private int status = 0;
    private int progress = 0;
    private String location;
    private int errorCode;

    public String getLocation() {
        return location;
    }

    public int getProgress() {
        return progress;
    }

    public int getStatus() {
        return status;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
