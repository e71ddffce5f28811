/*
 * Empty class with no fields or methods.
 */
package com.belrito.android.common.giphy;

public class GiphyHelper {
}
