/*
 * Empty interface with no members.
 */
package com.belrito.android.common.giphy;

public interface GiphyApi {
}
