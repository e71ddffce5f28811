/*
 * Gives the call screen's view ids local names, each read from the app's R.id field of the same
 * name, in alphabetical order. Generic names such as title, message, timer and avatar are the
 * app's own ids, not android.R.id ones. A layout must therefore declare them as @+id/title rather
 * than @android:id/title.
 */
package app.ui.res;

import com.belrito.ucaas.beta.R;

/**
 * View ids of the call screen.
 */
public final class CallViewIds {

    public static final int audioButton = R.id.audioButton;
    public static final int audioSources = R.id.audioSources;
    public static final int avatar = R.id.avatar;
    public static final int backgroundCallText = R.id.backgroundCallText;
    public static final int backgroundCallView = R.id.backgroundCallView;
    /**
     * bluetoothSource, handsetSource and speakerSource are view ids; the similarly named icons are
     * the drawable ids in DrawableRes2.
     */
    public static final int bluetoothSource = R.id.bluetoothSource;
    public static final int buttonsRow = R.id.buttonsRow;
    public static final int callBar = R.id.callBar;
    public static final int completeTransferButton = R.id.completeTransferButton;
    public static final int conferenceOption = R.id.conferenceOption;
    public static final int dialpadOption = R.id.dialpadOption;
    public static final int displayName = R.id.displayName;
    public static final int endCallButton = R.id.endCallButton;
    public static final int handsetSource = R.id.handsetSource;
    public static final int holdButton = R.id.holdButton;
    public static final int holdIcon = R.id.holdIcon;
    public static final int localVideoView = R.id.localVideoView;
    public static final int mergeOption = R.id.mergeOption;
    public static final int message = R.id.message;
    public static final int moreButton = R.id.moreButton;
    public static final int morePopUp = R.id.morePopUp;
    public static final int morePopUpContainer = R.id.morePopUpContainer;
    public static final int moveToCellularOption = R.id.moveToCellularOption;
    public static final int muteButton = R.id.muteButton;
    public static final int newCallOption = R.id.newCallOption;
    public static final int parkOption = R.id.parkOption;
    public static final int participantsOption = R.id.participantsOption;
    public static final int pauseResumeRecordingOption = R.id.pauseResumeRecordingOption;
    public static final int phoneNumber = R.id.phoneNumber;
    public static final int poorConnectionView = R.id.poorConnectionView;
    public static final int popUpContainer = R.id.popUpContainer;
    /**
     * This is a view id. The quality pictures themselves are the drawable ids qualityIcon0 to
     * qualityIcon2 in DrawableRes2.
     */
    public static final int qualityIcon = R.id.qualityIcon;
    public static final int reconnectingPopUp = R.id.reconnectingPopUp;
    public static final int recordingIcon = R.id.recordingIcon;
    public static final int remoteVideoView = R.id.remoteVideoView;
    public static final int speakerSource = R.id.speakerSource;
    public static final int startStopRecordingOption = R.id.startStopRecordingOption;
    public static final int swapCameraOption = R.id.swapCameraOption;
    public static final int swapOption = R.id.swapOption;
    public static final int timer = R.id.timer;
    public static final int title = R.id.title;
    /**
     * This is the same R.id.toolbar as ViewIds.toolbar.
     */
    public static final int toolbar = R.id.toolbar;
    public static final int transferOption = R.id.transferOption;
    public static final int videoCallAudioOption = R.id.videoCallAudioOption;
    public static final int videoMuteLightView = R.id.videoMuteLightView;
    public static final int videoOption = R.id.videoOption;
    public static final int videoViews = R.id.videoViews;
    public static final int voiceContent = R.id.voiceContent;
    public static final int voiceViews = R.id.voiceViews;
}
