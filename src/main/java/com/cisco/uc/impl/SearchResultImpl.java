package com.cisco.uc.impl;

import com.cisco.uc.SearchResult;

public class SearchResultImpl implements SearchResult {
	
	private native final String getSecondaryHitStringNative();
	private native final String getHitStringNative();
	private native final String getItemIdNative();
	private native final String getSecondaryIdNative();
	private native final int getHitTypeNative();

	/**
	 * Native handle used by every getter, so each value is read from the native object on each
	 * call, not cached here.
	 */
	protected long m_handle;
    
    // java.lang.Object overrides
	@Override protected void finalize() { destructor(); }
    public native void destructor(); 
    
    /**
     * Get the type of this result
     */
    public int getHitType() { return getHitTypeNative(); }
    
    /**
     * Get the main item id
     */
    public String getItemId() { return getItemIdNative(); }
    
    /**
     * Get the secondary id
     */
    public String getSecondaryId() { return getSecondaryIdNative(); }
    
    /**
     * The primary hit string
     */
    public String getHitString() { return getHitStringNative(); }
    
    /**
     * The secondary hit string
     */
    public String getSecondaryHitString() { return getSecondaryHitStringNative(); }

}
