/*
 * Holds per-session switches for calling, room calls, joining and leaving rooms, video calls and
 * viewing profiles; each switch is false until its setter is called.
 */
package app.call.session;

public class CallFeatureFlags {

    private boolean callEnabled;
    private boolean callRoomEnabled;
    private boolean joinRoomEnabled;
    private boolean leaveRoomEnabled;
    private boolean videoCallEnabled;
    private boolean viewProfileEnabled;
    /**
     * Returns a constant false, independent of every field.
     */
    public boolean isDefaultEnabled() {
        return false;
    }

    public boolean isCallEnabled() {
        return callEnabled;
    }

    public boolean isCallRoomEnabled() {
        return callRoomEnabled;
    }

    public boolean isJoinRoomEnabled() {
        return joinRoomEnabled;
    }

    public boolean isLeaveRoomEnabled() {
        return leaveRoomEnabled;
    }

    public boolean isVideoCallEnabled() {
        return videoCallEnabled;
    }

    public boolean isViewProfileEnabled() {
        return viewProfileEnabled;
    }

    public void setCallEnabled(boolean callEnabled) {
        this.callEnabled = callEnabled;
    }

    public void setCallRoomEnabled(boolean callRoomEnabled) {
        this.callRoomEnabled = callRoomEnabled;
    }

    public void setJoinRoomEnabled(boolean joinRoomEnabled) {
        this.joinRoomEnabled = joinRoomEnabled;
    }

    public void setLeaveRoomEnabled(boolean leaveRoomEnabled) {
        this.leaveRoomEnabled = leaveRoomEnabled;
    }

    public void setVideoCallEnabled(boolean videoCallEnabled) {
        this.videoCallEnabled = videoCallEnabled;
    }

    public void setViewProfileEnabled(boolean viewProfileEnabled) {
        this.viewProfileEnabled = viewProfileEnabled;
    }
}
