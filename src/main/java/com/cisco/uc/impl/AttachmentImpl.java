/*
 * Exposes an attachment's id, display name, size, file URL, preview page count and type. Each
 * getter forwards to its native counterpart with no caching or conversion, so every call reads
 * from native code again. When the garbage collector finalizes the object, finalize calls the
 * native destructor.
 */
package com.cisco.uc.impl;

import com.cisco.uc.Attachment;

public class AttachmentImpl implements Attachment {

	protected long m_handle;

	protected void finalize() {
		destructor();
    }
	
	public native void destructor();
	
	private final native String getAttachmentIdNative();
	
	private final native String getDisplayNameNative();
	
	private final native long getFileSizeNative();
	
	private final native String getFileUrlNative();
	
	private final native int getPreviewPagesNative();
	
	private final native int getTypeNative();

	@Override
	public String getAttachmentId() {
		return getAttachmentIdNative();
	}

	@Override
	public String getDisplayName() {
		return getDisplayNameNative();
	}

	@Override
	public long getFileSize() {
		return getFileSizeNative();
	}

	@Override
	public String getFileUrl() {
		return getFileUrlNative();
	}

	@Override
	public int getPreviewPages() {
		return getPreviewPagesNative();
	}

	@Override
	public int getType() {
		return getTypeNative();
	}

}
