/*
 * Layout resource ids of the chat screens, for LayoutInflater.inflate or setContentView. Each
 * R.layout field is named after its layout file, so renaming a file changes the R field and breaks
 * the build here until this constant is updated.
 */
package app.ui;

import com.belrito.ucaas.beta.R;

/**
 * Layouts of the chat screens.
 */
public final class LayoutIds {

    public static final int chatMenuSheet = R.layout.chat_menu_sheet;
    public static final int chatAttachment = R.layout.chat_attachment;
    public static final int chatImageAttachment = R.layout.chat_image_attachment;
    public static final int chatMessageIncoming = R.layout.chat_message_incoming;
    public static final int chatMessageOutgoing = R.layout.chat_message_outgoing;
    public static final int chatSystemMessage = R.layout.chat_system_message;
    public static final int chatMenuItem = R.layout.chat_menu_item;
    public static final int gifSearch = R.layout.gif_search;
    public static final int fragmentConversation = R.layout.fragment_conversation;
    public static final int renameDialog = R.layout.rename_dialog;
    public static final int modeItem = R.layout.mode_item;
    public static final int recordingModeDialog = R.layout.recording_mode_dialog;
}
