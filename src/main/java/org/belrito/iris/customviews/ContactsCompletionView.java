/*
 * Keeps a list of the Contact2 objects picked from the drop-down alongside the comma-separated
 * text. A pick adds the contact once and inserts its display text. After each edit, any contact
 * whose display text no longer occurs in the field is dropped. getObjects returns this backing
 * list itself, so callers see later changes.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import app.xsi.contact.Contact2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Recipient field: contacts picked from the search drop-down become comma separated entries;
 * {@link #getObjects()} gives the contacts currently in the field so that the search results
 * can leave them out.
 */
public class ContactsCompletionView extends MultiAutoCompleteTextView {

    private final List<Contact2> objects = new ArrayList<>();

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new CommaTokenizer());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                dropRemovedObjects(s.toString());
            }
        });
    }

    public List<Contact2> getObjects() {
        return objects;
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        if (selectedItem instanceof Contact2) {
            Contact2 contact = (Contact2) selectedItem;
            // contains relies on Contact2's equals, so picking the same contact again adds no
            // second entry.
            if (!objects.contains(contact)) {
                objects.add(contact);
            }
            return displayText(contact);
        }
        return super.convertSelectionToString(selectedItem);
    }

    private void dropRemovedObjects(String text) {
        Iterator<Contact2> iterator = objects.iterator();
        while (iterator.hasNext()) {
            // Matching is by substring, so a contact stays while its text appears anywhere in the
            // field; for example, "Ann" remains as long as "Anne" is present.
            if (!text.contains(displayText(iterator.next()))) {
                iterator.remove();
            }
        }
    }

    /**
     * Falls back from name to number to impId. The same rule decides both the inserted text and
     * the later match.
     */
    private String displayText(Contact2 contact) {
        if (!TextUtils.isEmpty(contact.getName())) {
            return contact.getName();
        }
        return TextUtils.isEmpty(contact.getNumber()) ? String.valueOf(contact.getImpId()) : contact.getNumber();
    }
}
