package com.cisco.uc.impl;

import com.cisco.uc.Attachment;
import com.cisco.uc.Contact;
import com.cisco.uc.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents a text message
 */
public class MessageImpl implements Message {


    protected long m_handle;

    /**
     * Native cleanup is tied to garbage collection. When it runs depends on the collector and on
     * the finalizer thread.
     */
    @Override
    protected void finalize() {
        destructor();
    }

    public native void destructor();

    /**
     * Get attachments
     *
     * @return A list of attachments, or null
     */
    @Override
    public List<Attachment> getAttachments() {
        // A null array from native code gives null here, not an empty list. An empty array gives
        // an empty list.
        List<Attachment> attachments = null;
        Attachment[] arrayofattachments = getAttachmentsNative();

        if (arrayofattachments != null) {
            int attr_length = arrayofattachments.length;
            // Copying into a new ArrayList gives the caller a list it can change without affecting
            // the native array.
            attachments = new ArrayList<Attachment>(attr_length);
            for (int i = 0; i < attr_length; ++i) {
                // Since i always equals the current size, this insert is a plain append.
                attachments.add(i, arrayofattachments[i]);
            }
        }
        return attachments;
    }

    /**
     * Get message sender Contact
     *
     * @return message sender
     */
    @Override
    public Contact getContact() {
        // Each getter asks native code again on every call, so values reflect the current native
        // state and nothing is cached in Java.
        return getContactNative();
    }

    /**
     * Get abstracted conversation ID
     *
     * @return conversation ID
     */
    @Override
    public String getConversationId() {
        return getConversationIdNative();
    }


    /**
     * Message decryption error state
     *
     * @return                decryption error?
     */
    @Override
    public boolean getEncrypted() {
        return getEncryptedNative();
    }

    /**
     * Get extra contact
     *
     * @return extra contact
     */
    @Override
    public Contact getExtraContact() {
        return getExtraContactNative();
    }

    /**
     * Get event display name
     *
     * @return some display name
     */
    @Override
    public String getExtraEventDisplayName() {
        return getExtraEventDisplayNameNative();
    }

    /**
     * Returns whether sending failed or not.
     *
     * @return failed state
     */
    @Override
    public boolean getFailed() {
        return getFailedNative();
    }

    /**
     * Get flag state
     *
     * @return flag state
     */
    @Override
    public boolean getFlagged() {
        return getFlaggedNative();
    }

    /**
     * Get unique message ID
     *
     * @return message ID
     */
    @Override
    public String getMessageId() {
        return getMessageIdNative();
    }

    /**
     * Get message text.
     *
     * @return message text
     */
    @Override
    public String getMessageText() {
        return getMessageTextNative();
    }

    /**
     * Get provisional state
     *
     * @return provisional state
     */
    @Override
    public boolean getProvisional() {
        return getProvisionalNative();
    }

    /**
     * Get datetime message was sent
     *
     * @return datetime
     */
    @Override
    public Date getSentTime() {
        // The native value is read as milliseconds since the epoch. A new Date is built on each
        // call, so a caller that changes it does not affect this message.
        return new Date(getSentTimeNative());
    }

    /**
     * the type of the message
     *
     * @return type of the message
     */
    @Override
    public int getType() {
        return getTypeNative();
    }

    private final native Attachment[] getAttachmentsNative();

    private final native Contact getContactNative();

    private final native String getConversationIdNative();

    private final native boolean getEncryptedNative();

    private final native Contact getExtraContactNative();

    private final native String getExtraEventDisplayNameNative();

    private final native boolean getFailedNative();

    private final native boolean getFlaggedNative();

    private final native String getMessageIdNative();

    private final native String getMessageTextNative();

    private final native boolean getProvisionalNative();

    private final native long getSentTimeNative();

    private final native int getTypeNative();

}
