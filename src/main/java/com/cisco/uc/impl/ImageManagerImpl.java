package com.cisco.uc.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.Image;
import com.cisco.uc.ImageHelper;
import com.cisco.uc.ImageManager;

import java.io.ByteArrayOutputStream;

/**
 * This class exposes image data to clients.
 */
class ImageManagerImpl implements ImageManager {

    private long m_handle;
    private ImageManagerDelegateImpl imageManagerDelegate;
    private ContactManagerImpl contactManager;
    private ConversationManagerImpl conversationManager;
    /**
     * The heap limit is kept in kilobytes, so the cache size and sizeOf below must also count in
     * kilobytes.
     */
    private final int m_maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * This is in kilobytes and the cap is 51200 KB, which is 50 MB. With a 256 MB heap, 262144 / 8
     * = 32768 KB and the cap does not apply. With a 512 MB heap, 65536 is limited to 51200.
     */
    private final int m_cacheSize = Math.min(m_maxMemory / 8, 50 * 1024); // 1/8th of the available memory, capped at 50MB
    private final LruCache<String, Image> m_cache = new LruCache<String, Image>(m_cacheSize) {
        // The size has to be in the same units as m_cacheSize. Otherwise eviction would trigger
        // far too early or far too late.
        @Override
        protected int sizeOf(String key, Image value) {
            // An Image with no bitmap counts as 0, so such entries never push other entries out.
            int imageSize = 0;

            Bitmap image = value.getImage();
            if (image != null) {
                // Integer division truncates. A 100x100 ARGB_8888 bitmap is 40000 bytes and counts
                // as 39 KB, and anything under 1024 bytes counts as 0.
                imageSize = image.getByteCount() / 1024;
            }

            return imageSize;
        }
    };

    /**
     * Get the avatar for a given contact.
     *
     * @param contactId   The abstracted contact ID to get the avatar of
     * @param checkServer Get the avatar directly from the server
     * @return The avatar image
     */
    @Override
    public Image getAvatar(String contactId, boolean checkServer) {
        Image avatar = null;

        // Null IDs return before touching the cache, because LruCache rejects null keys.
        if (contactId == null) {
            return avatar;
        }

        // The lookup, the native fetch and the put all run under one lock. This keeps a change
        // callback from removing the entry between the fetch and the put. It also means other
        // cache users wait while the native call runs.
        synchronized (m_cache) {
            // checkServer skips only the cached read. The fresh result still replaces the cache
            // entry.
            if (!checkServer) {
                avatar = m_cache.get(contactId);
            }

            if (avatar == null) {
                avatar = getAvatarNative(contactId, checkServer);
                // Null results are never cached, so every later call asks native code again.
                if (avatar != null) {
                    m_cache.put(contactId, avatar);
                }
            }
        }
        return avatar;
    }

    /**
     * Get the avatar for a given conversation.
     *
     * @param conversationId The abstracted conversation ID to get the avatar of.
     * @return The avatar image
     */
    @Override
    public Image getConversationAvatar(String conversationId) {
        Image avatar = null;

        if (conversationId == null) {
            return avatar;
        }

        synchronized (m_cache) {
            avatar = m_cache.get(conversationId);

            if (avatar == null) {
                avatar = getConversationAvatarNative(conversationId);
                if (avatar != null) {
                    m_cache.put(conversationId, avatar);
                }
            }
        }
        return avatar;
    }

    /**
     * Get the thumbnail image of an attachment.
     *
     * @param conversationId  The ID of the conversation that the attachment is
     *                        in
     * @param messageId       The unique ID of message that the attachment is
     *                        in
     * @param attachmentIndex The index that the attachment is located at in the
     *                        list of message attachments
     * @return The thumbnail image for a given message
     */
    @Override
    public Image getMessageAttachmentThumbnail(String conversationId, String messageId, int attachmentIndex) {

        // The key is never null because String.format writes null IDs as "null". The null check
        // used by the avatar methods is therefore not needed here.
        String sThumbId = formatThumbnailId(conversationId, messageId, attachmentIndex);
        Image thumbnail;
        synchronized (m_cache) {
            thumbnail = m_cache.get(sThumbId);

            if (thumbnail == null) {
                thumbnail = getMessageAttachmentThumbnailNative(conversationId, messageId, attachmentIndex);
                if (thumbnail != null) {
                    m_cache.put(sThumbId, thumbnail);
                }
            }
        }

        return thumbnail;
    }

    /**
     * Request the preview image of an attachment. The delegate is called back
     * with the preview image.
     *
     * @param conversationId  The conversation the attachment is in.
     * @param messageId       The ID of the message the attachment is in.
     * @param attachmentIndex The index of the attachment within the list of
     *                        message attachments.
     * @param pageNum         The page that the preview corresponds to.
     */
    @Override
    public native void getMessageAttachmentPreview(String conversationId, String messageId, int attachmentIndex, int pageNum);

    /**
     * Remove an avatar for a given conversation.
     *
     * @param conversationId The abstracted conversation ID to remove the avatar of.
     */
    @Override
    public native void removeConversationAvatar(String conversationId);

    /**
     * Assign a delegate to the async callbacks.
     *
     * @param delegate The object which will implement the ImageManagerDelegate
     *                 interface
     * @param looper   Delegate callback handler (if null - send in callback
     *                 thread).
     */
    @Override
    public void setDelegate(ImageManager.ImageManagerDelegate delegate, Looper looper) {
        // The delegate gets this same cache instance, so its invalidations lock the same monitor
        // as the lookups. Each call replaces the previous delegate.
        imageManagerDelegate = new ImageManagerDelegateImpl(delegate, contactManager, conversationManager, m_cache);

        // The handler is set before the delegate is passed to native code, so the first callback
        // already sees it. Without a looper, callbacks run on whichever thread native code calls
        // from.
        imageManagerDelegate.delegateHandler = (looper == null) ? null : new Handler(looper);

        setDelegateNative(imageManagerDelegate);
    }

    /**
     * Upload an avatar for the current user.
     *
     * @param image                The image to upload
     * @param uploadAvatarProgress The delegate for callbacks
     */
    @Override
    public void uploadAvatar(Bitmap image, UploadAvatarProgress uploadAvatarProgress) {
        // The bitmap is encoded into a byte array here, and only those bytes are passed to native
        // code.
        ByteArrayOutputStream stream = ImageHelper.getBitmapByteStream(image, 600);
        uploadAvatarNative(stream.toByteArray(), uploadAvatarProgress);
    }

    /**
     * Upload an avatar for a given conversation.
     *
     * @param conversationId       The abstracted conversation ID to upload avatar for
     * @param conversationAvatar   The new conversation avatar image
     * @param uploadAvatarProgress The upload avatar progress callbacks
     */
    @Override
    public void uploadConversationAvatar(String conversationId, Bitmap conversationAvatar, UploadAvatarProgress uploadAvatarProgress) {
        ByteArrayOutputStream stream = ImageHelper.getBitmapByteStream(conversationAvatar, 600);
        uploadConversationAvatarNative(conversationId, stream.toByteArray(), uploadAvatarProgress);
    }

    private native Image getAvatarNative(String contactId, boolean checkServer);

    private native Image getConversationAvatarNative(String conversationId);

    private native Image getMessageAttachmentThumbnailNative(String conversationId, String messageId, int attachmentIndex);

    private native void setDelegateNative(ImageManagerDelegateImpl delegate);

    private native void uploadAvatarNative(byte[] avatarSource, UploadAvatarProgress uploadAvatarProgress);

    private native void uploadConversationAvatarNative(String conversationId, byte[] conversationAvatar, UploadAvatarProgress uploadAvatarProgress);

    /**
     * Thumbnails share the cache with avatars, which are keyed by their raw ID. Lookup and
     * invalidation must build this key the same way, for example "c1-m7-2".
     */
    private static String formatThumbnailId(String conversationId, String messageId, int attachmentIndex) {
        return String.format("%s-%s-%d", conversationId, messageId, attachmentIndex);
    }

    /**
     * This class handles queueing callbacks from native code.
     */
    private static class ImageManagerDelegateImpl {

        // The implemented delegate that is called from the encapsulating
        // ImageManager object.
        private final ImageManager.ImageManagerDelegate delegate;
        private final ContactManagerImpl contactManager;
        private final ConversationManagerImpl conversationManager;
        private final LruCache<String, Image> m_cache;
        Handler delegateHandler = null;

        ImageManagerDelegateImpl(ImageManagerDelegate delegate, ContactManagerImpl contactManager, ConversationManagerImpl conversationManager, LruCache<String, Image> cache) {
            this.delegate = delegate;
            this.contactManager = contactManager;
            this.conversationManager = conversationManager;
            m_cache = cache;
        }

        /**
         * Fired when an avatar for a given contact has changed. Gets passed the
         * abstracted contact ID for a contact whose avatar has changed.
         *
         * @param contactId The abstracted contact ID of the contact whose
         *                  avatar has changed
         */
        void onAvatarChanged(final String contactId) {
            Runnable changeAvatar = new Runnable() {
                @Override
                public void run() {
                    // The contact lookup runs outside the cache lock. Its result only decides
                    // whether the client is told.
                    Contact contact = contactManager.getContactById(contactId);
                    synchronized (m_cache) {
                        // The entry is removed even for an unknown contact, so an old avatar is
                        // never served again.
                        m_cache.remove(contactId);
                    }
                    if (contact != null) {
                        delegate.onAvatarChanged(contactId);
                    }
                }
            };
            // A posted Runnable runs later on the looper thread. The direct path finishes before
            // this method returns.
            if (delegateHandler != null) {
                delegateHandler.post(changeAvatar);
            } else {
                changeAvatar.run();
            }
        }

        /**
         * Fired when an avatar for a given conversation has changed. Gets
         * passed the abstracted conversation ID for a conversation whose avatar
         * has changed.
         *
         * @param conversationId The abstracted conversation ID of the
         *                       conversation which has a new avatar
         */
        void onConversationAvatarChanged(final String conversationId) {
            Runnable changeConversationAvatar = new Runnable() {
                @Override
                public void run() {
                    Conversation conv = conversationManager.getConversationByID(conversationId);
                    synchronized (m_cache) {
                        m_cache.remove(conversationId);
                    }
                    if (conv != null) {
                        // As with contacts, the client is told only when the conversation is still
                        // known.
                        delegate.onConversationAvatarChanged(conversationId);
                    }
                }

            };
            if (delegateHandler != null) {
                delegateHandler.post(changeConversationAvatar);
            } else {
                changeConversationAvatar.run();
            }
        }

        /**
         * Fired when a thumbnail for an attachment in a message has changed.
         * Gets passed the conversation ID of the conversation that the message
         * is in, the message ID of the message with the attachment and the
         * index of the attachment within the list.
         *
         * @param conversationId  The ID of the conversation that the message is
         *                        in
         * @param messageId       The ID of the message that the attachment is in
         * @param attachmentIndex The index of the attachment within the list
         */
        void onThumbnailChanged(final String conversationId, final String messageId, final int attachmentIndex) {
            Runnable changeThumbnail = new Runnable() {
                @Override
                public void run() {
                    synchronized (m_cache) {
                        // The key must match getMessageAttachmentThumbnail, or the stale thumbnail
                        // would stay cached.
                        String sThumbId = formatThumbnailId(conversationId, messageId, attachmentIndex);
                        m_cache.remove(sThumbId);
                    }
                    // Unlike the avatar callbacks, this one notifies the client without checking
                    // that the conversation or message exists.
                    delegate.onThumbnailChanged(conversationId, messageId, attachmentIndex);
                }
            };
            if (delegateHandler != null) {
                delegateHandler.post(changeThumbnail);
            } else {
                changeThumbnail.run();
            }
        }

        /**
         * Fired when a thumbnail for an attachment in a message fails to download.
         * Gets passed the conversation ID of the conversation that the message is in,
         * the message ID of the message with the attachment and the index of the
         * attachment within the list.
         *
         * @param conversationId  The ID of the conversation that the message is
         *                        in
         * @param messageId       The ID of the message that the attachment is in
         * @param attachmentIndex The index of the attachment within the list
         */
        void onThumbnailDownloadFailed(final String conversationId, final String messageId, final int attachmentIndex) {
            Runnable changeThumbnail = new Runnable() {
                @Override
                public void run() {
                    // Nothing is removed from the cache here, because a failed fetch never stores
                    // an entry.
                    delegate.onThumbnailDownloadFailed(conversationId, messageId, attachmentIndex);
                }
            };
            if (delegateHandler != null) {
                delegateHandler.post(changeThumbnail);
            } else {
                changeThumbnail.run();
            }
        }

        /**
         * Fired when a thumbnail preview for an attachment in a message has
         * changed. Gets passed the conversation ID of the conversation that the
         * message is in, the message ID of the message with the attachment, the
         * index of the attachment within the list, the page and the preview
         * image.
         *
         * @param conversationId  The conversation that the previewed attachment
         *                        is in.
         * @param messageId       The ID of the message the attachment is in.
         * @param attachmentIndex The index of the attachment within the list of
         *                        message attachments.
         * @param pageNum         The page that the preview corresponds to.
         * @param previewImage    The preview image.
         * @param success         Whether the preview was obtained.
         */
        void onThumbnailPreviewChanged(final String conversationId, final String messageId, final int attachmentIndex, final int pageNum, final Image previewImage, final boolean success) {
            Runnable changeThumbnail = new Runnable() {
                @Override
                public void run() {
                    // The preview image goes straight to the client and is never put in the cache.
                    delegate.onThumbnailPreviewChanged(conversationId, messageId, attachmentIndex, pageNum, previewImage, success);
                }
            };
            if (delegateHandler != null) {
                delegateHandler.post(changeThumbnail);
            } else {
                changeThumbnail.run();
            }
        }
    }

}
