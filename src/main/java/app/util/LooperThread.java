package app.util;

import android.os.HandlerThread;

/**
 * A thread with a message loop; its looper runs the callbacks handed to it.
 */
public class LooperThread extends HandlerThread {

    public LooperThread(String name) {
        super(name);
    }
}
