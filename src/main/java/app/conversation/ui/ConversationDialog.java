/*
 * Full-screen dialog for editing a conversation's title. newInstance puts the conversation id in
 * the arguments, and onCreate reads it back. onCreateView inflates the layout. onViewCreated then
 * styles the toolbar and input with colors from the shared ChatManager and fills in the current
 * title. The save menu action passes the edited text to ChatManager.renameConversation and
 * dismisses; the navigation button only dismisses. onResume stretches the window to match its
 * parent and colors the status bar.
 */
package app.conversation.ui;

import app.call.session.ChatManager;
import app.call.session.ConversationTracker;
import app.theme.ThemeColors2;
import app.ui.ChatColors;
import app.ui.LayoutIds;
import app.ui.LayoutIds2;
import app.ui.ViewIds;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

public class ConversationDialog extends DialogFragment {

	public static final String TAG = ConversationDialog.class.getSimpleName();
	private EditText messageInput;
	/**
	 * Read from the arguments in onCreate; stays null when no arguments were set, and is then
	 * passed unchanged to getChatBean and renameConversation.
	 */
	private String conversationId;

	private void setupViews(View view) {
		Toolbar toolbar = view.findViewById(ViewIds.toolbar);
		ChatManager chatColorManager = ChatManager.getInstance();
		ThemeColors2 avatarCache = chatColorManager.getAvatarCache();
		TextView title = view.findViewById(ViewIds.toolbarTitle);
		title.setTextColor(avatarCache.getHintColor(getContext()));
		toolbar.setBackgroundColor(avatarCache.getBackgroundColor(getContext()));
		toolbar.setNavigationIcon(ThemeColors2.tintDrawable(ChatColors.navigationIcon, avatarCache.getSecondaryColor(getContext()), getContext()));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onNavigationClicked(view);
			}
		});
		toolbar.inflateMenu(LayoutIds2.renameMenu);
		toolbar.setOnMenuItemClickListener(new androidx.appcompat.widget.Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onMenuItemClicked(chatColorManager, item);
			}
		});
		TextView label = view.findViewById(ViewIds.inputLabel);
		label.setTextColor(avatarCache.getAccentColor(getContext()));
		messageInput = view.findViewById(ViewIds.titleInput);
		chatColorManager.getAvatarCache().styleEditText(messageInput);
		// The title is filled in only when ChatManager returns a tracker for this id; otherwise
		// the input is left as the layout made it.
		ConversationTracker chatBean = chatColorManager.getChatBean(conversationId);
		if (chatBean != null) {
			messageInput.setText(chatBean.getConversation().getTitle());
		}
	}

	private void onNavigationClicked(View view1) {
		// Allows the dismiss to go through even after the host has saved its state, at the cost of
		// that change not being restored.
		dismissAllowingStateLoss();
	}

	private boolean onMenuItemClicked(final ChatManager chatColorManager, MenuItem item) {
		// Only the save item renames; any other item is still reported as handled because the
		// method returns true, so it does nothing.
		if (item.getItemId() == ViewIds.actionSave) {
			// The new title is the input text exactly as typed, including empty text; messageInput
			// is assigned in setupViews, so that must have run first.
			chatColorManager.renameConversation(conversationId, messageInput.getText().toString());
			dismissAllowingStateLoss();
		}
		return true;
	}

	public static ConversationDialog newInstance(String conversationId) {
		ConversationDialog fragment = new ConversationDialog();
		Bundle args = new Bundle();
		// This key must match the one read back in onCreate.
		args.putString("conversationId", conversationId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		if (arguments != null) {
			conversationId = arguments.getString("conversationId");
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle arguments) {
		View rootView = inflater.inflate(LayoutIds.renameDialog, container, false);
		rootView.setBackgroundColor(ChatManager.getInstance().getAvatarCache().getSecondaryColor(rootView.getContext()));
		return rootView;
	}

	@Override
	public void onResume() {
		// Sizing happens in onResume, once the dialog window exists; MATCH_PARENT in both
		// directions makes the dialog fill the screen.
		Window window = getDialog().getWindow();
		if (window != null) {
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(layoutParams);
			// setStatusBarColor needs API 21, and it only takes effect once translucent status is
			// cleared and system bar backgrounds are drawn.
			if (Build.VERSION.SDK_INT >= 21) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(ChatManager.getInstance().getAvatarCache().getBackgroundColor(getContext()));
			}
		}
		super.onResume();
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// setupViews needs conversationId, which onCreate set earlier in the lifecycle.
		setupViews(view);
	}
}
