package app.xsi.contact;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * The key identifying a contact.
 */
public class ContactKey implements Serializable {

    /**
     * Starts empty, so a fresh key equals any other key whose value is null or empty.
     */
    private String key = "";

    private int priority = -1;

    private String source = "";

    /**
     * Checks whether the given two contact data param values equal to each other. If both are null or empty strings,
     * they should also equal.
     * 
     * @param firstValue
     *            The first value.
     * @param secondValue
     *            The second value.
     * @return {@code true} if equal.
     */
    private boolean valuesEqual(String firstValue, String secondValue) {
        // Null and "" count as equal. Otherwise the values must match exactly.
        if ((TextUtils.isEmpty(firstValue) && TextUtils.isEmpty(secondValue))
                || (!TextUtils.isEmpty(firstValue) && firstValue.equals(secondValue))) {
            return true;
        }
        return false;
    }

    public String getKey() {
        return key;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        if (!(object instanceof ContactKey)) {
            return false;
        }

        ContactKey contactKey = (ContactKey) object;
        // Only the key decides equality; priority and source are ignored.
        return valuesEqual(this.key, contactKey.key);
    }

    /**
     * Return the integer hash value of the object.
     * 
     * @return hashValue int for object.
     */
    @Override
    public int hashCode() {
        // Hashes the key alone, as equals does. The key must be non-null here.
        return 2409 + this.key.hashCode();
    }
}
