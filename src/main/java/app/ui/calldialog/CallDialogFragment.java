/*
 * Full-screen dialog that hosts the in-call screen as a child fragment and closes itself when a
 * conference call ends. onCreateView reads CALL_TYPE from the arguments, and onViewCreated posts
 * addCallFragment so the child is added once the container exists. Type 1 attaches the conference
 * fragment and registers for end-of-call events; type 2 attaches the fragment from
 * getCallSettingsHelper. The back key dismisses the dialog when the keyguard check is true and
 * otherwise only hides it, and showDialog brings the same instance back.
 */
package app.ui.calldialog;

import app.call.impl.CallingModuleManager;
import app.contacts.MessageHistoryManager;
import app.log.Logger2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.call.CallFragment;
import com.belrito.android.common.activity.call.CallFragment2;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.ucaas.beta.R;

import java.util.List;
import java.util.Objects;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

public class CallDialogFragment extends DialogFragment implements EndCallListener {

  private static final String TAG = "calldialogfragment";
  /**
   * Stays -1 until onCreateView reads CALL_TYPE; 1 selects the conference fragment, 2 the
   * call-settings helper, and any other value adds no child.
   */
  private int callType = -1;
  /**
   * Bound to the looper of the thread that creates the fragment; used to undo the temporary window
   * flags one second after the view is created.
   */
  private Handler handler = new Handler();
  private CallFragment callFragment;
  private CallFragment2 conferenceFragment;
  /**
   * Becomes VIEW_CREATED as soon as addCallFragment starts, whatever call type follows.
   */
  private CallState state = CallState.INSTANCE_CREATED;

  private enum CallState {
    INSTANCE_CREATED, VIEW_CREATED
  }

  /**
   * Acts only when the keyguard check is true and posts to the UI thread. On API 27 and up it
   * reverses setTurnScreenOn and setShowWhenLocked; below that it clears a fixed set of window
   * flag bits.
   */
  private void clearScreenFlags() {
    if(Utils.isKeyguardLocked2()) {
      Logger2.debug(TAG, "clearInCallFlags");
      final Activity activity = getActivity();
      if (activity != null && !activity.isFinishing()) {
        activity.runOnUiThread(new Runnable() {
          @TargetApi(Build.VERSION_CODES.O_MR1)
          @SuppressWarnings("deprecation")
          @Override public void run() {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
              activity.setTurnScreenOn(false);
              activity.setShowWhenLocked(false);
              activity.getWindow().clearFlags(32768);
            } else {
              activity.getWindow().clearFlags(2654208);
            }
          }
        });
      }
    }
  }

  /**
   * hidden popup fragment
   */
  private void hideDialog() {
    // Hides rather than dismisses, so the fragment and its child call screen stay alive for
    // showDialog. It also resets the system UI flags and refreshes the message details presence
    // and the calling fragments.
    Dialog dialog = this.getDialog();
    if (dialog == null)
      return;
    Window window = dialog.getWindow();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      View decorView = window.getDecorView();
      int ui = View.SYSTEM_UI_FLAG_VISIBLE;
      decorView.setSystemUiVisibility(ui);
    }
    resetCallPage();
    CallingModuleManager.getInstance().refreshFragments();
    dialog.hide();
  }

  /**
   * Consumes back presses only while the activity is alive and not waiting on a resume refresh;
   * otherwise it returns false so the dialog's default handling runs. The host must be a
   * HomeScreenActivity, because it is cast without a check.
   */
  private boolean handleBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {

    if(getActivity() != null && !getActivity().isFinishing()
        && !((HomeScreenActivity) getActivity()).isResumeRefreshPending()) {
      // A single back press delivers ACTION_DOWN then ACTION_UP. The down event releases the
      // waiting call and refreshes the activity's fragments, and the up event dismisses or hides
      // the dialog.
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

        if (Utils.isKeyguardLocked2()) {
          dismiss();
        } else {
          hideDialog();
        }

        // Scans the host activity's fragments, not this dialog's children.
        List<Fragment> dialogFrags = getActivity().getSupportFragmentManager().getFragments();
        for (Fragment f : dialogFrags) {
          // Show again any dialog fragment that is still marked as showing
          if (f instanceof BaseDialogFragment) {
            BaseDialogFragment frag = (BaseDialogFragment) f;
            if (frag.getDialog() != null) {
              if (frag.getDialog().isShowing()) {
                frag.getDialog().show();
              }
            }
          }
        }
        return true;
      } else if( keyCode == KeyEvent.KEYCODE_BACK ) {
        releaseWaitingCall();
        ((HomeScreenActivity) Objects.requireNonNull(getActivity())).refreshFragmentsAfterDialog(false);
        return true;
      }
    }
    return false;
  }

  /**
   * Posted from onViewCreated. It checks isAdded again because the fragment may have been removed
   * before the posted call runs.
   */
  private void addCallFragment() {
    if (getActivity() != null && isAdded()) {
      Fragment fragment = null;
      state = CallState.VIEW_CREATED;
      if (callType == 1) {
        // Only conference calls register for onCallEnded; onDestroy removes the registration for
        // the same type.
        CallingModuleManager.getInstance().addEndCallListener(this);
        fragment = CallingModuleManager.getInstance().getNativeCallHelper();
        conferenceFragment = (CallFragment2) fragment;
      } else if (callType == 2) {
        fragment = CallingModuleManager.getInstance().getCallSettingsHelper();
        callFragment = (CallFragment) fragment;
        // For type 2, if the calling module or the controller has not finished initialising, the
        // dialog closes without adding a child.
        if (!CallingModuleManager.isInitialized() || !CallController.getInstance()
            .isInitCompleted()) {
          dismiss();
          return;
        }
      }
      if (fragment != null && isAdded()) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.viewContainerId, fragment, "CallFragment");
        transaction.addToBackStack(null);
        // commitAllowingStateLoss does not throw after state is saved, and
        // executePendingTransactions applies the add immediately instead of waiting for the next
        // frame.
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
      }
    } else {
      Logger2.debug(TAG, "Parent fragment not added");
    }
  }

  /**
   * Needs the dialog window, so it returns early when there is no dialog. It paints the status bar
   * with the branded call background, extends content into short-edge cutouts on API 28 and up,
   * and asks for dark status bar icons on API 23 and up.
   */
  private void setupWindowFlags() {
    Dialog dialog = this.getDialog();
    if (dialog == null)
      return;
    Window window = dialog.getWindow();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(
          DynamicBranding.getBrandedColor(getContext(), R.color.CallIncallBackground));
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      window.getAttributes().layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
  }

  /**
   * Looks up the message details screen in this fragment's own fragment manager, so it is found
   * only when it sits beside this dialog.
   */
  private void resetCallPage() {
    MessageDetailsFragment frag = (MessageDetailsFragment) getFragmentManager().findFragmentByTag(
        MessageDetailsFragment.TAG);
    if (frag != null) {
      frag.refreshPresenceOnLaunch();
    }
  }

  /**
   * Updates the status only when the details screen holds a message whose conversation has at
   * least one stored message.
   */
  private void releaseWaitingCall() {
    MessageDetailsFragment frag = (MessageDetailsFragment) getFragmentManager().findFragmentByTag(
        MessageDetailsFragment.TAG);
    if (frag != null) {
      Message message = frag.getMessage();
      if (message != null && MessageHistoryManager.getInstance()
          .getConversationMessageCount(message.getWindowId()) > 0) {
        MessageHistoryManager.getInstance().updateMessageStatus(message.getWindowId(), 2);
      }
    }
  }

  public boolean isConference() {
    return callType == 1;
  }

  /**
   * Counterpart of hideDialog: it restores the light status bar flag and shows the same dialog
   * again, and does nothing before the dialog exists.
   */
  public void showDialog() {
    Dialog dialog = this.getDialog();
    if (dialog == null)
      return;
    Window window = dialog.getWindow();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      View decorView = window.getDecorView();
      int ui = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
      decorView.setSystemUiVisibility(ui);
    }
    dialog.show();
  }

  /**
   * True only until addCallFragment has run.
   */
  public boolean isInstanceCreated() {
    return state != null && state.equals(CallState.INSTANCE_CREATED);
  }

  /**
   * dismissAllowingStateLoss does not throw if the host has already saved its state; the fragments
   * are refreshed before the XSI-in-progress mark is cleared.
   */
  @Override
  public void onCallEnded() {
    dismissAllowingStateLoss();
    if (CallingModuleManager.getInstance().isXsiCallInProgress()) {
      CallingModuleManager.getInstance().refreshFragments();
      CallingModuleManager.getInstance().setXsiCallInProgress(false);
    }
    CallingModuleManager.getInstance().notifyAppOnForeground();
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // STYLE_NO_FRAME with the call theme gives a borderless dialog that the call layout fills.
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CallAppDialogTheme);
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.call_layout, container, false);
    // getArguments must hold CALL_TYPE; a missing key reads as 0, which adds no child fragment.
    callType = getArguments().getInt("CALL_TYPE");

    // The same flag value is added to the dialog window now and cleared from the activity window
    // after 1000 ms, if the activity still exists.
    getDialog().getWindow().addFlags(557056);
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        Activity activity = getActivity();
        if (activity != null) {
          activity.getWindow().clearFlags(557056);
        }
      }
    }, 1000);
    this.getDialog().setOnKeyListener(this::handleBackKey);
    return view;
  }

  @Override
  public void onDestroy() {
    // Mirrors the conference-only registration made in addCallFragment.
    if (callType == 1) {
      CallingModuleManager.getInstance().removeEndCallListener(this);
    }
    resetCallPage();
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    // Reverses the lock-screen window settings when the view is torn down.
    clearScreenFlags();
    super.onDestroyView();
  }

  @Override
  public void onStart() {
    // When the disable_screenshot resource is true, FLAG_SECURE keeps the call screen out of
    // screenshots; it is set before super.onStart shows the dialog.
    if (getResources().getBoolean(R.bool.disable_screenshot)) {
      getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }
    super.onStart();
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Logger2.debug(TAG, "onViewCreated");
    setupWindowFlags();
    FrameLayout viewLayout = view.findViewById(R.id.viewContainerId);
    // Posting to the container delays the add until after onViewCreated returns and the view is
    // attached.
    viewLayout.post(this::addCallFragment);
  }
}
