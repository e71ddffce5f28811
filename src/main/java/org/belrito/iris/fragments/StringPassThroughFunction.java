/*
 * An RxJava Function that casts each value to String, runs PresenceInputHelper.processInput on it,
 * and returns it unchanged.
 */
package org.belrito.iris.fragments;

import io.reactivex.functions.Function;

public final class StringPassThroughFunction implements Function {
    public static final StringPassThroughFunction INSTANCE = new StringPassThroughFunction();

    private StringPassThroughFunction() {}

    @Override
    public final Object apply(Object value) throws Exception {
        String text = (String)value;
        PresenceInputHelper.processInput(text);
        return text;
    }
}
