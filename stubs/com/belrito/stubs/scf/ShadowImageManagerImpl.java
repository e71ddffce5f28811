package com.belrito.stubs.scf;

import com.cisco.uc.Image;
import com.cisco.uc.ImageManager;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the natives of ImageManagerImpl (Spark client library): the avatars of the people
 * of the Webex cloud stand-in and the thumbnails of image attachments. An uploaded avatar replaces the user's own.
 */
@Implements(className = "com.cisco.uc.impl.ImageManagerImpl")
public class ShadowImageManagerImpl {

    private static final int UNAUTHORIZED = 401;

    WebexSession session;

    @Implementation
    protected void setDelegateNative(
            @ClassName("com.cisco.uc.impl.ImageManagerImpl$ImageManagerDelegateImpl") Object delegate) {
        session.imageDelegate = delegate;
    }

    private static Image image(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            Object image = ReflectionHelpers.callConstructor(Class.forName("com.cisco.uc.impl.ImageImpl"));
            ShadowImageImpl shadow = Shadow.extract(image);
            shadow.bytes = bytes.clone();
            return (Image) image;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected Image getAvatarNative(String contactId, boolean checkServer) {
        synchronized (session.cloud) {
            WebexCloud.Person person = session.cloud.people.get(contactId);
            return person != null ? image(person.avatar) : null;
        }
    }

    @Implementation
    protected Image getMessageAttachmentThumbnailNative(String conversationId, String messageId, int attachmentIndex) {
        synchronized (session.cloud) {
            WebexCloud.Conversation conversation = session.ownConversation(conversationId);
            WebexCloud.Message message = conversation != null ? conversation.message(messageId) : null;
            if (message == null || attachmentIndex < 0 || attachmentIndex >= message.attachments.size()) {
                return null;
            }
            return image(message.attachments.get(attachmentIndex).thumbnail);
        }
    }

    @Implementation
    protected void uploadAvatarNative(byte[] avatarSource, ImageManager.UploadAvatarProgress uploadAvatarProgress) {
        session.post(() -> {
            WebexCloud.Person me = session.self;
            if (me == null) {
                uploadAvatarProgress.onCompleted(false, UNAUTHORIZED);
                return;
            }
            synchronized (session.cloud) {
                me.avatar = avatarSource.clone();
            }
            uploadAvatarProgress.onCompleted(true, 0);
            WebexSession.call(session.imageDelegate, "onAvatarChanged", String.class, me.id);
        });
    }
}
