package com.cisco.uc;

/**
 * Looks up the contacts known to the Spark client.
 */
public interface ContactManager {

    Contact getContactById(String guid);

    Contact getSelfContact();
}
