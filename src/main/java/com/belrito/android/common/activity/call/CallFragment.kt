/*
 * Shows the active call's screen and keeps it in step with CallController, which calls this
 * fragment back through CallEventsListener to refresh names, state, timer, quality and
 * video-upgrade prompts. Each callback posts its work to the UI thread and checks again there that
 * the fragment is still attached before touching views. The inner VideoLayoutController owns the
 * video half of the screen: it switches between the voice and video layouts, sizes and places the
 * local preview, and hides the overlays two seconds after they are shown. The order of calls
 * matters: onViewCreated registers this fragment as the controller's listener before
 * fragmentViewsReady and the first updateUI. onDestroyView stops video and unregisters the
 * listener before the binding is cleared.
 */
package com.belrito.android.common.activity.call

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import app.call.session.CallRecordingManager
import app.log.Logger2
import app.ui.res.ColorRes2
import app.ui.res.DimenRes
import app.ui.res.DrawableRes2
import app.ui.res.MiscResourceIds
import app.ui.res.callscreen.CallScreenBinding
import app.util.SipUtils
import com.belrito.android.common.activity.AvatarLoader
import com.belrito.android.common.activity.CallDialog
import com.belrito.android.common.activity.CallMenuAdapter
import com.belrito.android.common.activity.CallMenuItem
import com.belrito.android.common.activity.view.BrandableEditText
import com.belrito.android.common.calls.Call
import com.belrito.android.common.calls.CallHelper
import com.belrito.android.common.calls.CallSettings
import com.belrito.android.common.calls.VideoViewsAspectRatioListener
import com.belrito.android.common.calls.controller.CallController
import com.belrito.android.common.calls.controller.CallEventsListener
import com.belrito.android.common.sip.SipCallManager
import com.belrito.android.common.sip.VideoUpgradeListener

/**
 * Fragment for the call screen; the controller drives it through the CallEventsListener methods,
 * and the view-binding, the three dialogs and the video layout state live here for the length of
 * the view.
 */
class CallFragment : Fragment(), CallEventsListener, LifecycleOwner {
  /**
   * The controller and the SIP manager are read once, when the fragment is created, so every
   * callback and click handler in this class talks to the same pair of instances.
   */
  private val callController: CallController = CallController.getInstance()
  private val sipCallManager: SipCallManager = callController.getSipCallManager()

  /**
   * Set in onCreateView and cleared in a runnable posted from onDestroyView; while it is null, the
   * binding getter below throws, so code that may run after the view is gone checks activity and
   * isDetached first.
   */
  private var _binding: CallScreenBinding? = null
  private val binding: CallScreenBinding
    get() = _binding!!
  /**
   * Each of these three dialog fields holds the last dialog of its kind, so a new one can dismiss
   * the old one instead of stacking on top of it.
   */
  private var transferDialog: CallDialog? = null
  private var videoUpgradeDialog: CallDialog? = null
  private var dialNumberDialog: CallDialog? = null

  private val videoLayout = VideoLayoutController()
  private val avatarLoader = AvatarLoader()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Recomputes the avatar size on every global layout pass of voiceViews; it is added in
   * onViewCreated and must be removed in onDestroyView, because updateAvatarSize reads the
   * binding.
   */
  private val layoutListener =
      ViewTreeObserver.OnGlobalLayoutListener {
        updateAvatarSize()
      }

  /**
   * Attaches the controller's lifecycle observer, if it has one, so that it follows this
   * fragment's lifecycle; onDestroy removes the same observer.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (lifecycle != null) {
      val lifecycleObserver = callController.getCallFragmentLifecycleObserver()
      if (lifecycleObserver != null) {
        lifecycle.addObserver(lifecycleObserver)
      }
    }
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    _binding = CallScreenBinding.inflate(inflater, container, false)
    return binding.root
  }

  /**
   * Sets up the view in a fixed order: toolbar, listener registration, the controller handshake,
   * avatar binding, hiding the video surfaces, layout listener, tints, clicks, and finally the
   * first full render through updateUI.
   */
  override fun onViewCreated(
      view: View,
      savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    binding.toolbar.navigationIcon = ResourcesCompat.getDrawable(resources, DrawableRes2.navigationIcon, null)
        ?.let { tintDrawable(it, ColorRes2.navigationTintColor, binding.toolbar.context) }

    binding.toolbar.setNavigationContentDescription(getString(MiscResourceIds.navigateBack))
    // The back arrow does not pop anything directly; it sends a KEYCODE_BACK key-up event through
    // an input connection on the parent fragment's view, so back handling stays with whatever
    // receives that key.
    binding.toolbar.setNavigationOnClickListener {
      val parent = parentFragment
      val connection = BaseInputConnection(parent?.view, true)
      connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }
    binding.callViews.setFitsSystemWindows(true)
    binding.callViews.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    // Registration must come before fragmentViewsReady, so that callbacks the controller triggers
    // from that call already reach this fragment.
    callController.setFragmentListener(this)
    val intent = requireActivity().intent
    // Without the extra, callId is -1, and the controller receives that value as is.
    val callId = intent.getIntExtra("EXTRA_CALL_ID", -1)
    callController.fragmentViewsReady(callId)
    avatarLoader.attach(binding.avatar)
    // Starts with all video surfaces gone; showVideo reveals them only once updateUI finds a video
    // call.
    videoLayout.hideVideoSurfaces()
    binding.voiceViews.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    setupSourceTints()
    setupClickListeners()
    updateUI()
  }

  /**
   * A rotation changes the view's size and orientation, so while video is active the insets,
   * system UI flags and preview layout are all recomputed.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    videoLayout.refreshOnResume()
  }

  /**
   * Switches the avatar between full and half of the configured size, using a gap to avoid
   * flipping back and forth. For example, with a size of 200 and voiceViews 800 tall: content 820
   * tall (≥ 800) shrinks the avatar to 100; content 650 gives 100 + 650 = 750 < 800 and grows it
   * to 200; content 720 gives 820 and matches neither branch, so the avatar keeps its current
   * size.
   */
  private fun updateAvatarSize() {
    val layoutParams = binding.avatar.layoutParams
    val configuredAvatarSize =
        requireContext().resources.getDimension(DimenRes.avatarSize).toInt()
    val displayHeight = binding.voiceViews.height
    val name = binding.voiceContent.height
    val nameMid = configuredAvatarSize / 2
    val name2 = nameMid + name
    // Each branch also checks the current height, so layoutParams are reassigned, and a layout
    // requested, only when the size actually changes; otherwise each global layout pass would
    // start another one.
    if (name >= displayHeight && layoutParams.height != configuredAvatarSize / 2) {
      layoutParams.height = configuredAvatarSize / 2
      layoutParams.width = configuredAvatarSize / 2
      binding.avatar.layoutParams = layoutParams
    } else if (name2 < displayHeight && layoutParams.height != configuredAvatarSize) {
      layoutParams.height = configuredAvatarSize
      layoutParams.width = configuredAvatarSize
      binding.avatar.layoutParams = layoutParams
    }
  }

  /**
   * Builds a non-cancelable accept/decline prompt for a remote video upgrade request, so the user
   * has to choose one of the two buttons.
   */
  override fun createVideoAcceptDialog(
      call: Call,
      videoUpgradeListener: VideoUpgradeListener
  ) {
    Logger2.debug(tag, "[call-fragment] createVideoAcceptDialog() ${call.getId()}")
    val host = activity ?: return
    host.runOnUiThread {
      if (activity == null || isDetached) {
        return@runOnUiThread
      }

      val builder =
          CallDialog.Builder(requireActivity()).apply {
            setTitle(getString(MiscResourceIds.videoUpgradeTitle))
                .setMessage(
                    getString(
                        MiscResourceIds.videoUpgradeMessage,
                        SipUtils.getUserPart(call.getDisplayName())
                    )
                )
                .setCancelable(false)
                .setPositiveButton(MiscResourceIds.accept) { dialog: DialogInterface, _: Int ->
                  videoLayout.showVideo()
                  videoUpgradeListener.accept()
                  updateUI()
                  callController.acceptVideoUpgrade()
                  dialog.dismiss()
                }
                .setNegativeButton(MiscResourceIds.decline) { dialog: DialogInterface, _: Int ->
                  videoUpgradeListener.decline()
                  // Once the decline leaves the call unknown to the controller, the dialog is only
                  // dismissed and the screen is not refreshed.
                  if (callController.getCall(call.getId()) == null) {
                    dialog.dismiss()
                    return@setNegativeButton
                  }

                  updateUI()
                  dialog.dismiss()
                }
          }

      // Any earlier upgrade prompt is dismissed before the new one replaces it, so at most one is
      // ever showing.
      removeVideoAcceptDialog()
      videoUpgradeDialog = builder.create()
      videoUpgradeDialog?.show()
    }
  }

  /**
   * Unhooks video, the layout listener and the controller listener while the binding is still
   * valid. stopVideo's runOnUiThread runs straight away when called on the main thread.
   */
  override fun onDestroyView() {
    videoLayout.stopVideo()
    binding.voiceViews.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    callController.setFragmentListener(null)
    super.onDestroyView()
    // Clearing the binding is posted, so UI runnables already queued on the main looper ahead of
    // it still find a binding.
    mainHandler.post {
      _binding = null
    }
  }

  /**
   * Removes the observer that onCreate added; fetching it again assumes the controller returns the
   * same instance.
   */
  override fun onDestroy() {
    if (lifecycle != null) {
      val lifecycleObserver = callController.getCallFragmentLifecycleObserver()
      if (lifecycleObserver != null) {
        lifecycle.removeObserver(lifecycleObserver)
      }
    }
    super.onDestroy()
  }

  /**
   * While hidden, the local preview is made INVISIBLE rather than GONE, so its size and place are
   * kept for when the fragment is shown again.
   */
  override fun onHiddenChanged(hidden: Boolean) {
    videoLayout.applyHiddenState(hidden)
    super.onHiddenChanged(hidden)
  }

  override fun removeVideoAcceptDialog() {
    videoUpgradeDialog?.dismiss()
    videoUpgradeDialog = null
  }

  /**
   * Video-mode state machine. active is true between showVideo and stopVideo, and most public
   * methods do nothing while it is false. Overlays (toolbar, names, call bar) are shown on touch
   * and hidden by hideRunnable 2000 ms later. viewWidth and viewHeight track the fragment view's
   * size for updateVideoLayout. The same object is also the SIP manager's video listener.
   */
  private inner class VideoLayoutController : VideoViewsAspectRatioListener {
    private val handler = Handler()
    /**
     * Posted through scheduleHideOverlays and removed by cancelScheduledHide; when it runs, it
     * moves the screen into its overlay-hidden state.
     */
    private val hideRunnable = Runnable { updateOverlayVisibility() }
    val touchListener = DragTouchListener()
    /**
     * Keeps viewWidth and viewHeight in step with the fragment view, and lays out the preview
     * again only when the bounds really changed. It is added in showVideo and removed in
     * stopVideo.
     */
    private val layoutChangeListener =
        object : View.OnLayoutChangeListener {
          override fun onLayoutChange(
              v: View,
              left: Int,
              top: Int,
              right: Int,
              bottom: Int,
              oldLeft: Int,
              oldTop: Int,
              oldRight: Int,
              oldBottom: Int
          ) {
            if (top == oldTop && right == oldRight && bottom == oldBottom && left == oldLeft) {
              return
            }
            Logger2.debug(
                tag,
                "[surfaces] onLayoutChangeListener " +
                    "left $left oldLeft $oldLeft top $top oldTop $oldTop right $right oldRight $oldRight bottom $bottom oldBottom $oldBottom"
            )
            viewWidth = v.width
            viewHeight = v.height
            val call = callController.getCurrentCall() ?: return
            updateVideoLayout(call.isRemoteVideoAvailable())
          }
        }
    /**
     * Default preview aspect ratio (width over height), used until setLocalVideoViewAspectRatio
     * reports one.
     */
    private var active = false
    private var aspectRatio = 1.2222222
    /**
     * -1 means the view size is not yet known; updateVideoLayout does nothing until both values
     * are set.
     */
    private var viewWidth = -1
    private var viewHeight = -1

    fun restoreOverlays() {
      if (!active) {
        return
      }
      showOverlays()
    }

    /**
     * Shows the overlays and cancels any pending hide, so they stay up until something else
     * schedules a hide.
     */
    private fun showOverlays() {
      cancelScheduledHide()
      showOverlayViews()
    }

    /**
     * Used in the connected state: the video area is shown, the voice layout and audio button are
     * hidden, and the overlays are left to hide on their own.
     */
    fun showVideoViews() {
      if (!active) {
        return
      }
      binding.audioButton.visibility = View.GONE
      binding.videoViews.visibility = View.VISIBLE
      binding.voiceViews.visibility = View.GONE
      scheduleHideOverlays()
    }

    private fun showOverlaysThenHide() {
      showOverlayViews()
      scheduleHideOverlays()
    }

    /**
     * Enters video mode once: it returns if video mode is already active, so repeated updateUI
     * calls for a video call do not register the listeners again. It wires taps, dragging of the
     * preview, layout tracking, the SIP video listener and system UI changes, then runs a first
     * layout pass.
     */
    fun showVideo() {
      Logger2.debug(tag, "[call-fragment] showVideo()")
      val host = activity ?: return
      host.runOnUiThread {
        if (activity == null || isDetached || isActive()) {
          return@runOnUiThread
        }

        setActive(true)
        hideCallControls()
        binding.voiceViews.visibility = View.GONE
        binding.audioButton.visibility = View.GONE
        binding.videoViews.visibility = View.VISIBLE
        binding.videoViews.setOnClickListener { showOverlaysThenHide() }
        binding.remoteVideoView.visibility = View.VISIBLE
        binding.localVideoView.visibility = View.VISIBLE
        binding.localVideoView.setOnTouchListener(touchListener)
        // The preview takes taps only while there is no remote video, which is when it fills the
        // screen. DragTouchListener calls performClick on each release, so this also runs after a
        // drag.
        binding.localVideoView.setOnClickListener {
          val currentCall = callController.getCurrentCall() ?: return@setOnClickListener
          if (!currentCall.isRemoteVideoAvailable()) {
            showOverlaysThenHide()
          }
        }
        view?.addOnLayoutChangeListener(layoutChangeListener)
        sipCallManager.setVideoListener(this)
        // When the system bars come back (the FULLSCREEN flag is cleared) and the call is not on
        // hold, the overlays are shown again and their hide is rescheduled.
        binding.videoViews.setOnSystemUiVisibilityChangeListener { visibility ->
          if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && !isCurrentCallOnHold) {
            showOverlaysThenHide()
          }
        }
        applyWindowInsets()
        showOverlaysThenHide()
        // The size is taken straight away, because layoutChangeListener only reports later
        // changes; a view that has not been laid out yet may still give 0 here.
        viewWidth = view?.width ?: -1
        viewHeight = view?.height ?: -1
        val currentCall = callController.getCurrentCall() ?: return@runOnUiThread
        updateVideoLayout(currentCall.isRemoteVideoAvailable())
      }
    }

    /**
     * The hidden-overlay state. The toolbar and names stay visible while the background-call
     * banner is showing, the call bar always goes, and the mute indicator replaces the call bar's
     * mute button when the call is muted.
     */
    private fun updateOverlayVisibility() {
      if (binding.backgroundCallView.visibility == View.VISIBLE) {
        binding.toolbar.visibility = View.VISIBLE
        binding.displayName.visibility = View.VISIBLE
        binding.phoneNumber.visibility = View.VISIBLE
      } else {
        binding.toolbar.visibility = View.INVISIBLE
        binding.displayName.visibility = View.INVISIBLE
        binding.phoneNumber.visibility = View.INVISIBLE
      }
      binding.callBar.visibility = View.INVISIBLE
      binding.videoMuteLightView.visibility =
          if (callController.getCurrentCall()?.isMuted() == true) View.VISIBLE else View.GONE
      updateOrientationUi()
      hideCallControls()
    }

    /**
     * The mute indicator is hidden here because the call bar, which holds the mute button, is
     * visible again.
     */
    private fun showOverlayViews() {
      binding.toolbar.visibility = View.VISIBLE
      binding.displayName.visibility = View.VISIBLE
      binding.phoneNumber.visibility = View.VISIBLE
      binding.callBar.visibility = View.VISIBLE
      binding.videoMuteLightView.visibility = View.GONE
      updateOrientationUi()
    }

    /**
     * Used while on hold: videoViews becomes INVISIBLE, so it keeps its layout space, and the
     * voice layout with the avatar shows on top.
     */
    fun showVideoPlaceholder() {
      if (!active) {
        return
      }
      binding.audioButton.visibility = View.GONE
      binding.videoViews.visibility = View.INVISIBLE
      binding.voiceViews.visibility = View.VISIBLE
      showOverlays()
    }

    /**
     * Used while calling: like showVideoViews, but the overlays stay up with no hide scheduled.
     */
    fun hideVideoViews() {
      if (!active) {
        return
      }
      binding.audioButton.visibility = View.GONE
      binding.videoViews.visibility = View.VISIBLE
      binding.voiceViews.visibility = View.GONE
      showOverlays()
    }

    /**
     * Leaves video mode once. It undoes everything showVideo attached, clears the padding that
     * insets may have added, and leaves the overlays showing for the voice layout.
     */
    fun stopVideo() {
      Logger2.debug(tag, "[call-fragment] stopVideo()")
      val host = activity ?: return
      host.runOnUiThread {
        if (activity == null || isDetached || !isActive()) {
          return@runOnUiThread
        }

        setActive(false)
        binding.voiceViews.visibility = View.VISIBLE
        binding.audioButton.visibility = View.VISIBLE
        binding.videoViews.visibility = View.GONE
        binding.videoViews.setOnClickListener(null)
        binding.remoteVideoView.visibility = View.GONE
        binding.localVideoView.visibility = View.GONE
        binding.localVideoView.setOnTouchListener(null)
        binding.videoViews.setOnSystemUiVisibilityChangeListener(null)
        binding.callViews.setPadding(0, 0, 0, 0)
        showOverlays()
        view?.removeOnLayoutChangeListener(layoutChangeListener)
        sipCallManager.clearVideoListener()
      }
    }

    /**
     * Unlike stopVideo, this only changes visibility and ignores active; onViewCreated uses it for
     * the starting state.
     */
    fun hideVideoSurfaces() {
      binding.videoViews.visibility = View.GONE
      binding.localVideoView.visibility = View.GONE
      binding.remoteVideoView.visibility = View.GONE
    }

    /**
     * Cancels first, so repeated calls restart the 2000 ms timer instead of queuing several hides.
     */
    private fun scheduleHideOverlays() {
      cancelScheduledHide()
      handler.postDelayed(hideRunnable, 2000L)
    }

    private fun cancelScheduledHide() {
      handler.removeCallbacks(hideRunnable)
    }

    fun setActive(value: Boolean) {
      active = value
    }

    fun isActive(): Boolean {
      return active
    }

    /**
     * Does nothing when SipUtils.isArcDevice returns true. In portrait with the toolbar visible,
     * only layout flags are set and the bars stay visible; in every other case the immersive flags
     * hide both bars.
     */
    private fun updateOrientationUi() {
      if (SipUtils.isArcDevice(context)) {
        return
      }
      val host = activity ?: return
      host.runOnUiThread {
        if (activity == null || isDetached) {
          return@runOnUiThread
        }

        val isLandscape =
            activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (!isLandscape && binding.toolbar.visibility == View.VISIBLE) {
          hideSystemUi()
        } else {
          setSystemUiHidden()
        }
      }
    }

    private fun hideSystemUi() {
      binding.videoViews.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
              View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      )
    }

    private fun setSystemUiHidden() {
      binding.videoViews.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE or
              View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
              View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
              View.SYSTEM_UI_FLAG_FULLSCREEN or
              View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      )
    }

    /**
     * In landscape the call views fill the whole window, with no padding and no system-window
     * fitting; in portrait they fit system windows again.
     */
    private fun applyWindowInsets() {
      val isLandscape = activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
      if (isLandscape) {
        binding.callViews.setPadding(0, 0, 0, 0)
        binding.callViews.setFitsSystemWindows(false)
      } else {
        binding.callViews.setFitsSystemWindows(true)
      }
    }

    /**
     * Called from onConfigurationChanged; it redoes the insets, the system UI flags and the
     * preview layout for the new orientation.
     */
    fun refreshOnResume() {
      if (!active) {
        return
      }
      applyWindowInsets()
      updateOrientationUi()
      val call = callController.getCurrentCall() ?: return
      updateVideoLayout(call.isRemoteVideoAvailable())
    }

    fun applyHiddenState(hidden: Boolean) {
      if (!active) {
        return
      }
      if (hidden) {
        binding.localVideoView.visibility = View.INVISIBLE
      } else {
        binding.localVideoView.visibility = View.VISIBLE
      }
    }

    /**
     * Called from onControlsTouched on every control tap, so tapping a control shows the overlays
     * and restarts their hide timer.
     */
    fun refreshAfterConfigChange() {
      if (!active) {
        return
      }
      showOverlaysThenHide()
    }

    /**
     * The SIP video callbacks keep the call's remote-video flag in step before the layout is
     * recomputed, since other callers read that flag.
     */
    override fun onRemoteVideoStarted() {
      val call = callController.getCurrentCall() ?: return
      call.setRemoteVideoAvailable(true)
      updateVideoLayout(true)
    }

    override fun onRemoteVideoStopped() {
      val call = callController.getCurrentCall() ?: return
      call.setRemoteVideoAvailable(false)
      updateVideoLayout(false)
    }

    /**
     * Skips repeated reports of the same ratio. Otherwise it makes the preview visible first,
     * because updateVideoLayout returns early unless localVideoView is VISIBLE.
     */
    override fun setLocalVideoViewAspectRatio(ratio: Float) {
      if (aspectRatio == ratio.toDouble()) {
        return
      }
      val host = activity ?: return
      host.runOnUiThread {
        if (activity == null || isDetached) {
          return@runOnUiThread
        }

        Logger2.debug(tag, "[surfaces] setLocalSurfaceAspectRatio $ratio")
        binding.localVideoView.visibility = View.VISIBLE
        aspectRatio = ratio.toDouble()
        val call = callController.getCurrentCall() ?: return@runOnUiThread
        updateVideoLayout(call.isRemoteVideoAvailable())
      }
    }

    /**
     * The reported ratio is not used; the callback counts as proof that remote video is flowing.
     */
    override fun setRemoteVideoViewAspectRatio(ratio: Float) {
      val call = callController.getCurrentCall() ?: return
      call.setRemoteVideoAvailable(true)
      updateVideoLayout(true)
    }

    /**
     * With remote video the preview becomes a draggable picture-in-picture; without it the preview
     * fills the area. Either way the views are then handed to the SIP manager. It requires the
     * view to exist, the preview to be VISIBLE and both sizes to be known.
     */
    private fun updateVideoLayout(hasRemoteVideo: Boolean) {
      val host = activity ?: return
      host.runOnUiThread {
        if (activity == null || isDetached) {
          return@runOnUiThread
        }

        Logger2.debug(tag, "[surfaces] hasRemoteVideo $hasRemoteVideo width: $viewWidth height: $viewHeight")
        if (view == null || binding.localVideoView.visibility != View.VISIBLE) {
          return@runOnUiThread
        }

        if (viewHeight == -1 || viewWidth == -1) {
          return@runOnUiThread
        }

        if (hasRemoteVideo) {
          val localSurfaceView = viewHeight
          val localSurfaceView2 = viewWidth
          // Compares the stored height to the width, so a square view counts as landscape.
          val isLandscape = localSurfaceView <= localSurfaceView2
          val layoutParams = binding.localVideoView.layoutParams
          // Landscape example: view 1600×1000 and ratio 1.5 give a preview 333 tall and 499 wide
          // (333 × 1.5 = 499.5, truncated). Portrait example: view 1080×1920 and ratio 0.75 give
          // 360 wide and 480 tall.
          if (isLandscape) {
            layoutParams.height = localSurfaceView / 3
            layoutParams.width = (layoutParams.height * aspectRatio).toInt()
            binding.localVideoView.layoutParams = layoutParams
          } else {
            layoutParams.width = localSurfaceView2 / 3
            layoutParams.height = (layoutParams.width / aspectRatio).toInt()
            binding.localVideoView.layoutParams = layoutParams
          }
          Logger2.debug(tag, "[surfaces] setViewsPosition width: ${layoutParams.width} height: ${layoutParams.height} isLandscape $isLandscape")

          // When the background-call banner is showing, twice its height is kept free at the
          // bottom of the drag area.
          val titleHeight =
              if (binding.backgroundCallView.visibility == View.VISIBLE) binding.backgroundCallView.height else 0
          // maxX and maxY are the largest top-left positions that still keep the preview inside
          // the view. With the landscape numbers above and no banner, maxX = 1600 − 499 = 1101 and
          // maxY = 1000 − 333 = 667.
          val maxX = localSurfaceView2 - layoutParams.width
          val maxY =
              localSurfaceView -
              layoutParams.height -
              titleHeight * 2
          touchListener.setBounds(
              0,
              maxX,
              0,
              maxY
          )
          // Start position sits inward from the drag limits: x = 1101 − 124.75 = 976.25 and y =
          // 667 − 499.5 = 167.5 with the numbers above.
          binding.localVideoView.setX(
              (maxX - layoutParams.width * 0.25).toDouble().toFloat()
          )
          binding.localVideoView.setY(
              (maxY - layoutParams.height * 1.5).toDouble().toFloat()
          )
          binding.localVideoView.invalidate()
        } else {
          // -1 for both dimensions is MATCH_PARENT, so the preview fills its parent and is moved
          // back to the origin.
          binding.localVideoView.layoutParams = RelativeLayout.LayoutParams(-1, -1)
          binding.localVideoView.setX(0.0f)
          binding.localVideoView.setY(0.0f)
          binding.localVideoView.invalidate()
        }

        binding.videoViews.requestLayout()
        // A short-lived worker thread waits 200 ms after requestLayout, then passes both views to
        // the SIP manager. Its callback shows the overlays and schedules their hide. Exceptions
        // are logged and not passed on.
        Thread {
          Thread.sleep(200L)
          try {
            if (activity == null || isDetached) {
              return@Thread
            }
            sipCallManager.setVideoViews(binding.localVideoView, binding.remoteVideoView) {
              showOverlaysThenHide()
            }
          } catch (e2: Exception) {
            Logger2.errorWithCause(tag, "", e2)
          }
        }.start()
      }
    }

    /**
     * Moves the view it is attached to by following the finger in raw screen coordinates, inside
     * bounds that updateVideoLayout sets.
     */
    inner class DragTouchListener : View.OnTouchListener {
      private var minX = 0
      private var maxX = 0
      private var minY = 0
      private var maxY = 0
      private var activePointerId = -1
      private var lastRawX = 0f
      private var lastRawY = 0f

      fun setBounds(minX: Int, maxX: Int, minY: Int, maxY: Int) {
        this.minX = minX
        this.maxX = maxX
        this.minY = minY
        this.maxY = maxY
      }

      /**
       * Always returns true and so takes the whole gesture; because of that, a click is produced
       * by hand on ACTION_UP.
       */
      override fun onTouch(view: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
          MotionEvent.ACTION_DOWN -> {
            lastRawX = event.rawX
            lastRawY = event.rawY
            activePointerId = event.getPointerId(0)
          }
          // When the tracked finger lifts, the other of the first two pointers becomes the tracked
          // one, and the reference position is reset from the event's raw coordinates.
          MotionEvent.ACTION_POINTER_UP -> {
            val pointerIndex = event.actionIndex
            if (event.getPointerId(pointerIndex) == activePointerId) {
              val newPointerIndex = if (pointerIndex == 0) 1 else 0
              lastRawX = event.rawX
              lastRawY = event.rawY
              activePointerId = event.getPointerId(newPointerIndex)
            }
          }
          MotionEvent.ACTION_MOVE -> {
            // Stops the parent intercepting the gesture while a drag is under way; ACTION_UP and
            // ACTION_CANCEL allow interception again.
            view.parent.requestDisallowInterceptTouchEvent(true)
            val rawX = event.rawX
            val rawY = event.rawY
            val translateX = rawX - lastRawX
            val translateY = rawY - lastRawY
            val viewX = view.x + translateX
            val viewY = view.y + translateY
            // Each axis moves only if the new position stays strictly inside its bounds; otherwise
            // that axis stays put for this event. Example: x = 1090, maxX = 1101 and a step of +20
            // give 1110, so x does not move. The reference point below still advances.
            if (viewX > minX && viewX < maxX) {
              view.x += translateX
            }
            if (viewY > minY && viewY < maxY) {
              view.y += translateY
            }
            view.invalidate()
            lastRawX = rawX
            lastRawY = rawY
          }
          MotionEvent.ACTION_UP -> {
            view.parent.requestDisallowInterceptTouchEvent(false)
            activePointerId = -1
            view.performClick()
          }
          MotionEvent.ACTION_CANCEL -> {
            view.parent.requestDisallowInterceptTouchEvent(false)
            activePointerId = -1
          }
        }
        return true
      }
    }
  }

  /**
   * Quality 0 also shows the poor-connection banner, 1 and 2 hide it, and any other value leaves
   * the screen unchanged.
   */
  override fun updateCallQuality(quality: Int) {
    val host = activity ?: return
    host.runOnUiThread {
      if (activity == null || isDetached) {
        return@runOnUiThread
      }

      when (quality) {
        0 -> {
          binding.qualityIcon.setImageResource(DrawableRes2.qualityIcon0)
          binding.qualityIcon.contentDescription = getString(MiscResourceIds.qualityLevel0Description)
          binding.poorConnectionView.visibility = View.VISIBLE
        }
        1 -> {
          binding.qualityIcon.setImageResource(DrawableRes2.qualityIcon1)
          binding.qualityIcon.contentDescription = getString(MiscResourceIds.qualityLevel1Description)
          binding.poorConnectionView.visibility = View.GONE
        }
        2 -> {
          binding.qualityIcon.setImageResource(DrawableRes2.qualityIcon2)
          binding.qualityIcon.contentDescription = getString(MiscResourceIds.qualityLevel2Description)
          binding.poorConnectionView.visibility = View.GONE
        }
      }
    }
  }

  override fun updateTimer(value: String) {
    val host = activity ?: return
    host.runOnUiThread {
      if (activity == null || isDetached) {
        return@runOnUiThread
      }

      binding.timer.text = value
    }
  }

  /**
   * Full re-render from the current call, in order: names, background-call banner and avatar. A
   * handover shows only the reconnecting state and stops there. Otherwise it updates recording,
   * video mode, transfer, the call state's controls, the FAC check and the avatar size. Nothing
   * happens without a current call.
   */
  override fun updateUI() {
    val host = activity ?: return
    host.runOnUiThread {
      if (activity == null || isDetached) {
        return@runOnUiThread
      }

      val call = callController.getCurrentCall() ?: return@runOnUiThread
      binding.displayName.text = callController.getDisplayName(call)
      binding.phoneNumber.text = callController.getDisplayNumber(call)
      updateCallerName()
      avatarLoader.load(call, binding.avatar)

      // During handover the state-based updates are skipped, so the reconnecting layout set by
      // showHandoverState is not overwritten.
      if (callController.isInHandover()) {
        showHandoverState()
        return@runOnUiThread
      }
      binding.reconnectingPopUp.visibility = View.GONE

      updateRecordingIndicator()
      updateVideoMode(call)
      updateTransferButton(call)
      updateCallState(call)

      if (call.isFAC()) {
        handleFacCode(call)
      }
      updateAvatarSize()
    }
  }

  /**
   * Opens the dialpad tab when the user part of the originally dialed number matches the
   * controller's call-park code or its call-retrieve code; a null code never matches.
   */
  private fun handleFacCode(call: Call) {
    val facCallPark = callController.getFacCallPark()
    val isFacCallPark =
        facCallPark != null &&
            facCallPark.contentEquals(SipUtils.getUserPart(call.getOriginalDialedNumber()))
    if (!isFacCallPark) {
      val facCallRetrieve = callController.getFacCallRetrieve()
      val isFacCallRetrieve =
          facCallRetrieve != null &&
              facCallRetrieve.contentEquals(SipUtils.getUserPart(call.getOriginalDialedNumber()))
      if (!isFacCallRetrieve) {
        return
      }
    }
    callController.showDialpadTab()
  }

  /**
   * With a background call that has a name, the banner shows that name and the video area is
   * constrained below it. Otherwise the banner is hidden and the video area's top is tied to the
   * parent (topToTop 0, topToBottom -1, which unsets it).
   */
  private fun updateCallerName() {
    val displayName = callController.getDisplayName(callController.getBackgroundCall())
    val layoutParams = binding.videoViews.layoutParams as ConstraintLayout.LayoutParams
    if (displayName.isNullOrBlank()) {
      binding.backgroundCallView.visibility = View.GONE
      layoutParams.topToBottom = -1
      layoutParams.topToTop = 0
    } else {
      binding.backgroundCallView.visibility = View.VISIBLE
      binding.backgroundCallText.text = displayName
      binding.backgroundCallView.contentDescription =
          getString(MiscResourceIds.backgroundCallDescription, displayName)
      layoutParams.topToBottom = binding.backgroundCallView.id
      layoutParams.topToTop = -1
    }
    binding.videoViews.layoutParams = layoutParams
  }

  /**
   * showVideo and stopVideo each check whether video mode is already active, so calling one of
   * them on every updateUI is harmless.
   */
  private fun updateVideoMode(call: Call) {
    if (call.isVideo()) {
      videoLayout.showVideo()
    } else {
      videoLayout.stopVideo()
    }
  }

  /**
   * The complete-transfer button shows only when a talk-first transfer is pending and the current
   * call has been accepted.
   */
  private fun updateTransferButton(call: Call) {
    if (callController.hasTransferTalkFirstCalls() && call.isAccepted()) {
      binding.completeTransferButton.visibility = View.VISIBLE
    } else {
      binding.completeTransferButton.visibility = View.GONE
    }
  }

  /**
   * Three layouts chosen in order. Calling shows the status text and keeps the overlays up. Hold
   * (local or remote) shows the hold icon, a reduced option set and the video placeholder; a
   * remote hold also hides the hold button. Any other state is connected, with every control and
   * the full option set. The mute and hold states are then synced for all three.
   */
  private fun updateCallState(call: Call) {
    when {
      call.isCalling() -> {
        binding.qualityIcon.visibility = View.GONE
        binding.holdIcon.visibility = View.INVISIBLE
        binding.holdButton.visibility = View.GONE
        binding.muteButton.visibility = View.GONE
        binding.audioButton.visibility = View.VISIBLE
        binding.moreButton.visibility = View.GONE
        binding.message.visibility = View.VISIBLE
        binding.message.setText(MiscResourceIds.callingStatus)
        binding.timer.visibility = View.GONE
        videoLayout.hideVideoViews()
      }
      call.isOnHold() -> {
        binding.qualityIcon.visibility = View.GONE
        binding.holdIcon.visibility = View.VISIBLE
        if (call.isRemoteHold()) {
          binding.message.visibility = View.VISIBLE
          binding.message.setText(MiscResourceIds.remoteHoldStatus)
          binding.holdButton.visibility = View.GONE
        } else {
          binding.message.visibility = View.INVISIBLE
          binding.holdButton.visibility = View.VISIBLE
          binding.holdButton.isSelected = true
        }
        binding.muteButton.visibility = View.GONE
        binding.audioButton.visibility = View.GONE
        binding.timer.visibility = View.GONE
        hideCallOptions()
        videoLayout.showVideoPlaceholder()
      }
      else -> {
        binding.qualityIcon.visibility = View.VISIBLE
        binding.holdIcon.visibility = View.INVISIBLE
        binding.holdButton.visibility = View.VISIBLE
        binding.holdButton.isSelected = false
        binding.muteButton.visibility = View.VISIBLE
        binding.audioButton.visibility = View.VISIBLE
        binding.moreButton.visibility = View.VISIBLE
        binding.timer.visibility = View.VISIBLE
        binding.message.visibility = View.GONE
        updateOptionVisibility(call)
        videoLayout.showVideoViews()
      }
    }
    binding.muteButton.isSelected = call.isMuted()
    binding.muteButton.contentDescription =
        getString(if (call.isMuted()) MiscResourceIds.mutedDescription else MiscResourceIds.unmutedDescription)
    binding.holdButton.contentDescription =
        getString(if (call.isOnHold()) MiscResourceIds.onHoldDescription else MiscResourceIds.notOnHoldDescription)
    updateSpeakerButton()
  }

  /**
   * The reconnecting layout: call controls are hidden and video mode is left, so the screen shows
   * the voice layout under the popup.
   */
  private fun showHandoverState() {
    binding.reconnectingPopUp.visibility = View.VISIBLE
    binding.qualityIcon.visibility = View.VISIBLE
    binding.recordingIcon.visibility = View.INVISIBLE
    binding.holdIcon.visibility = View.INVISIBLE
    binding.holdButton.visibility = View.GONE
    binding.muteButton.visibility = View.GONE
    binding.audioButton.visibility = View.GONE
    binding.completeTransferButton.visibility = View.GONE
    videoLayout.stopVideo()
  }

  private fun setupSourceButtons() {
    // With a Bluetooth device the button opens the audio source menu, otherwise it toggles the speaker
    binding.audioButton.setOnClickListener {
      if (callController.isBluetoothDeviceAvailable()) {
        if (binding.audioSources.visibility == View.VISIBLE) {
          hideCallControls()
        } else {
          binding.popUpContainer.visibility = View.VISIBLE
          binding.audioSources.visibility = View.VISIBLE
          binding.morePopUp.visibility = View.GONE
        }
      } else {
        hideCallControls()
        callController.switchSpeakerphone()
      }
    }
    binding.speakerSource.setOnClickListener {
      binding.audioButton.setImageResource(DrawableRes2.speakerIcon)
      hideCallControls()
      callController.audioThroughSpeaker()
    }
    binding.handsetSource.setOnClickListener {
      binding.audioButton.setImageResource(DrawableRes2.handsetIcon)
      hideCallControls()
      callController.audioThroughHandset()
    }
    binding.bluetoothSource.setOnClickListener {
      binding.audioButton.setImageResource(DrawableRes2.bluetoothIcon)
      hideCallControls()
      callController.audioThroughBluetooth()
    }
  }

  /**
   * A paused recording shows the icon unselected with an empty description, an active one shows it
   * selected, and anything else, including recording not being allowed, hides the icon.
   */
  private fun updateRecordingIndicator() {
    if (CallRecordingManager.getInstance().isRecordingAllowed()) {
      val recordingManager = CallRecordingManager.getInstance()
      if (recordingManager.isPaused()) {
        binding.recordingIcon.isSelected = false
        binding.recordingIcon.visibility = View.VISIBLE
        binding.recordingIcon.contentDescription = ""
      } else if (recordingManager.isRecordingActive()) {
        binding.recordingIcon.isSelected = true
        binding.recordingIcon.visibility = View.VISIBLE
        binding.recordingIcon.contentDescription = getString(MiscResourceIds.recordingDescription)
      } else {
        binding.recordingIcon.visibility = View.INVISIBLE
      }
    } else {
      binding.recordingIcon.visibility = View.INVISIBLE
    }
  }

  /**
   * On API 21 and later the count comes from the camera2 id list; if that throws
   * CameraAccessException, or on older versions, the legacy Camera API count is used.
   * updateOptionVisibility shows swap-camera only when this is above 1.
   */
  val cameraCount: Int
    get() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        try {
          val cameraManager = requireContext()
              .getSystemService(Context.CAMERA_SERVICE) as CameraManager
          return cameraManager.cameraIdList.size
        } catch (e2: CameraAccessException) {
          Logger2.errorWithCause("", "", e2)
        }
      }

      return Camera.getNumberOfCameras()
    }

  /**
   * Almost every control first calls onControlsTouched, which closes any open popup and keeps the
   * video overlays showing, and then calls the controller.
   */
  private fun setupClickListeners() {
    binding.completeTransferButton.setOnClickListener { callController.finalizeTransferTalkFirst(activity) }
    binding.popUpContainer.setOnClickListener { onControlsTouched() }
    binding.holdButton.setOnClickListener {
      onControlsTouched()
      callController.toggleHold()
    }
    binding.muteButton.setOnClickListener {
      onControlsTouched()
      callController.executeMute()
    }
    setupSourceButtons()
    setupOptionClicks()
    binding.endCallButton.setOnClickListener {
      onControlsTouched()
      callController.endCall()
    }
    binding.callBar.setOnClickListener { onControlsTouched() }
  }

  private fun onControlsTouched() {
    hideCallControls()
    videoLayout.refreshAfterConfigChange()
  }

  /**
   * The more button opens or closes the options popup. On open it refreshes the participants
   * entry, closes the audio-source popup, keeps the overlays up without a hide timer and moves
   * accessibility focus into the list.
   */
  private fun setupOptionClicks() {
    binding.moreButton.setOnClickListener {
      if (binding.morePopUp.visibility == View.VISIBLE) {
        onControlsTouched()
      } else {
        refreshRoomParticipants()
        binding.popUpContainer.visibility = View.VISIBLE
        binding.morePopUp.visibility = View.VISIBLE
        binding.audioSources.visibility = View.GONE
        videoLayout.restoreOverlays()
        focusFirstVisibleOption()
      }
    }
    binding.pauseResumeRecordingOption.setOnClickListener {
      onControlsTouched()
      // The action follows the tag set by showPauseOption and showResumeOption, so those labels
      // and tags must be kept current by updateOptionVisibility.
      if (binding.pauseResumeRecordingOption.tag == "pause") {
        CallRecordingManager.getInstance().pauseRecording()
      } else {
        CallRecordingManager.getInstance().resumeRecording()
      }
    }
    binding.startStopRecordingOption.setOnClickListener {
      onControlsTouched()
      // Same tag contract with showStartRecordingOption and showStopRecordingOption; any tag other
      // than "stop" starts recording.
      if (binding.startStopRecordingOption.tag == "stop") {
        CallRecordingManager.getInstance().stopRecording()
      } else {
        CallRecordingManager.getInstance().startRecording()
      }
    }
    binding.dialpadOption.setOnClickListener {
      onControlsTouched()
      callController.showDialpadTab()
    }
    binding.transferOption.setOnClickListener {
      onControlsTouched()
      showTransferDialog()
    }
    binding.conferenceOption.setOnClickListener {
      onControlsTouched()
      callController.requestSipConference()
    }
    binding.newCallOption.setOnClickListener {
      onControlsTouched()
      callController.requestNewSipCall()
    }
    binding.swapCameraOption.setOnClickListener {
      onControlsTouched()
      callController.swapCamera()
    }
    // Toggles between Bluetooth and speaker; the handset is never picked from this option.
    binding.videoCallAudioOption.setOnClickListener {
      onControlsTouched()
      if (callController.isAudioThroughBluetooth()) {
        callController.audioThroughSpeaker()
      } else {
        callController.audioThroughBluetooth()
      }
    }
    binding.participantsOption.setOnClickListener {
      onControlsTouched()
      callController.showRoomParticipants()
    }
    binding.moveToCellularOption.setOnClickListener {
      onControlsTouched()
      showDialNumberDialog()
    }
    binding.parkOption.setOnClickListener {
      onControlsTouched()
      if (activity != null) {
        CallHelper(requireActivity()).handleCallPark()
      }
    }
    binding.swapOption.setOnClickListener {
      onControlsTouched()
      callController.swapCalls()
    }
    binding.mergeOption.setOnClickListener {
      onControlsTouched()
      callController.mergeCalls(activity)
    }
    // "upgrade" comes from showUpgradeOption; any other tag, including none, removes video.
    binding.videoOption.setOnClickListener {
      onControlsTouched()
      if (binding.videoOption.tag == "upgrade") {
        callController.addVideo()
      } else {
        callController.executeRemoveVideo()
      }
    }
  }

  private fun hideCallControls() {
    binding.audioSources.visibility = View.GONE
    binding.morePopUp.visibility = View.GONE
    binding.popUpContainer.visibility = View.GONE
  }

  /**
   * The option set used while on hold. Transfer, new-call, swap and merge follow the same rules as
   * updateOptionVisibility, every other option is hidden, and the more button stays available. It
   * relies on the controller returning both calls while it reports background calls.
   */
  private fun hideCallOptions() {
    if (!callController.hasTransferTalkFirstCalls() && callController.isTransferEnabled()) {
      binding.transferOption.visibility = View.VISIBLE
    } else {
      binding.transferOption.visibility = View.GONE
    }
    if (callController.hasBackgroundCalls()) {
      binding.newCallOption.visibility = View.GONE
      binding.swapOption.visibility = View.VISIBLE
      // Merge rule: if either call is already a conference, merging depends on canAddParticipants.
      // Otherwise conferencing must be enabled and neither call may be a room call.
      if (callController.getCurrentCall().isConference() ||
          callController.getBackgroundCall().isConference()
      ) {
        if (callController.canAddParticipants()) {
          binding.mergeOption.visibility = View.VISIBLE
        } else {
          binding.mergeOption.visibility = View.GONE
        }
      } else if (callController.isConferenceEnabled() &&
          !callController.getCurrentCall().isRoomCall() &&
          !callController.getBackgroundCall().isRoomCall()
      ) {
        binding.mergeOption.visibility = View.VISIBLE
      } else {
        binding.mergeOption.visibility = View.GONE
      }
    } else {
      binding.newCallOption.visibility = View.VISIBLE
      binding.swapOption.visibility = View.GONE
      binding.mergeOption.visibility = View.GONE
    }
    binding.pauseResumeRecordingOption.visibility = View.GONE
    binding.startStopRecordingOption.visibility = View.GONE
    binding.dialpadOption.visibility = View.GONE
    binding.conferenceOption.visibility = View.GONE
    binding.swapCameraOption.visibility = View.GONE
    binding.videoCallAudioOption.visibility = View.GONE
    binding.moveToCellularOption.visibility = View.GONE
    binding.parkOption.visibility = View.GONE
    binding.videoOption.visibility = View.GONE
    binding.moreButton.visibility = View.VISIBLE
  }

  /**
   * The option set for the connected state, built in stages: the transfer/call-switching rules,
   * the recording options per mode, the dialpad, the conference and participants entries,
   * cellular, park, the video upgrade/downgrade entry and the video-only entries. Each stage may
   * change visibility set by an earlier one. Tints are applied again at the end.
   */
  private fun updateOptionVisibility(call: Call) {
    if (!callController.hasTransferTalkFirstCalls() && callController.isTransferEnabled()) {
      binding.transferOption.visibility = View.VISIBLE
    } else {
      binding.transferOption.visibility = View.GONE
    }
    if (callController.hasBackgroundCalls()) {
      binding.newCallOption.visibility = View.GONE
      binding.swapOption.visibility = View.VISIBLE
      if (callController.getCurrentCall().isConference() ||
          callController.getBackgroundCall().isConference()
      ) {
        if (callController.canAddParticipants()) {
          binding.mergeOption.visibility = View.VISIBLE
        } else {
          binding.mergeOption.visibility = View.GONE
        }
      } else if (callController.isConferenceEnabled() &&
          !callController.getCurrentCall().isRoomCall() &&
          !callController.getBackgroundCall().isRoomCall()
      ) {
        binding.mergeOption.visibility = View.VISIBLE
      } else {
        binding.mergeOption.visibility = View.GONE
      }
    } else {
      binding.newCallOption.visibility = View.VISIBLE
      binding.swapOption.visibility = View.GONE
      binding.mergeOption.visibility = View.GONE
    }
    if (CallRecordingManager.getInstance().isRecordingAllowed()) {
      val recordingManager = CallRecordingManager.getInstance()
      // Per mode: "always-pause-resume" offers only pause/resume, while recording. "on-demand"
      // offers pause/resume while recording and start/stop only while not recording.
      // "on-demand-user-start" always offers start/stop, plus pause/resume while recording. Any
      // other mode shows neither.
      when (recordingManager.getMode()) {
        "always-pause-resume" -> {
          binding.pauseResumeRecordingOption.visibility =
              if (recordingManager.isRecordingActive()) View.VISIBLE else View.GONE
          binding.startStopRecordingOption.visibility = View.GONE
        }
        "on-demand" -> {
          binding.pauseResumeRecordingOption.visibility =
              if (recordingManager.isRecordingActive()) View.VISIBLE else View.GONE
          if (!recordingManager.isRecordingActive()) {
            binding.startStopRecordingOption.visibility = View.VISIBLE
          } else {
            binding.startStopRecordingOption.visibility = View.GONE
          }
        }
        "on-demand-user-start" -> {
          binding.pauseResumeRecordingOption.visibility =
              if (recordingManager.isRecordingActive()) View.VISIBLE else View.GONE
          binding.startStopRecordingOption.visibility = View.VISIBLE
        }
        else -> {
          binding.pauseResumeRecordingOption.visibility = View.GONE
          binding.startStopRecordingOption.visibility = View.GONE
        }
      }
      // Labels and tags are set even for options hidden above, so the click handlers always read a
      // tag that matches the manager's current state.
      if (recordingManager.isPaused()) {
        showResumeOption()
      } else {
        showPauseOption()
      }
      if (recordingManager.isRecordingActive()) {
        showStopRecordingOption()
      } else {
        showStartRecordingOption()
      }
    } else {
      binding.pauseResumeRecordingOption.visibility = View.GONE
      binding.startStopRecordingOption.visibility = View.GONE
    }
    binding.dialpadOption.visibility = View.VISIBLE
    // Conference, room and test calls lose the conference and transfer options. Test calls also
    // lose participants and new-call, and room calls show participants only once the room has been
    // joined.
    if ((call.isConference() ||
            call.isRoomCall() ||
            call.isTestCall())
        .not()
    ) {
      if (callController.isConferenceEnabled() && !callController.hasBackgroundCalls()) {
        binding.conferenceOption.visibility = View.VISIBLE
      } else {
        binding.conferenceOption.visibility = View.GONE
      }
      binding.participantsOption.visibility = View.GONE
    } else {
      binding.conferenceOption.visibility = View.GONE
      binding.transferOption.visibility = View.GONE
      if (call.isTestCall()) {
        binding.participantsOption.visibility = View.GONE
        binding.newCallOption.visibility = View.GONE
      } else if (call.isRoomCall() && !callController.hasJoinedRoom(call)) {
        binding.participantsOption.visibility = View.GONE
      } else {
        binding.participantsOption.visibility = View.VISIBLE
      }
    }
    if (callController.getUCConfiguration().isCircuitSwitchEnabled() &&
        callController.isTransferEnabled()
    ) {
      binding.moveToCellularOption.visibility = View.VISIBLE
    } else {
      binding.moveToCellularOption.visibility = View.GONE
    }
    if (callController.isCallParkEnabled()) {
      binding.parkOption.visibility = View.VISIBLE
    } else {
      binding.parkOption.visibility = View.GONE
    }
    // The video entry shows for video calls, calls that can add video, or test calls when test
    // calls with video are enabled. Its label and tag then pick downgrade or upgrade.
    if (call.isVideo() || callController.canAddVideo() ||
        call.isTestCall() && callController.getUCConfiguration().isTestCallsWithVideoEnabled()
    ) {
      binding.videoOption.visibility = View.VISIBLE
      if (call.isVideo()) {
        showDowngradeOption()
      } else {
        showUpgradeOption()
      }
    } else {
      binding.videoOption.visibility = View.GONE
    }
    if (call.isVideo()) {
      binding.swapCameraOption.visibility =
          if (cameraCount > 1) View.VISIBLE else View.GONE
      if (callController.isBluetoothDeviceAvailable()) {
        binding.videoCallAudioOption.visibility = View.VISIBLE
        if (callController.isAudioThroughBluetooth()) {
          binding.videoCallAudioOption.setText(MiscResourceIds.bluetoothAudioOption)
          binding.videoCallAudioOption.setCompoundDrawablesWithIntrinsicBounds(DrawableRes2.bluetoothAudioIcon, 0, 0, 0)
        } else {
          binding.videoCallAudioOption.setText(MiscResourceIds.speakerAudioOption)
          binding.videoCallAudioOption.setCompoundDrawablesWithIntrinsicBounds(DrawableRes2.speakerAudioIcon, 0, 0, 0)
        }
      } else {
        binding.videoCallAudioOption.visibility = View.GONE
      }
    } else {
      binding.swapCameraOption.visibility = View.GONE
      binding.videoCallAudioOption.visibility = View.GONE
    }
    // The setCompoundDrawablesWithIntrinsicBounds calls above put back untinted drawables, so
    // every option is tinted again here.
    setupSourceTints()
  }

  /**
   * Only for a connected room call: when the more popup opens, it re-checks whether the room has
   * been joined, so the participants entry reflects the current join state.
   */
  private fun refreshRoomParticipants() {
    val call = callController.getCurrentCall() ?: return
    if (binding.participantsOption == null) {
      return
    }
    if (!call.isCalling() &&
        !call.isOnHold() &&
        call.isRoomCall()
    ) {
      if (callController.hasJoinedRoom(call)) {
        binding.participantsOption.visibility = View.VISIBLE
      } else {
        binding.participantsOption.visibility = View.GONE
      }
    }
  }

  private fun showDowngradeOption() {
    binding.videoOption.setCompoundDrawablesWithIntrinsicBounds(DrawableRes2.downgradeVideoIcon, 0, 0, 0)
    binding.videoOption.setText(MiscResourceIds.removeVideoOption)
    binding.videoOption.tag = "downgrade"
  }

  private fun showUpgradeOption() {
    binding.videoOption.setCompoundDrawablesWithIntrinsicBounds(DrawableRes2.upgradeVideoIcon, 0, 0, 0)
    binding.videoOption.setText(MiscResourceIds.addVideoOption)
    binding.videoOption.tag = "upgrade"
  }

  private fun showPauseOption() {
    binding.pauseResumeRecordingOption.setCompoundDrawablesWithIntrinsicBounds(DrawableRes2.pauseIcon, 0, 0, 0)
    binding.pauseResumeRecordingOption.setText(MiscResourceIds.pauseRecordingOption)
    binding.pauseResumeRecordingOption.tag = "pause"
  }

  /**
   * In "on-demand" mode the resume option is labelled as start recording; the tag is "resume"
   * either way.
   */
  private fun showResumeOption() {
    val textResId =
        if (CallRecordingManager.getInstance().getMode() == "on-demand") {
          MiscResourceIds.startRecordingOption
        } else {
          MiscResourceIds.resumeRecordingOption
        }
    binding.pauseResumeRecordingOption.setText(textResId)
    binding.pauseResumeRecordingOption.setCompoundDrawablesWithIntrinsicBounds(DrawableRes2.resumeIcon, 0, 0, 0)
    binding.pauseResumeRecordingOption.tag = "resume"
  }

  private fun showStartRecordingOption() {
    binding.startStopRecordingOption.setCompoundDrawablesWithIntrinsicBounds(DrawableRes2.startRecordingIcon, 0, 0, 0)
    binding.startStopRecordingOption.setText(MiscResourceIds.startRecordingOption)
    binding.startStopRecordingOption.tag = "start"
  }

  private fun showStopRecordingOption() {
    binding.startStopRecordingOption.setCompoundDrawablesWithIntrinsicBounds(DrawableRes2.stopRecordingIcon, 0, 0, 0)
    binding.startStopRecordingOption.setText(MiscResourceIds.stopRecordingOption)
    binding.startStopRecordingOption.tag = "stop"
  }

  /**
   * Builds the move-to-cellular dialog. It is prefilled with the user's own number, with "+" added
   * in front when the number starts with '1' (for example "1234" becomes "+1234"). On confirm it
   * starts a direct transfer to the number entered, normalised the same way.
   */
  private fun showDialNumberDialog() {
    var phoneNumber = CallSettings.getInstance().getOwnPhoneNumber()
    if (!phoneNumber.isNullOrBlank() && phoneNumber[0] == '1') {
      phoneNumber = "+" + phoneNumber
    }
    val host = activity ?: return
    if (isDetached) {
      return
    }
    val dialNumberView =
        BrandableEditText(host).apply {
          inputType = InputType.TYPE_CLASS_PHONE
          setHint(MiscResourceIds.phoneNumberHint)
          setText(phoneNumber)
        }

    val dialNumberLayout =
        LinearLayout(host).apply {
          val params = LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT
          )
          val dialogMarginBottom = SipUtils.getDimensionPixelOffset2(host, DimenRes.dialogPaddingBottom)
          val dialogMarginSide = SipUtils.getDimensionPixelOffset2(host, DimenRes.dialogPaddingSide)
          setPadding(dialogMarginSide, 0, dialogMarginSide, dialogMarginBottom)
          addView(dialNumberView, params)
        }

    // An earlier dialog of this kind is dismissed through the controller, which pairs each dialog
    // with its proximity handling.
    if (dialNumberDialog != null) {
      CallController.getInstance().dismissDialogWithProximityChange(dialNumberDialog)
    }

    val dialog: CallDialog =
        CallDialog.Builder(host).apply {
          setTitle(MiscResourceIds.moveToCellularTitle)
              .setMessage(MiscResourceIds.moveToCellularMessage)
              .setView(dialNumberLayout)
              .setCancelable(true)
              .setPositiveButton(MiscResourceIds.transferTitle) { dialog1: DialogInterface, _: Int ->
                hideKeyboard(dialNumberView)
                CallController.getInstance().dismissDialogWithProximityChange(dialog1)
                val dialedNumber = dialNumberView.text?.toString()
                // An empty field closes the dialog without starting a transfer.
                if (dialedNumber != null && dialedNumber.isNotEmpty()) {
                  val formattedNumber =
                      if (dialedNumber[0] == '1') {
                        "+" + dialedNumber
                      } else {
                        dialedNumber
                      }
                  callController.startDirectTransfer(host, formattedNumber)
                }
              }
              .setNegativeButton(MiscResourceIds.cancel) { dialog1: DialogInterface, _: Int ->
                hideKeyboard(dialNumberView)
                CallController.getInstance().dismissDialogWithProximityChange(dialog1)
              }
        }.create()

    // Back or a tap outside closes the dialog the same way as Cancel: keyboard hidden, dismissed
    // through the controller.
    dialog.setOnCancelListener {
      hideKeyboard(dialNumberView)
      CallController.getInstance().dismissDialogWithProximityChange(it)
    }

    CallController.getInstance().showDialogWithProximityChange(dialog)
    dialNumberDialog = dialog
    showSoftKeyboard(dialNumberView)
  }

  /**
   * With a background call, offers a choice: transfer to that call (id 0), only when it is neither
   * a room call nor a conference, or transfer to someone else (id 1). With no background call it
   * goes straight to the SIP transfer request.
   */
  private fun showTransferDialog() {
    if (callController.hasBackgroundCalls()) {
      val menuItems = ArrayList<CallMenuItem>()
      // If the background call's name cannot be read, the generic label without a name is used.
      val backgroundNameFor =
          try {
            val backgroundName = callController.getDisplayName(callController.getBackgroundCall())
            getString(MiscResourceIds.transferToUser, backgroundName)
          } catch (e2: Exception) {
            getString(MiscResourceIds.transferToUser)
          }

      if (!callController.getBackgroundCall().isRoomCall() &&
          !callController.getBackgroundCall().isConference()
      ) {
        menuItems.add(CallMenuItem(backgroundNameFor, 0))
      }
      menuItems.add(CallMenuItem(getString(MiscResourceIds.transferToOther), 1))
      val adapter = CallMenuAdapter(requireActivity(), menuItems)
      val listView = ListView(requireActivity()).apply {
        divider = ContextCompat.getDrawable(requireContext(), ColorRes2.dividerDrawable)
        dividerHeight = 1
        cacheColorHint = ContextCompat.getColor(requireContext(), ColorRes2.cacheColorHint)
        setAdapter(adapter)
      }
      val dialog = CallDialog.Builder(requireActivity()).apply {
        setTitle(MiscResourceIds.transferTitle)
            .setView(listView)
            .setCancelable(true)
            .setCanceledOnTouchOutside(true)
      }
      if (transferDialog != null) {
        CallController.getInstance().dismissDialogWithProximityChange(transferDialog)
      }
      val built = dialog.create()
      // The dialog is dismissed before acting, and the action follows the item's callOption: 0
      // transfers to the background call, 1 asks for a SIP transfer.
      listView.setOnItemClickListener { _, _, position, _ ->
        if (built != null) {
          CallController.getInstance().dismissDialogWithProximityChange(built)
        }
        val item = adapter.getItem(position)!!
        when (item.callOption) {
          0 -> {
            callController.startTransferToBackgroundCall(activity)
          }
          1 -> {
            callController.requestSipTransfer()
          }
        }
      }
      built.setOnCancelListener { CallController.getInstance().dismissDialogWithProximityChange(it) }
      CallController.getInstance().showDialogWithProximityChange(built)
      transferDialog = built
    } else {
      callController.requestSipTransfer()
    }
  }

  /**
   * Focus is requested before the attach check, so the field takes focus even when the keyboard
   * cannot be shown.
   */
  private fun showSoftKeyboard(view: View?) {
    if (view == null) {
      return
    }
    view.requestFocus()
    val host = activity
    if (host == null || isDetached) {
      return
    }
    val inputMethodManager = host.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(view, 2)
  }

  private fun hideKeyboard(view: View?) {
    if (view == null) {
      return
    }
    val host = activity ?: return
    return host.runOnUiThread {
      if (activity == null || isDetached) {
        return@runOnUiThread
      }
      view.requestFocus()
      SipUtils.hideKeyboard(activity, view)
    }
  }

  /**
   * For accessibility: the first visible child of the options container gets the accessibility
   * event, and on API 22 and later the end-call button is placed after the last visible child in
   * traversal order. Every child of the container must be a TextView, or the cast throws.
   */
  private fun focusFirstVisibleOption() {
    val childCount: Int = binding.morePopUpContainer.childCount
    if (childCount > 0) {
      var i: Int = 0
      while (true) {
        val i2: Int = i + 1
        val childAt: View = binding.morePopUpContainer.getChildAt(i)
        if ((childAt as TextView).visibility == View.VISIBLE) {
          childAt.sendAccessibilityEvent(8)
          break
        } else if (i2 >= childCount) {
          break
        } else {
          i = i2
        }
      }
    }
    if (Build.VERSION.SDK_INT >= 22 && 1 <= childCount) {
      var i: Int = childCount
      while (true) {
        val i2: Int = i - 1
        val childAt: View = binding.morePopUpContainer.getChildAt(i - 1)
        if ((childAt as TextView).visibility == View.VISIBLE) {
          binding.endCallButton.accessibilityTraversalAfter = childAt.getId()
          return
        } else if (1 > i2) {
          return
        } else {
          i = i2
        }
      }
    }
  }

  /**
   * With a Bluetooth device, the icon shows the active route (Bluetooth, then speaker, then
   * handset) and the menu can hide the handset entry. Without one, the button is a speaker toggle
   * whose selected state and description follow getSpeakerOn, and it is hidden on handset-disabled
   * models.
   */
  private fun updateSpeakerButton() {
    if (callController.isBluetoothDeviceAvailable()) {
      val drawableResId =
          if (callController.isAudioThroughBluetooth()) {
            DrawableRes2.bluetoothIcon
          } else if (callController.getSpeakerOn()) {
            DrawableRes2.speakerIcon
          } else {
            DrawableRes2.handsetIcon
          }
      binding.audioButton.setImageResource(drawableResId)
      binding.audioButton.isSelected = false
      if (callController.isHandsetDisabledModel()) {
        binding.handsetSource.visibility = View.GONE
      }
    } else {
      binding.audioButton.setImageResource(DrawableRes2.speakerIcon)
      binding.audioButton.isEnabled = true
      binding.audioButton.isSelected = callController.getSpeakerOn()
      binding.audioButton.contentDescription =
          getString(
              if (callController.getSpeakerOn()) {
                MiscResourceIds.speakerOnDescription
              } else {
                MiscResourceIds.speakerOffDescription
              }
          )
      if (callController.isHandsetDisabledModel()) {
        binding.audioButton.visibility = View.GONE
      }
    }
  }

  private fun setupSourceTints() {
    val tintColor = ColorRes2.tintColor
    binding.speakerSource.tint(tintColor)
    binding.handsetSource.tint(tintColor)
    binding.bluetoothSource.tint(tintColor)
    binding.pauseResumeRecordingOption.tint(tintColor)
    binding.startStopRecordingOption.tint(tintColor)
    binding.dialpadOption.tint(tintColor)
    binding.transferOption.tint(tintColor)
    binding.conferenceOption.tint(tintColor)
    binding.newCallOption.tint(tintColor)
    binding.swapCameraOption.tint(tintColor)
    binding.videoCallAudioOption.tint(tintColor)
    binding.participantsOption.tint(tintColor)
    binding.moveToCellularOption.tint(tintColor)
    binding.parkOption.tint(tintColor)
    binding.swapOption.tint(tintColor)
    binding.mergeOption.tint(tintColor)
    binding.videoOption.tint(tintColor)
  }

  /**
   * False when there is no current call; read by the system UI listener in showVideo.
   */
  val isCurrentCallOnHold: Boolean
    get() {
      val call = callController.getCurrentCall() ?: return false
      return call.isOnHold()
    }

  /**
   * tag is the log tag used across this class; the helpers tint option icons and the toolbar's
   * navigation icon.
   */
  companion object TintHelper {
    private val tag: String = Logger2.uiTagFor(CallFragment::class.java)

    /**
     * Wraps the drawable so the tint can be applied with DrawableCompat, then colours it with
     * SRC_ATOP.
     */
    private fun tintDrawable(
        drawable: Drawable,
        colorResourceId: Int,
        context: Context
    ): Drawable {
      val color = ResourcesCompat.getColor(context.resources, colorResourceId, null)
      val wrappedDrawable = DrawableCompat.wrap(drawable)
      DrawableCompat.setTint(wrappedDrawable, color)
      DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_ATOP)
      return wrappedDrawable
    }

    /**
     * Tints the start drawable, taking the relative one and falling back to the left one. The
     * tinted drawable is set back as the only compound drawable, so top, end and bottom drawables
     * are cleared; a view with no start drawable ends up with none.
     */
    fun TextView.tint(colorResourceId: Int) {
      val drawableStart = compoundDrawablesRelative[0] ?: compoundDrawables[0]
      val drawable = drawableStart?.let { tintDrawable(it, colorResourceId, context) }
      setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    }
  }
}
