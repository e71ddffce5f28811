/*
 * Despite the class name, every constant here is a drawable resource id, not a color.
 * navigationIcon is the same resource as DrawableRes2.navigationIcon.
 */
package app.ui;

import com.belrito.ucaas.beta.R;

/**
 * Drawables of the chat screens.
 */
public final class ChatColors {

    public static final int bubbleOutgoingFirst = R.drawable.bubble_outgoing_first;
    public static final int bubbleOutgoing = R.drawable.bubble_outgoing;
    public static final int bubbleIncomingFirst = R.drawable.bubble_incoming_first;
    public static final int bubbleIncoming = R.drawable.bubble_incoming;
    public static final int navigationIcon = R.drawable.navigation_icon;
    public static final int gif_placeholder = R.drawable.gif_placeholder;
}
