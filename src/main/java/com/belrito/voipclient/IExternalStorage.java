package com.belrito.voipclient;

/**
 * Storage given by the application to the VoIP client, where the client keeps the data it needs across
 * restarts (e.g. its push registration).
 */
public interface IExternalStorage {

    /**
     * Stores data under the key.
     * @return true if the data has been stored
     */
    boolean storeData(String key, byte[] data);

    /**
     * @return the data stored under the key, or null if there is none
     */
    byte[] restoreData(String key);
}
