/*
 * Lets an adapter report whether the row at a position may be selected.
 */
package org.belrito.iris.adapters;

import android.view.View;

public interface SelectableItemFilter {

    boolean isSelectable(View v, int position);
}
