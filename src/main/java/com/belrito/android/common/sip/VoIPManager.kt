/*
 * Manages two VoIP clients, a registered one and an optional one-time (regless) one, and routes
 * call operations to them by integer call id. init builds both clients from one config, and
 * connectSip or connectSipRegless then picks which client becomes activeClient. Most in-call
 * operations go through activeClient, while accepting or rejecting incoming calls, FAC lookups,
 * push handling and connection-state checks use the registered client. Both delegates are created
 * on the same looper thread, and each client has its own preference storage prefix. init must run
 * before the connect methods, and unload releases both clients.
 */
package com.belrito.android.common.sip

import android.view.View
import android.widget.RelativeLayout
import app.config.parser.DualPersonaHelper
import app.log.Logger2
import app.ui.res.MiscResourceIds
import app.util.LooperThread
import app.util.PreferenceExternalStorage
import com.belrito.android.common.calls.controller.CallController
import com.belrito.android.common.calls.xsi.XsiCallManager
import com.belrito.voipclient.BSVoIPConfig
import com.belrito.voipclient.IUri
import com.belrito.voipclient.IVoIPCall
import com.belrito.voipclient.IVoIPClient
import com.belrito.voipclient.IVoIPConferenceCall
import com.belrito.voipclient.IVoIPDelegate
import com.belrito.voipclient.VoIPFactory
import java.util.Locale

class VoIPManager {
    /**
     * The registered client. It is null until init succeeds and again after unload, and
     * isInitialized reports on this field alone.
     */
    private var voipClient: IVoIPClient? = null
    // activeClient will have the same value as oneTimeVoipClient or voipClient
    private var activeClient: IVoIPClient? = null
    /**
     * Exists only while ucConfiguration enables one-time VoIP; it is created in init or
     * updateConfig and released when that setting turns off.
     */
    private var oneTimeVoipClient: IVoIPClient? = null

    /**
     * Started in the init block before either delegate is created, because its looper is read
     * right after start.
     */
    private val looperThread = LooperThread("VoIPManagerLooperThread")
    /**
     * Registers ExtendedVoipEventHandler, so events from the registered client go to a different
     * handler type than the one-time client's events.
     */
    private val voipDelegate: IVoIPDelegate

    private val oneTimeVoipDelegate: IVoIPDelegate

    init {
        looperThread.start()
        voipDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.looper)
        voipDelegate.registerHandler(ExtendedVoipEventHandler())

        oneTimeVoipDelegate = IVoIPDelegate.Factory.createDelegate(looperThread.looper)
        oneTimeVoipDelegate.registerHandler(VoipEventHandler())
    }

    fun init(configXml: String, userAgent: String, deviceLinePort: String, uniqueID: String): Boolean {
        var isSuccess = false
        try {
            val xsiSettings = XsiCallManager.createXsiSettings()
            val config = BSVoIPConfig(configXml, userAgent, deviceLinePort, xsiSettings, uniqueID)
            // Cleared before the old client is released so call operations cannot reach a released
            // client through activeClient until a connect method runs again.
            activeClient = null
            voipClient?.release()
            // Uses the "reg" storage prefix, which keeps its persisted data separate from the
            // one-time client's "regLess" storage.
            voipClient = VoIPFactory.createVoIPClient(config, config.isVoIPPushNotificationsEnabled, voipDelegate, externalStorage)
            
            // One Time Voip
            releaseOneTimeVoipClient()
            // The comparison with true treats a null ucConfiguration as disabled.
            if (CallController.getInstance().ucConfiguration?.isOneTimeVoipEnabled == true) {
                initOneTimeVoipClient(config)
            }
            // Applied after both clients are built so the Wi-Fi-only flag reaches each of them.
            setVOIPOverCellularState(DualPersonaHelper.isVoipOverCellularEnabled())
            // Reached only if no step threw. Any exception is logged and init returns false.
            isSuccess = true
        } catch (e: Exception) { Logger2.errorWithCause(TAG, "Error", e) }
        Logger2.debug(TAG, "[reconnectSip] initSip $isSuccess")
        return isSuccess
    }

    private fun initOneTimeVoipClient(config: BSVoIPConfig) {
        // Shares the registered client's config but uses its own delegate and storage.
        oneTimeVoipClient = VoIPFactory.createVoIPClient(config, config.isVoIPPushNotificationsEnabled, oneTimeVoipDelegate, regLessexternalStorage )

        // Only the disabled case is set here. A new client otherwise keeps its default, while
        // updateConfig explicitly sets 2 for an existing client.
        if (CallController.getInstance().ucConfiguration?.isOneTimeVoipRegisterDisabled == true) {
            oneTimeVoipClient?.setReglessInvites(0)
        }
    }

    private fun releaseOneTimeVoipClient() {
        // The identity check clears activeClient only when it points at the client being released,
        // so an active registered client stays in place.
        if (activeClient === oneTimeVoipClient) activeClient = null
        oneTimeVoipClient?.release()
        oneTimeVoipClient = null
    }

    fun updateConfig(configXml: String, userAgent: String, deviceLinePort: String, uniqueID: String) {
        try {
            val xsiSettings = XsiCallManager.createXsiSettings()
            val config = BSVoIPConfig(configXml, userAgent, deviceLinePort, xsiSettings, uniqueID)
            // Reconfigures the existing client in place without touching activeClient. If init
            // never ran, this does nothing.
            voipClient?.updateConfig(config)

            // One Time Voip
            if (CallController.getInstance().ucConfiguration?.isOneTimeVoipEnabled != true) {
                // One time voip was disabled dynamically, release the OTV client if it was created
                releaseOneTimeVoipClient()
            } else {
                // There are three cases: when the feature is disabled the client is released; when
                // it is enabled and no client exists one is created; when it is enabled and a
                // client exists it is updated and its regless invite value is resynced.
                if (oneTimeVoipClient == null) {
                    // One Time Voip might have been enabled dynamically. Needs to create a new client in this case
                    initOneTimeVoipClient(config)
                } else {
                    oneTimeVoipClient?.updateConfig(config)
                    // Update reglessInvites value
                    if (CallController.getInstance().ucConfiguration?.isOneTimeVoipRegisterDisabled == true) {
                        oneTimeVoipClient?.setReglessInvites(0)
                    } else {
                        oneTimeVoipClient?.setReglessInvites(2)
                    }
                }
            }
        } catch (e: Exception) {
            // There is no return value, so callers cannot tell that the update failed.
            Logger2.errorWithCause(TAG, "Can't intit sip with new config", e)
        }
    }

    fun isSipConnected(): Boolean {
        // A null client maps to state 0, so an uninitialized manager reports not connected.
        val conState = voipClient?.connectionState ?: 0
        val isConnected = conState == 2
        Logger2.debug(TAG, "[reconnectSip] isSipConnected $isConnected conState $conState")
        return isConnected
    }

    fun isSipReconnecting(): Boolean {
        val conState = voipClient?.connectionState ?: 0
        val isReconnecting = conState == 4
        Logger2.debug(TAG, "[reconnectSip] isSipReconnecting $isReconnecting conState $conState")
        return isReconnecting
    }

    fun connectSip(): Boolean {
        // The registered client becomes active even if signIn fails; only signIn's result is
        // returned.
        activeClient = voipClient
        val connected = activeClient?.signIn() == true
        Logger2.debug(TAG, "[reconnectSip] connectSip $connected")
        return connected
    }

    fun connectSipRegless() {
        // If no one-time client exists, activeClient becomes null and every later
        // activeClient-routed call operation does nothing.
        activeClient = oneTimeVoipClient
        val connected = activeClient?.signIn() == true
        Logger2.debug(TAG, "[reconnectSip] connectSipRegless $connected")
    }

    fun disconnectSip(): Boolean {
        // activeClient is left unchanged after sign-out.
        return voipClient?.signOut() == true
    }

    fun disconnectSipRegless() {
        val disconnected = oneTimeVoipClient?.signOut() == true
        Logger2.debug(TAG, "[reconnectSip] disconnectSipRegless $disconnected")
    }

    fun isOneTimeVoipReady(): Boolean {
        val conState = oneTimeVoipClient?.connectionState ?: 0
        val isReady = conState == 2
        Logger2.debug(TAG, "[reconnectSip] isOneTimeVoipReady $isReady conState $conState")
        return isReady
    }

    fun reconnectSip() {
        // signIn is skipped in states 1, 2 and 4. For example, state 0 leads to signIn, which does
        // nothing if voipClient is null.
        val conState = voipClient?.connectionState ?: 0
        if (conState == 4 || conState == 2 || conState == 1) {
            // Already connected, connecting or reconnecting
            return
        }
        voipClient?.signIn()
    }

    fun createUri(uri: String): IUri? {
        return voipClient?.createUri(uri)
    }

    fun resumeCall(callId: Int, listener: IVoIPCall.HoldResumeFinish) {
        // The safe-call chain means an unknown call id or a null activeClient leaves the operation
        // undone without an error.
        activeClient?.getCall(callId)?.resumeCall(listener)
    }

    fun resumeCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.resumeCallRecording()
    }

    fun pauseCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.pauseCallRecording()
    }

    fun startCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.startCallRecording()
    }

    fun stopCallRecording(callId: Int) {
        activeClient?.getCall(callId)?.stopCallRecording()
    }

    fun transferCall(callId: Int, sipUri: String) {
        // The URI is built by the registered client even while the one-time client is active.
        activeClient?.getCall(callId)?.transferCallToUri(createUri(sipUri))
    }

    fun transferCall(callId: Int, sipCallId: Int) {
        // Both the transferred call and the target are looked up on activeClient.
        activeClient?.getCall(callId)?.transferCallToCall(activeClient?.getCall(sipCallId))
    }

    fun acceptIncomingAudioCall(voipCallId: Int) {
        // Incoming calls are accepted on the registered client whatever activeClient is; 0 selects
        // audio, matching rejectVideoInvite's use.
        voipClient?.getCall(voipCallId)?.acceptCall(0)
    }

    fun acceptIncomingVideoCall(voipCallId: Int) {
        voipClient?.getCall(voipCallId)?.acceptCall(1)
    }

    fun rejectCall(voipCallId: Int) {
        voipClient?.getCall(voipCallId)?.rejectCall()
    }

    fun holdCallWithListener(callId: Int, holdListener: IVoIPCall.HoldResumeFinish) {
        activeClient?.getCall(callId)?.holdCall(holdListener)
    }

    fun hangupCall(voipCallId: Int) {
        activeClient?.getCall(voipCallId)?.endCall()
    }

    fun setNextCallIsEcho() {
        activeClient?.setNextCallIsEcho(true)
    }

    fun setVideoViews(voipCallId: Int, localVideoHolder: RelativeLayout?, remoteVideoHolder: RelativeLayout?,
                      remoteViewClickListener: View.OnClickListener?) {
        // Returns silently when the call is not found.
        val call = activeClient?.getCall(voipCallId) ?: return

        call.localViewHolder = localVideoHolder
        call.setRemoteViewHolder(remoteVideoHolder)
        call.setRemoteViewClickListener(remoteViewClickListener)
        call.isRemoteViewZoomEnabled = CallController.getInstance().isVideoRemoteViewZoomEnabled
        // Renderers are refreshed after the holders and listener are assigned, so they pick up the
        // new views.
        activeClient?.refreshRenderers()
    }

    fun clearVideoViews(voipCallId: Int) {
        // Passing nulls detaches both holders and the click listener.
        setVideoViews(voipCallId, null, null, null)
    }

    fun muteCall(voipCallId: Int) {
        activeClient?.getCall(voipCallId)?.muteAudio()
    }

    fun unmuteCall(voipCallId: Int) {
        activeClient?.getCall(voipCallId)?.unmuteAudio()
    }

    fun addVideo(voipCallId: Int) {
        activeClient?.getCall(voipCallId)?.upgradeCallToVideo()
    }

    fun removeVideo(voipCallId: Int) {
        activeClient?.getCall(voipCallId)?.downgradeCallToAudio()
    }

    fun acceptVideoInvite(voipCallId: Int) {
        activeClient?.getCall(voipCallId)?.acceptCall(1)
    }

    fun rejectVideoInvite(voipCallId: Int) {
        // To reject a video upgrade invite, accept it as audio to keep the current audio call
        activeClient?.getCall(voipCallId)?.acceptCall(0)
    }

    fun sendDTMF(voipCallId: Int, dtmfSymbol: Char) {
        activeClient?.getCall(voipCallId)?.sendDtmfSymbol(dtmfSymbol)
    }

    fun setInitialMuteVideo(initialMuteVideo: Boolean) {
        // Only the currently active client gets this setting, so switching clients later does not
        // carry it over.
        activeClient?.isStartVideoCallMuted = initialMuteVideo
    }

    fun muteVideo(voipCallId: Int, muteVideo: Boolean) {
        if (muteVideo) {
            activeClient?.getCall(voipCallId)?.muteVideo()
        } else {
            activeClient?.getCall(voipCallId)?.unmuteVideo()
        }
    }

    fun swapCamera(voipCallId: Int) {
        activeClient?.getCall(voipCallId)?.swapCamera()
    }

    /**
     * FAC numbers are looked up by fixed feature names on the registered client only.
     */
    val facCallPark: String?
        get() = voipClient?.getFACNumber("Call Park")

    fun getFacCallRetrieve(): String? {
        return voipClient?.getFACNumber("Call Park Retrieve")
    }

    fun getFacCallPull(): String? {
        return voipClient?.getFACNumber("Call Retrieve")
    }

    val facPNRetrieve: String?
        get() = voipClient?.getFACNumber("Push Notification Retrieval")

    fun startOutgoingCall(uri: String, isVideo: Boolean): IVoIPCall? {
        // Uses the same media code as acceptCall: 1 for video, 0 for audio.
        return activeClient?.startCallWithUri(uri, if (isVideo) 1 else 0)
    }

    fun startConferenceCallWithCalls(confVoipCallId: Int, participantIds: IntArray,
        isBridge: Boolean): IVoIPConferenceCall? {
        // The array is sized to the ids, and any id that is not found leaves a null entry that is
        // still passed on.
        val calls = arrayOfNulls<IVoIPCall>(participantIds.size)
        for (i in participantIds.indices) calls[i] = activeClient?.getCall(participantIds[i])
        // The host call is looked up on the same client as the participants.
        return activeClient?.let { it.startConferenceCallWithCalls(it.getCall(confVoipCallId), calls, isBridge) }
    }

    fun startConferenceCallWithUris(confVoipCallId: Int, participantList: Array<IUri>, isBridge: Boolean): IVoIPConferenceCall? {
        return activeClient?.let { it.startConferenceCallWithUris(it.getCall(confVoipCallId), participantList, isBridge) }
    }

    /**
     * The registered client is released first and the one-time client second. activeClient is
     * nulled last to cover the case where it held the registered client.
     */
    fun unload() {
        voipClient?.release()
        voipClient = null
        releaseOneTimeVoipClient()
        activeClient = null
    }

    fun addParticipantToConferenceWithID(confVoipCallId: Int, callIds: IntArray) {
        // A host call that is not an IVoIPConferenceCall fails the safe cast below, so nothing is
        // added.
        val calls = arrayOfNulls<IVoIPCall>(callIds.size)
        for (i in callIds.indices) calls[i] = activeClient?.getCall(callIds[i])
        (activeClient?.getCall(confVoipCallId) as? IVoIPConferenceCall)?.addParticipantToConferenceWithCalls(calls)
    }

    fun addParticipantToConferenceWithURI(confVoipCallId: Int, uris: Array<IUri>) {
        (activeClient?.getCall(confVoipCallId) as? IVoIPConferenceCall)?.addParticipantToConferenceWithUris(uris)
    }

    fun isInitialized(): Boolean {
        return voipClient != null
    }

    fun setLMAuthToken(token: String) {
        voipClient?.setLMAuthToken(token)
    }

    fun onPushNotification(data: HashMap<String, String?>): Boolean {
        // Returns false when no registered client exists.
        return voipClient?.handlePushNotification(data) == true
    }

    fun forceUpdateNetworkState() {
        voipClient?.forceUpdateNetworkState()
    }

    fun setVOIPOverCellularState(enabled: Boolean) {
        // Enabling VoIP over cellular means turning off Wi-Fi-only calling, and the value is
        // applied to both clients.
        val callsOnWiFiOnly = !enabled
        voipClient?.callsOnWiFiOnly = callsOnWiFiOnly
        oneTimeVoipClient?.callsOnWiFiOnly = callsOnWiFiOnly
    }

    companion object {
        private const val TAG = "VoIPManager"
        /**
         * These live in the companion, so every VoIPManager instance shares the same storage
         * objects.
         */
        private val externalStorage = PreferenceExternalStorage("reg")

        // Separate external storage with the "regLess" prefix for the one-time VoIP client
        private val regLessexternalStorage = PreferenceExternalStorage("regLess")

        /**
         * Lets Java callers invoke this as a static method; it only delegates to localize.
         */
        @JvmStatic
        fun localizationString(key: String): String {
            return localize(key)
        }

        fun localize(key: String): String {
            var localizedString = key
            var resId = -1
            // The match ignores case using the default locale. For example, "Anonymous" maps to
            // anonymousCaller, and any other key keeps resId at -1.
            when (key.lowercase(Locale.getDefault())) {
                "private" -> resId = MiscResourceIds.privateCaller
                "anonymous" -> resId = MiscResourceIds.anonymousCaller
                "unknown" -> resId = MiscResourceIds.unknownCaller
            }
            // -1 means no match, so an unmatched key is returned unchanged.
            if (resId != -1) localizedString = CallController.getInstance().context.getString(resId)
            return localizedString
        }
    }
}
