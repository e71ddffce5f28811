package com.cisco.uc;

/**
 * A file attached to a message; its type is one of {@link MessagesManager.AttachmentType}.
 */
public interface Attachment {

    String getAttachmentId();

    String getDisplayName();

    long getFileSize();

    String getFileUrl();

    int getPreviewPages();

    int getType();
}
