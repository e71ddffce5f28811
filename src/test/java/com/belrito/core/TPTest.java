/*
 * Checks that TP reports itself initialised only between init, called with a null argument and
 * returning true, and the following uninit, starting from an uninitialised state.
 */
package com.belrito.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TPTest {

    @Test
    public void startedTransportIsInitialisedUntilUninit() {
        assertFalse(TP.isInitialised());
        assertTrue(TP.init(null));
        assertTrue(TP.isInitialised());
        TP.uninit();
        assertFalse(TP.isInitialised());
    }
}
