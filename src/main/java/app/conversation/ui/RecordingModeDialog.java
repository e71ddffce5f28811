/*
 * Full-screen dialog for choosing a recording mode, either the global one (no conversation id) or
 * one conversation's. The conversation id comes from the fragment arguments. setupViews reads the
 * current value from ChatManager and fills a three-row single-choice list whose rows carry values
 * 0 to 2 globally or 1 to 3 per conversation; in the per-conversation case a switch stands for
 * value 0. Nothing is saved when a row is chosen: onDetach reads the chosen value and hands it to
 * ChatManager, so the choice is stored whenever the fragment detaches.
 */
package app.conversation.ui;

import app.call.session.ChatManager;
import app.theme.ThemeColors2;
import app.ui.ChatColors;
import app.ui.LayoutIds;
import app.ui.LayoutIds2;
import app.ui.StringIds;
import app.ui.ViewIds;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class RecordingModeDialog extends DialogFragment {
  /**
   * Argument key for the conversation id; an empty or missing id selects the global setting.
   */
  private static final String EXTRA_CONVERSATION_ID = "conversation_id";
  public static final String TAG = RecordingModeDialog.class.getSimpleName();

  private String conversationId;
  private View rootView;
  private ListView modeList;
  private Switch recordingSwitch;

  /**
   * Example: per conversation with the switch off and the third row checked, the result is 3;
   * globally the switch is ignored and the same row gives 2; with no row checked the adapter gives
   * 0.
   */
  private int resolveSelectedMode() {
    // 0 means the conversation follows the global setting
    if (!TextUtils.isEmpty(conversationId) && recordingSwitch.isChecked()) {
      return 0;
    }
    ModeAdapter adapter = (ModeAdapter) modeList.getAdapter();
    return adapter.findCheckedValue();
  }

  private void setupViews(View view) {
    Toolbar toolbar = view.findViewById(ViewIds.toolbar);

    ThemeColors2 themeProvider = ChatManager.getInstance().getAvatarCache();

    TextView titleText = view.findViewById(ViewIds.titleText);
    titleText.setTextColor(themeProvider.getHintColor(getContext()));
    // The toolbar background and, in onResume, the status bar both use the disabled colour.
    toolbar.setBackgroundColor(themeProvider.getDisabledColor(getContext()));
    toolbar.setNavigationIcon(ThemeColors2.tintDrawable(ChatColors.navigationIcon, themeProvider.getHintColor(getContext()), getContext()));
    toolbar.setNavigationOnClickListener(this::dismissDialog);

    TextView hintText = view.findViewById(ViewIds.hintText);
    hintText.setTextColor(themeProvider.getTertiaryColor(view.getContext()));
    RelativeLayout switchLayout = view.findViewById(ViewIds.modeLayout);
    recordingSwitch = view.findViewById(ViewIds.recordingSwitch);
    modeList = view.findViewById(ViewIds.modeListView);
    TextView descText = view.findViewById(ViewIds.descriptionText);
    descText.setTextColor(themeProvider.getTertiaryColor(view.getContext()));
    TextView linkText = view.findViewById(ViewIds.linkText);
    linkText.setTextColor(themeProvider.getTertiaryColor(view.getContext()));
    rootView.setBackgroundColor(themeProvider.getSecondaryColor(view.getContext()));

    // Global mode: hint and description are shown, the switch row is hidden, and the list is
    // filled with values 0 to 2 against the getSessionCount value.
    if (TextUtils.isEmpty(conversationId)) {
      int mode = ChatManager.getInstance().getSessionCount();
      hintText.setVisibility(View.VISIBLE);
      switchLayout.setVisibility(View.GONE);
      descText.setVisibility(View.VISIBLE);
      populateModes(mode, true);
    } else {
      // The conversation's stored value comes from getUnreadCount; 0 means it follows the global
      // setting.
      int mode = ChatManager.getInstance().getUnreadCount(conversationId);
      hintText.setVisibility(View.GONE);
      switchLayout.setVisibility(View.VISIBLE);
      descText.setVisibility(View.GONE);
      // Only the per-conversation layout turns the link text's URLs into dismiss actions.
      makeLinksClickable(linkText);
      // Following global: switch on and list hidden, with the list still filled from the global
      // value so it has rows if the switch is turned off.
      if (mode == 0) {
        recordingSwitch.setChecked(true);
        modeList.setVisibility(View.GONE);
        populateModes(ChatManager.getInstance().getSessionCount(), false);
      } else {
        recordingSwitch.setChecked(false);
        modeList.setVisibility(View.VISIBLE);
        populateModes(mode, false);
      }
    }

    // Registered after the setChecked calls above, so setting the initial state does not trigger
    // it.
    recordingSwitch.setOnCheckedChangeListener(this::onSwitchChanged);
    recordingSwitch.setTextColor(themeProvider.getErrorColor(view.getContext()));

    toolbar.inflateMenu(LayoutIds2.dialogStyle);
    toolbar.setOnMenuItemClickListener(this::onMenuItemClicked);
  }

  /**
   * One list row: its title, the mode value it stands for, and whether it is checked.
   */
  public static class ModeItem {
    private boolean selected;
    private String title;
    private int selection;

    ModeItem(String title, int selection, boolean enabled) {
      this.title = title;
      this.selection = selection;
      this.selected = enabled;
    }

    public boolean isSelected() {
      return selected;
    }

    int getSelection() {
      return selection;
    }

    public String getTitle() {
      return title;
    }
  }

  /**
   * Row values shift with isAll, giving 0, 1, 2 globally and 1, 2, 3 per conversation; a row
   * starts checked when its value equals optionSelected, so at most one row is checked, and none
   * if no row matches.
   */
  private void populateModes(int optionSelected, boolean isAll) {
    ArrayList<ModeItem> items = new ArrayList<>();
    int optionOne = isAll ? 0 : 1;
    items.add(
        new ModeItem(
            getString(StringIds.optionOne), optionOne, optionSelected == optionOne));
    int optionTwoValue = isAll ? 1 : 2;
    items.add(
        new ModeItem(
            getString(StringIds.optionTwo), optionTwoValue, optionSelected == optionTwoValue));
    int optionThreeValue = isAll ? 2 : 3;
    items.add(
        new ModeItem(
            getString(StringIds.optionThree),
            optionThreeValue,
            optionSelected == optionThreeValue));
    // A new adapter replaces any earlier one and drops its checked state.
    ModeAdapter adapter = new ModeAdapter(getActivity(), items);
    modeList.setAdapter(adapter);
  }

  private void dismissDialog(View view) {
    dismissAllowingStateLoss();
  }

  private void onSwitchChanged(CompoundButton button, boolean isChecked) {
    modeList.setVisibility(isChecked ? View.GONE : View.VISIBLE);
  }

  /**
   * Only the close item dismisses, but every item click is reported as handled.
   */
  private boolean onMenuItemClicked(MenuItem menuItem) {
    int id = menuItem.getItemId();
    if (id == ViewIds.closeItem) {
      dismissAllowingStateLoss();
    }
    return true;
  }

  /**
   * Adapter over the ModeItem list it is given; it changes the items' selected flags directly.
   */
  public static class ModeAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ModeItem> items;

    ModeAdapter(Context mContext, ArrayList<ModeItem> mItems) {
      context = mContext;
      items = mItems;
    }

    private static class ViewHolder {
      CheckBox checkBox;
    }

    /**
     * Clicking an unchecked row copies the checkbox's new checked state into it and clears every
     * other row. Clicking the checked row changes nothing, and the redraw puts its checkbox back
     * on, so one row stays checked.
     */
    private void onItemClicked(int pos, ViewHolder cbHolder, View view) {
      if (!items.get(pos).selected) {
        items.get(pos).selected = cbHolder.checkBox.isChecked();
        for (ModeItem item : items) {
          if (item != items.get(pos)) {
            if (item.isSelected()) {
              item.selected = false;
            }
          }
        }
      }
      this.notifyDataSetChanged();
    }

    /**
     * Returns the first checked row's value, or 0 when none is checked.
     */
    int findCheckedValue() {
      for (ModeItem mi : items) {
        if (mi.isSelected()) {
          return mi.getSelection();
        }
      }
      return 0;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0.
      return 0;
    }

    @Override
    public int getViewTypeCount() {
      // Each position is its own view type (see getItemViewType), so a recycled row is only reused
      // for the same position.
      return getCount();
    }

    @Override
    public int getItemViewType(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
      View myView = view;
      final ViewHolder cbHolder;
      LayoutInflater inflater =
          (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (myView == null) {
        cbHolder = new ViewHolder();
        myView = inflater.inflate(LayoutIds.modeItem, viewGroup, false);
        cbHolder.checkBox = myView.findViewById(ViewIds.modeCheckBox);
        myView.setTag(cbHolder);
      } else {
        cbHolder = (ViewHolder) myView.getTag();
      }
      cbHolder.checkBox.setText(items.get(position).getTitle());
      cbHolder.checkBox.setChecked(items.get(position).isSelected());
      // The click listener is set again on each bind so it refers to the current position and
      // holder.
      cbHolder.checkBox.setOnClickListener(
          view1 -> onItemClicked(position, cbHolder, view1));
      return myView;
    }
  }

  private void makeLinksClickable(TextView textView) {
    // The cast requires the text view to hold a SpannedString. Each URL span is swapped for a
    // clickable span, and LinkMovementMethod makes the spans respond to taps.
    SpannedString currentText = (SpannedString) textView.getText();
    SpannableStringBuilder strBuilder = new SpannableStringBuilder(currentText);
    URLSpan[] urls = strBuilder.getSpans(0, currentText.length(), URLSpan.class);

    for (URLSpan span : urls) {
      replaceUrlSpan(strBuilder, span);
    }
    textView.setText(strBuilder);
    textView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  private void replaceUrlSpan(SpannableStringBuilder strBuilder, final URLSpan span) {
    int start = strBuilder.getSpanStart(span);
    int end = strBuilder.getSpanEnd(span);
    int flags = strBuilder.getSpanFlags(span);
    // The clickable span takes the URL span's range and flags. Its click hides loading through
    // ChatManager and dismisses the dialog instead of opening the URL, and the URL span is removed
    // so only this action remains.
    ClickableSpan clickable =
        new ClickableSpan() {
          @Override
          public void onClick(@NonNull View widgetView) {
            ChatManager.getInstance().hideLoading();
            RecordingModeDialog.this.dismissAllowingStateLoss();
          }
        };
    strBuilder.setSpan(clickable, start, end, flags);
    strBuilder.removeSpan(span);
  }

  /**
   * Keeps the id in the arguments bundle, which the fragment framework restores on recreation, so
   * onCreate can read it back.
   */
  public static RecordingModeDialog newInstance(String mId) {
    RecordingModeDialog dialog = new RecordingModeDialog();
    Bundle args = new Bundle();
    args.putString(EXTRA_CONVERSATION_ID, mId);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public void onCreate(@Nullable Bundle saveState) {
    super.onCreate(saveState);
    Bundle args = getArguments();
    if (args != null) {
      conversationId = args.getString(EXTRA_CONVERSATION_ID);
    }
  }

  @Override
  @Nullable
  public View onCreateView(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saveState)
  {
    // rootView must be set here because setupViews, run later from onViewCreated, colours it
    // again.
    rootView = inflater.inflate(LayoutIds.recordingModeDialog, container, false);
    ThemeColors2 themeProvider = ChatManager.getInstance().getAvatarCache();
    rootView.setBackgroundColor(themeProvider.getSecondaryColor(rootView.getContext()));
    return rootView;
  }

  @Override
  public void onDetach() {
    // Saves on every detach; resolveSelectedMode needs the switch and list wired by setupViews.
    int mode = resolveSelectedMode();
    if (TextUtils.isEmpty(conversationId)) {
      ChatManager.getInstance().setSettings(mode);
    } else {
      ChatManager.getInstance().setConversationSettings(conversationId, mode);
    }
    ChatManager.getInstance().showSpinner();
    super.onDetach();
  }

  @Override
  public void onResume() {
    // Stretches the dialog window to fill the screen.
    Window window = getDialog().getWindow();
    if (window != null) {
      WindowManager.LayoutParams params = window.getAttributes();
      params.width = WindowManager.LayoutParams.MATCH_PARENT;
      params.height = WindowManager.LayoutParams.MATCH_PARENT;
      window.setAttributes(params);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // Translucent status is cleared and system bar background drawing is enabled so the status
        // bar colour set next is shown.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        ThemeColors2 themeProvider = ChatManager.getInstance().getAvatarCache();
        window.setStatusBarColor(themeProvider.getDisabledColor(getContext()));
      }
    }
    super.onResume();
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedState) {
    super.onViewCreated(view, savedState);
    // Views are wired only once the view exists; onCreateView has already set rootView, which
    // setupViews uses.
    setupViews(view);
  }
}
