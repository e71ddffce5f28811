/*
 * Declares the image service of the Spark client. The getters return an Image directly, while
 * image changes and download results arrive through the ImageManagerDelegate registered with a
 * Looper. Avatar uploads report through their own UploadAvatarProgress callback.
 */
package com.cisco.uc;

import android.graphics.Bitmap;
import android.os.Looper;

/**
 * Gives the avatars of contacts and conversations and the thumbnails of attachments.
 */
public interface ImageManager {

    /**
     * Receives the changes of images.
     */
    public interface ImageManagerDelegate {

        void onAvatarChanged(String contactId);

        void onConversationAvatarChanged(String conversationId);

        void onThumbnailChanged(String conversationId, String messageId, int attachmentIndex);

        void onThumbnailDownloadFailed(String conversationId, String messageId, int attachmentIndex);

        /**
         * Takes the same conversation, message, attachment index and page parameters as
         * getMessageAttachmentPreview, together with the image and a success flag.
         */
        void onThumbnailPreviewChanged(String conversationId, String messageId, int attachmentIndex, int pageNum,
                                       Image previewImage, boolean success);
    }

    /**
     * Result of an avatar upload.
     */
    public interface UploadAvatarProgress {

        /**
         * errorCode comes together with the success flag.
         */
        void onCompleted(boolean success, int errorCode);
    }

    /**
     * checkServer is passed with the contact id.
     */
    Image getAvatar(String contactId, boolean checkServer);

    Image getConversationAvatar(String conversationId);

    Image getMessageAttachmentThumbnail(String conversationId, String messageId, int attachmentIndex);

    void getMessageAttachmentPreview(String conversationId, String messageId, int attachmentIndex, int pageNum);

    void removeConversationAvatar(String conversationId);

    void setDelegate(ImageManagerDelegate delegate, Looper looper);

    void uploadAvatar(Bitmap image, UploadAvatarProgress uploadAvatarProgress);

    void uploadConversationAvatar(String conversationId, Bitmap conversationAvatar, UploadAvatarProgress uploadAvatarProgress);
}
