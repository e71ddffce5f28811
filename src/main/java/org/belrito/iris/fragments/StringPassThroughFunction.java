package org.belrito.iris.fragments;

import c.a.y.g_2;

public final class StringPassThroughFunction implements g_2 {
    public static final StringPassThroughFunction INSTANCE = new StringPassThroughFunction();

    private StringPassThroughFunction() {}

    @Override
    public final Object apply(Object value) throws Exception {
        String text = (String)value;
        PresenceInputHelper.processInput(text);
        return text;
    }
}
