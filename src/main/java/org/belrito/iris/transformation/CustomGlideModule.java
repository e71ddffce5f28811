/*
 * Registers with Glide as an AppGlideModule and overrides none of its defaults.
 */
package org.belrito.iris.transformation;

import com.bumptech.glide.module.AppGlideModule;

public class CustomGlideModule extends AppGlideModule {
}
