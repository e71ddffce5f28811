package com.belrito.call911;

/**
 * Receives the events of an emergency location verification ({@link Call911}).
 */
public interface ICall911EventsListener {

    /**
     * The location service asks the user to enter or confirm the location at the given URL.
     */
    void onRedirectUrl(String redirectUrl);

    /**
     * The verification is waiting for the status of the location (e.g. while the user enters it).
     */
    void onWaitingForStatus();

    /**
     * The location has been verified.
     */
    void onVerificationSuccessful();

    /**
     * The verification failed
     * @param error the error code
     */
    void onVerificationFailed(int error);
}
