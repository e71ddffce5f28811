/*
 * Immutable set of four voice mail counts. Its constructor is package-private, so only classes in
 * this package can create one; other code reads the public final fields directly.
 */
package com.belrito.voipclient;

/**
 * Voice mail message counts of a message waiting indication.
 */
public class MWIMessagesInfo {

    public final int newMessages;
    public final int oldMessages;
    public final int newUrgentMessages;
    public final int oldUrgentMessages;

    /**
     * Stores the counts without checking them, so negative values are kept as given.
     */
    MWIMessagesInfo(int newMessages, int oldMessages, int newUrgentMessages, int oldUrgentMessages) {
        this.newMessages = newMessages;
        this.oldMessages = oldMessages;
        this.newUrgentMessages = newUrgentMessages;
        this.oldUrgentMessages = oldUrgentMessages;
    }
}
