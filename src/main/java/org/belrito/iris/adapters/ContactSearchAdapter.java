/*
 * Extends the base contact adapter and declares it Filterable; getFilter returns null.
 */
package org.belrito.iris.adapters;

import android.widget.Filter;
import android.widget.Filterable;

import org.belrito.iris.customviews.BaseContactAdapter;

public class ContactSearchAdapter extends BaseContactAdapter implements Filterable {
    @Override
    public Filter getFilter() {
        return null;
    }
}
