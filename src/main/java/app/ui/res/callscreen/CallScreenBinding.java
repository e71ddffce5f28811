/*
 * Gives typed, non-null references to every view of the call screen layout, so callers need not
 * look views up by id themselves. inflate builds the view tree from LayoutIds.callScreenLayoutId,
 * optionally attaches it to a parent, and hands the tree's root to bind. bind finds each child by
 * its CallViewIds constant and casts it to the expected widget class. It stops at the first id
 * that finds nothing and reports that id by resource name. Only when every lookup succeeds does
 * bind call the private constructor, which just stores the references; getRoot then returns the
 * root that was bound.
 */
package app.ui.res.callscreen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import app.ui.res.CallViewIds;
import app.ui.res.LayoutIds;

/**
 * Every field is final and set once by the constructor, which only bind can reach, so a binding
 * never changes after it is created.
 */
public final class CallScreenBinding implements ViewBinding {
    /**
     * Returned by getRoot and the same object as callViews; bind takes it from its argument rather
     * than from an id lookup, so no missing-view check applies to it.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Found under the root by CallViewIds.audioButton. Like every public view field here, it is
     * never null in a built binding, because bind throws instead of constructing when any lookup
     * yields null.
     */
    @NonNull
    public final AppCompatImageButton audioButton;

    @NonNull
    public final LinearLayout audioSources;

    @NonNull
    public final ImageView avatar;

    @NonNull
    public final TextView backgroundCallText;

    @NonNull
    public final RelativeLayout backgroundCallView;

    @NonNull
    public final TextView bluetoothSource;

    @NonNull
    public final LinearLayout buttonsRow;

    @NonNull
    public final ConstraintLayout callBar;

    /**
     * A separately named field for the root itself, so code using either callViews or getRoot()
     * reaches the same ConstraintLayout.
     */
    @NonNull
    public final ConstraintLayout callViews;

    @NonNull
    public final AppCompatButton completeTransferButton;

    @NonNull
    public final TextView conferenceOption;

    @NonNull
    public final TextView dialpadOption;

    @NonNull
    public final TextView displayName;

    @NonNull
    public final AppCompatImageButton endCallButton;

    @NonNull
    public final TextView handsetSource;

    @NonNull
    public final AppCompatImageButton holdButton;

    @NonNull
    public final ImageView holdIcon;

    @NonNull
    public final RelativeLayout localVideoView;

    @NonNull
    public final TextView mergeOption;

    @NonNull
    public final TextView message;

    @NonNull
    public final AppCompatImageButton moreButton;

    /**
     * Declared as ScrollView; if the view carrying CallViewIds.morePopUp is some other class, the
     * cast in bind throws ClassCastException rather than the missing-view exception.
     */
    @NonNull
    public final ScrollView morePopUp;

    @NonNull
    public final LinearLayout morePopUpContainer;

    @NonNull
    public final TextView moveToCellularOption;

    @NonNull
    public final AppCompatImageButton muteButton;

    @NonNull
    public final TextView newCallOption;

    @NonNull
    public final TextView parkOption;

    @NonNull
    public final TextView participantsOption;

    @NonNull
    public final TextView pauseResumeRecordingOption;

    @NonNull
    public final TextView phoneNumber;

    @NonNull
    public final TextView poorConnectionView;

    @NonNull
    public final LinearLayout popUpContainer;

    @NonNull
    public final ImageView qualityIcon;

    @NonNull
    public final TextView reconnectingPopUp;

    @NonNull
    public final ImageView recordingIcon;

    @NonNull
    public final RelativeLayout remoteVideoView;

    @NonNull
    public final TextView speakerSource;

    @NonNull
    public final TextView startStopRecordingOption;

    @NonNull
    public final TextView swapCameraOption;

    @NonNull
    public final TextView swapOption;

    @NonNull
    public final TextView timer;

    @NonNull
    public final TextView title;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final TextView transferOption;

    @NonNull
    public final TextView videoCallAudioOption;

    @NonNull
    public final ImageView videoMuteLightView;

    @NonNull
    public final TextView videoOption;

    @NonNull
    public final RelativeLayout videoViews;

    @NonNull
    public final LinearLayout voiceContent;

    /**
     * Found by CallViewIds.voiceViews, the last lookup in bind, so it is checked only after every
     * earlier view has been found.
     */
    @NonNull
    public final ConstraintLayout voiceViews;

    /**
     * Private so that instances come only from bind, which has already null-checked every
     * reference. Parameters are positional and many share a type, with TextView alone appearing
     * over twenty times, so adding or reordering a view means editing this list, the assignments
     * and the call in bind together; a mismatch still compiles but binds the wrong view to a
     * field.
     */
    private CallScreenBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppCompatImageButton audioButton, @NonNull LinearLayout audioSources,
            @NonNull ImageView avatar, @NonNull TextView backgroundCallText,
            @NonNull RelativeLayout backgroundCallView, @NonNull TextView bluetoothSource,
            @NonNull LinearLayout buttonsRow, @NonNull ConstraintLayout callBar,
            @NonNull ConstraintLayout callViews, @NonNull AppCompatButton completeTransferButton,
            @NonNull TextView conferenceOption, @NonNull TextView dialpadOption,
            @NonNull TextView displayName, @NonNull AppCompatImageButton endCallButton,
            @NonNull TextView handsetSource, @NonNull AppCompatImageButton holdButton,
            @NonNull ImageView holdIcon, @NonNull RelativeLayout localVideoView,
            @NonNull TextView mergeOption, @NonNull TextView message,
            @NonNull AppCompatImageButton moreButton, @NonNull ScrollView morePopUp,
            @NonNull LinearLayout morePopUpContainer, @NonNull TextView moveToCellularOption,
            @NonNull AppCompatImageButton muteButton, @NonNull TextView newCallOption,
            @NonNull TextView parkOption, @NonNull TextView participantsOption,
            @NonNull TextView pauseResumeRecordingOption, @NonNull TextView phoneNumber,
            @NonNull TextView poorConnectionView, @NonNull LinearLayout popUpContainer,
            @NonNull ImageView qualityIcon, @NonNull TextView reconnectingPopUp,
            @NonNull ImageView recordingIcon, @NonNull RelativeLayout remoteVideoView,
            @NonNull TextView speakerSource, @NonNull TextView startStopRecordingOption,
            @NonNull TextView swapCameraOption, @NonNull TextView swapOption, @NonNull TextView timer,
            @NonNull TextView title, @NonNull Toolbar toolbar, @NonNull TextView transferOption,
            @NonNull TextView videoCallAudioOption, @NonNull ImageView videoMuteLightView,
            @NonNull TextView videoOption, @NonNull RelativeLayout videoViews,
            @NonNull LinearLayout voiceContent, @NonNull ConstraintLayout voiceViews) {
        // Plain reference assignments with no checks; the non-null guarantee rests entirely on the
        // lookups bind performs before calling this.
        this.rootView = rootView;
        this.audioButton = audioButton;
        this.audioSources = audioSources;
        this.avatar = avatar;
        this.backgroundCallText = backgroundCallText;
        this.backgroundCallView = backgroundCallView;
        this.bluetoothSource = bluetoothSource;
        this.buttonsRow = buttonsRow;
        this.callBar = callBar;
        this.callViews = callViews;
        this.completeTransferButton = completeTransferButton;
        this.conferenceOption = conferenceOption;
        this.dialpadOption = dialpadOption;
        this.displayName = displayName;
        this.endCallButton = endCallButton;
        this.handsetSource = handsetSource;
        this.holdButton = holdButton;
        this.holdIcon = holdIcon;
        this.localVideoView = localVideoView;
        this.mergeOption = mergeOption;
        this.message = message;
        this.moreButton = moreButton;
        this.morePopUp = morePopUp;
        this.morePopUpContainer = morePopUpContainer;
        this.moveToCellularOption = moveToCellularOption;
        this.muteButton = muteButton;
        this.newCallOption = newCallOption;
        this.parkOption = parkOption;
        this.participantsOption = participantsOption;
        this.pauseResumeRecordingOption = pauseResumeRecordingOption;
        this.phoneNumber = phoneNumber;
        this.poorConnectionView = poorConnectionView;
        this.popUpContainer = popUpContainer;
        this.qualityIcon = qualityIcon;
        this.reconnectingPopUp = reconnectingPopUp;
        this.recordingIcon = recordingIcon;
        this.remoteVideoView = remoteVideoView;
        this.speakerSource = speakerSource;
        this.startStopRecordingOption = startStopRecordingOption;
        this.swapCameraOption = swapCameraOption;
        this.swapOption = swapOption;
        this.timer = timer;
        this.title = title;
        this.toolbar = toolbar;
        this.transferOption = transferOption;
        this.videoCallAudioOption = videoCallAudioOption;
        this.videoMuteLightView = videoMuteLightView;
        this.videoOption = videoOption;
        this.videoViews = videoViews;
        this.voiceContent = voiceContent;
        this.voiceViews = voiceViews;
    }

    /**
     * Satisfies ViewBinding. The return type is narrowed to ConstraintLayout, which Java allows
     * for overriding methods, so callers get layout-specific methods without a cast.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Binds a tree that is already inflated. findViewById searches rootView and its descendants,
     * so the tree must hold every required id. There are three outcomes: a full binding; a
     * NullPointerException naming the first id that found nothing; or a ClassCastException when a
     * found view, or rootView itself, is not of the expected class.
     */
    @NonNull
    public static CallScreenBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress. It is assigned before each findViewById so that
        // after a break it still names the missing view, and the code after the block reads it to
        // build the error message.
        int id;
        // A labeled block used as a single failure exit. Any null result breaks out to the throw
        // below, while full success returns from inside the block, so control reaches the code
        // after it only when a view is missing. The label shares its name with the String declared
        // later; labels and variables live in separate namespaces, so the two do not clash.
        missingId: {
            // Lookups run in alphabetical order of field name, and the first missing one in this
            // order is the one reported. For example, if both avatar and timer are absent, id
            // holds CallViewIds.avatar when the break happens, and timer is never looked up.
            id = CallViewIds.audioButton;
            AppCompatImageButton audioButton = (AppCompatImageButton) rootView.findViewById(id);
            // Casting null does not throw, so this null check, not the cast above, is what catches
            // a view that is absent from the tree.
            if (audioButton == null) {
                break missingId;
            }

            id = CallViewIds.audioSources;
            LinearLayout audioSources = (LinearLayout) rootView.findViewById(id);
            if (audioSources == null) {
                break missingId;
            }

            id = CallViewIds.avatar;
            ImageView avatar = (ImageView) rootView.findViewById(id);
            if (avatar == null) {
                break missingId;
            }

            id = CallViewIds.backgroundCallText;
            TextView backgroundCallText = (TextView) rootView.findViewById(id);
            if (backgroundCallText == null) {
                break missingId;
            }

            id = CallViewIds.backgroundCallView;
            RelativeLayout backgroundCallView = (RelativeLayout) rootView.findViewById(id);
            if (backgroundCallView == null) {
                break missingId;
            }

            id = CallViewIds.bluetoothSource;
            TextView bluetoothSource = (TextView) rootView.findViewById(id);
            if (bluetoothSource == null) {
                break missingId;
            }

            id = CallViewIds.buttonsRow;
            LinearLayout buttonsRow = (LinearLayout) rootView.findViewById(id);
            if (buttonsRow == null) {
                break missingId;
            }

            id = CallViewIds.callBar;
            ConstraintLayout callBar = (ConstraintLayout) rootView.findViewById(id);
            if (callBar == null) {
                break missingId;
            }

            // The root itself serves as callViews, with no lookup and no null check. This cast
            // runs only after the first eight lookups succeed. A root that holds those eight views
            // but is not a ConstraintLayout therefore fails here with ClassCastException.
            ConstraintLayout callViews = (ConstraintLayout) rootView;

            // Declared as AppCompatButton while the other buttons are AppCompatImageButton; each
            // cast must match the class of the view that actually carries that id.
            id = CallViewIds.completeTransferButton;
            AppCompatButton completeTransferButton = (AppCompatButton) rootView.findViewById(id);
            if (completeTransferButton == null) {
                break missingId;
            }

            id = CallViewIds.conferenceOption;
            TextView conferenceOption = (TextView) rootView.findViewById(id);
            if (conferenceOption == null) {
                break missingId;
            }

            id = CallViewIds.dialpadOption;
            TextView dialpadOption = (TextView) rootView.findViewById(id);
            if (dialpadOption == null) {
                break missingId;
            }

            id = CallViewIds.displayName;
            TextView displayName = (TextView) rootView.findViewById(id);
            if (displayName == null) {
                break missingId;
            }

            id = CallViewIds.endCallButton;
            AppCompatImageButton endCallButton = (AppCompatImageButton) rootView.findViewById(id);
            if (endCallButton == null) {
                break missingId;
            }

            id = CallViewIds.handsetSource;
            TextView handsetSource = (TextView) rootView.findViewById(id);
            if (handsetSource == null) {
                break missingId;
            }

            id = CallViewIds.holdButton;
            AppCompatImageButton holdButton = (AppCompatImageButton) rootView.findViewById(id);
            if (holdButton == null) {
                break missingId;
            }

            id = CallViewIds.holdIcon;
            ImageView holdIcon = (ImageView) rootView.findViewById(id);
            if (holdIcon == null) {
                break missingId;
            }

            id = CallViewIds.localVideoView;
            RelativeLayout localVideoView = (RelativeLayout) rootView.findViewById(id);
            if (localVideoView == null) {
                break missingId;
            }

            id = CallViewIds.mergeOption;
            TextView mergeOption = (TextView) rootView.findViewById(id);
            if (mergeOption == null) {
                break missingId;
            }

            id = CallViewIds.message;
            TextView message = (TextView) rootView.findViewById(id);
            if (message == null) {
                break missingId;
            }

            id = CallViewIds.moreButton;
            AppCompatImageButton moreButton = (AppCompatImageButton) rootView.findViewById(id);
            if (moreButton == null) {
                break missingId;
            }

            id = CallViewIds.morePopUp;
            ScrollView morePopUp = (ScrollView) rootView.findViewById(id);
            if (morePopUp == null) {
                break missingId;
            }

            // Looked up independently of morePopUp; bind only checks that both ids exist somewhere
            // under the root, not that one sits inside the other.
            id = CallViewIds.morePopUpContainer;
            LinearLayout morePopUpContainer = (LinearLayout) rootView.findViewById(id);
            if (morePopUpContainer == null) {
                break missingId;
            }

            id = CallViewIds.moveToCellularOption;
            TextView moveToCellularOption = (TextView) rootView.findViewById(id);
            if (moveToCellularOption == null) {
                break missingId;
            }

            id = CallViewIds.muteButton;
            AppCompatImageButton muteButton = (AppCompatImageButton) rootView.findViewById(id);
            if (muteButton == null) {
                break missingId;
            }

            id = CallViewIds.newCallOption;
            TextView newCallOption = (TextView) rootView.findViewById(id);
            if (newCallOption == null) {
                break missingId;
            }

            id = CallViewIds.parkOption;
            TextView parkOption = (TextView) rootView.findViewById(id);
            if (parkOption == null) {
                break missingId;
            }

            id = CallViewIds.participantsOption;
            TextView participantsOption = (TextView) rootView.findViewById(id);
            if (participantsOption == null) {
                break missingId;
            }

            id = CallViewIds.pauseResumeRecordingOption;
            TextView pauseResumeRecordingOption = (TextView) rootView.findViewById(id);
            if (pauseResumeRecordingOption == null) {
                break missingId;
            }

            id = CallViewIds.phoneNumber;
            TextView phoneNumber = (TextView) rootView.findViewById(id);
            if (phoneNumber == null) {
                break missingId;
            }

            id = CallViewIds.poorConnectionView;
            TextView poorConnectionView = (TextView) rootView.findViewById(id);
            if (poorConnectionView == null) {
                break missingId;
            }

            id = CallViewIds.popUpContainer;
            LinearLayout popUpContainer = (LinearLayout) rootView.findViewById(id);
            if (popUpContainer == null) {
                break missingId;
            }

            id = CallViewIds.qualityIcon;
            ImageView qualityIcon = (ImageView) rootView.findViewById(id);
            if (qualityIcon == null) {
                break missingId;
            }

            id = CallViewIds.reconnectingPopUp;
            TextView reconnectingPopUp = (TextView) rootView.findViewById(id);
            if (reconnectingPopUp == null) {
                break missingId;
            }

            id = CallViewIds.recordingIcon;
            ImageView recordingIcon = (ImageView) rootView.findViewById(id);
            if (recordingIcon == null) {
                break missingId;
            }

            id = CallViewIds.remoteVideoView;
            RelativeLayout remoteVideoView = (RelativeLayout) rootView.findViewById(id);
            if (remoteVideoView == null) {
                break missingId;
            }

            id = CallViewIds.speakerSource;
            TextView speakerSource = (TextView) rootView.findViewById(id);
            if (speakerSource == null) {
                break missingId;
            }

            id = CallViewIds.startStopRecordingOption;
            TextView startStopRecordingOption = (TextView) rootView.findViewById(id);
            if (startStopRecordingOption == null) {
                break missingId;
            }

            id = CallViewIds.swapCameraOption;
            TextView swapCameraOption = (TextView) rootView.findViewById(id);
            if (swapCameraOption == null) {
                break missingId;
            }

            id = CallViewIds.swapOption;
            TextView swapOption = (TextView) rootView.findViewById(id);
            if (swapOption == null) {
                break missingId;
            }

            id = CallViewIds.timer;
            TextView timer = (TextView) rootView.findViewById(id);
            if (timer == null) {
                break missingId;
            }

            id = CallViewIds.title;
            TextView title = (TextView) rootView.findViewById(id);
            if (title == null) {
                break missingId;
            }

            // The cast target is androidx.appcompat.widget.Toolbar, as imported; a platform
            // android.widget.Toolbar under this id would throw ClassCastException here.
            id = CallViewIds.toolbar;
            Toolbar toolbar = (Toolbar) rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            id = CallViewIds.transferOption;
            TextView transferOption = (TextView) rootView.findViewById(id);
            if (transferOption == null) {
                break missingId;
            }

            id = CallViewIds.videoCallAudioOption;
            TextView videoCallAudioOption = (TextView) rootView.findViewById(id);
            if (videoCallAudioOption == null) {
                break missingId;
            }

            id = CallViewIds.videoMuteLightView;
            ImageView videoMuteLightView = (ImageView) rootView.findViewById(id);
            if (videoMuteLightView == null) {
                break missingId;
            }

            id = CallViewIds.videoOption;
            TextView videoOption = (TextView) rootView.findViewById(id);
            if (videoOption == null) {
                break missingId;
            }

            id = CallViewIds.videoViews;
            RelativeLayout videoViews = (RelativeLayout) rootView.findViewById(id);
            if (videoViews == null) {
                break missingId;
            }

            id = CallViewIds.voiceContent;
            LinearLayout voiceContent = (LinearLayout) rootView.findViewById(id);
            if (voiceContent == null) {
                break missingId;
            }

            // Final check; once it passes, all 49 id lookups have succeeded.
            id = CallViewIds.voiceViews;
            ConstraintLayout voiceViews = (ConstraintLayout) rootView.findViewById(id);
            if (voiceViews == null) {
                break missingId;
            }

            // Reached only when no lookup broke out. The root is cast again for the rootView
            // parameter, and callViews came from the same object, so the new binding's getRoot()
            // and callViews refer to one view.
            return new CallScreenBinding((ConstraintLayout) rootView, audioButton, audioSources,
                    avatar, backgroundCallText, backgroundCallView, bluetoothSource, buttonsRow,
                    callBar, callViews, completeTransferButton, conferenceOption, dialpadOption,
                    displayName, endCallButton, handsetSource, holdButton, holdIcon, localVideoView,
                    mergeOption, message, moreButton, morePopUp, morePopUpContainer,
                    moveToCellularOption, muteButton, newCallOption, parkOption, participantsOption,
                    pauseResumeRecordingOption, phoneNumber, poorConnectionView, popUpContainer,
                    qualityIcon, reconnectingPopUp, recordingIcon, remoteVideoView, speakerSource,
                    startStopRecordingOption, swapCameraOption, swapOption, timer, title, toolbar,
                    transferOption, videoCallAudioOption, videoMuteLightView, videoOption,
                    videoViews, voiceContent, voiceViews);
        }
        // Runs only after a break. getResourceName turns the numeric id still held in id into its
        // full resource name, so the message names the view in readable form. If the id has no
        // resource entry, Resources.NotFoundException is thrown instead of the intended error.
        String missingId = rootView.getResources().getResourceName(id);
        // Callers see a NullPointerException for a tree that lacks a required view, even though
        // nothing was dereferenced; no partial binding is returned.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Creates the view tree and binds it in one call. parent may be null only when attachToParent
     * is false, because attaching calls parent.addView.
     */
    @NonNull
    public static CallScreenBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while forcing attachToRoot to false lets LayoutInflater build layout
        // params suited to parent without attaching. Attaching is done separately below, so root
        // is always the inflated layout's own root, which bind needs. With attachToRoot true,
        // inflate would return parent instead.
        View root = inflater.inflate(LayoutIds.callScreenLayoutId, parent, false);
        // addView with no index puts the inflated view after parent's existing children.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding runs after attaching, so when attachToParent is true and a required view is
        // missing, the exception is thrown with the tree already added to parent.
        return bind(root);
    }
}
