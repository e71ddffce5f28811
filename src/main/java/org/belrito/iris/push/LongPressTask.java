/*
 * Runs when a press has lasted 600 ms: it marks the gesture as a long press, shows the remove
 * overlay and centres its icon.
 */
package org.belrito.iris.push;

import android.view.View;

class LongPressTask implements Runnable
{
    final HeadTouchListener listener;

    LongPressTask(final HeadTouchListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        listener.isLongPress = true;
        listener.headService.removeLayout.setVisibility(View.VISIBLE);
        listener.headService.centerRemoveIcon();
    }
}
