/*
 * Moves a floating head window around the screen and handles taps and drag-to-remove on it,
 * reading and writing the layout and view fields of IMHeadService. A press records the raw touch
 * point and the head's start position, and schedules a LongPressTask for 600 ms later. A move
 * offsets the head by the raw delta; once the long press has fired, it also checks whether the
 * head is over the remove icon. A release does one of three things: it stops the service when the
 * head is in the remove area, treats a short near-stationary touch as a click, or clamps Y and
 * snaps X to an edge.
 */
package org.belrito.iris.push;

import app.log.Logger2;

import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belrito.ucaas.beta.R;

/**
 * Fields carry state across the DOWN, MOVE and UP events of one gesture, and LongPressTask also
 * writes isLongPress.
 */
class HeadTouchListener implements View.OnTouchListener
{
    private static final String TAG = "IMHeadService";

    final IMHeadService headService;

    long touchDownTime;
    long touchUpTime;
    /**
     * Only LongPressTask sets this to true, and UP sets it back to false; while it is true, MOVE
     * checks the remove area.
     */
    boolean isLongPress;
    /**
     * This is true while the head sits snapped over the remove icon; on UP it means the service
     * should stop.
     */
    boolean inRemoveArea;

    /**
     * These hold removeImageAlt's size from DOWN; the code restores it later and also uses it as
     * the not-yet-enlarged marker.
     */
    int originalWidth;
    int originalHeight;

    Handler handler;
    Runnable longPressRunnable;

    HeadTouchListener(final IMHeadService headService)
    {
        this.headService = headService;
        touchDownTime = 0;
        touchUpTime = 0;
        isLongPress = false;
        inRemoveArea = false;
        originalWidth = originalHeight = 0;
        // new Handler() binds to the looper of the thread that builds this listener, so
        // LongPressTask runs on that thread.
        handler = new Handler();
        longPressRunnable = new LongPressTask(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) headService.chatHeadLayout.getLayoutParams();

        // Current raw X,Y coordinates
        int xPrev = (int) event.getRawX();
        int yPrev = (int) event.getRawY();
        int action = event.getAction();

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                // UP removes this callback, so the long press fires only if the finger is still
                // down after 600 ms.
                handler.postDelayed(longPressRunnable, 600);
                originalWidth = headService.removeImageAlt.getLayoutParams().width;
                originalHeight = headService.removeImageAlt.getLayoutParams().height;
                // remember the initial position.
                headService.downRawX = xPrev;
                headService.downRawY = yPrev;
                headService.initialX = params.x;
                headService.initialY = params.y;

                // A new touch hides the text bubble and cancels its pending hide.
                if (headService.textLayout != null)
                {
                    headService.textLayout.setVisibility(View.GONE);
                    headService.handler.removeCallbacks(headService.hideTextRunnable);
                }

                return true;
            case MotionEvent.ACTION_UP:
                isLongPress = false;
                headService.removeLayout.setVisibility(View.GONE);
                headService.removeImageAlt.getLayoutParams().height = originalHeight;
                headService.removeImageAlt.getLayoutParams().width = originalWidth;
                handler.removeCallbacks(longPressRunnable);

                // Reaching the remove area stops this service; the break skips the clamping and
                // snapping and falls through to the final return.
                if (inRemoveArea)
                {
                    headService.stopService(new Intent(headService, IMHeadService.class));
                    inRemoveArea = false;
                    break;
                }

                int diffX = xPrev - headService.downRawX;
                int diffY = yPrev - headService.downRawY;

                Logger2.debug(TAG, "imHeadService::X_Diff is " + diffX + " \t Y_Diff" + diffY);

                // click event based on timeframe

                if ((diffX <= 1 && diffX >= -1) && (diffY <= 1 && diffY >= -1))
                {
                    touchUpTime = System.currentTimeMillis();
                    if (touchUpTime - touchDownTime < 400)
                        headService.onHeadClick();
                    else
                        Logger2.debug(TAG, "imHeadService::Diff Time is more than 400ms");
                }

                final int xUpPrev = headService.initialX + diffX;
                final int yUpPrev = headService.initialY + diffY;
                // Get Floating Widget size
                int offset = headService.getOffsetPx();
                int chatHeadHeight = 0;
                chatHeadHeight = headService.chatHeadLayout.getHeight();

                // params is the live layout object, so Y is clamped in place; for example, screen
                // 1920, head 150, offset 50 and yUpPrev 1800 give 2000 > 1920, so y = 1720.
                if (yUpPrev < 0)
                    params.y = 0;
                else if ((chatHeadHeight + offset + yUpPrev) > headService.screenSize.y)
                    params.y = headService.screenSize.y - (chatHeadHeight + offset);
                else
                    params.y = yUpPrev;

                inRemoveArea = false;
                // Only the unclamped X is passed on for edge snapping.
                headService.snapToEdge(xUpPrev);
                return true;

            case MotionEvent.ACTION_MOVE:
                diffX = xPrev - headService.downRawX;
                diffY = yPrev - headService.downRawY;

                // Calculate the X and Y coordinates of the view.
                params.x = headService.initialX + diffX;
                params.y = headService.initialY + diffY;

                if (isLongPress)
                {
                    int rX = headService.removeImage.getLeft();
                    int lX = headService.removeImage.getRight();
                    int tY = headService.removeImage.getTop();

                    // This tests the head's top-left point against removeImage's left and right
                    // edges and its top edge; it checks no lower bound.
                    if ((params.x >= rX) && (params.x <= lX) && (params.y >= tY))
                    {
                        inRemoveArea = true;
                        // The head is centred horizontally and pinned near the bottom; for
                        // example, a remove icon 120 high with offset 50 gives a margin of 100, so
                        // y = screen height - 100.
                        params.x = (headService.screenSize.x - headService.chatHeadLayout.getWidth()) / 2;

                        int bottom_margin_head = (headService.removeImage.getHeight() + headService.getOffsetPx()) - 70;
                        params.y = headService.screenSize.y - bottom_margin_head;

                        // An unchanged height means the icon has not been enlarged yet, so it
                        // grows only once per entry; removeImageAlt becomes 1.5 times
                        // removeImage's size, so 100x100 becomes 150x150.
                        if (headService.removeImageAlt.getLayoutParams().height == originalHeight)
                        {
                            int newHeight = (int) (headService.removeImage.getHeight() * 1.5f);
                            int newWidth = (int) (headService.removeImage.getWidth() * 1.5f);
                            headService.removeImageAlt.getLayoutParams().height = newHeight;
                            headService.removeImageAlt.getLayoutParams().width = newWidth;

                            // The rules and bottom margin are applied again before
                            // updateViewLayout, so the overlay lays out with the new size.
                            RelativeLayout.LayoutParams removeLayoutParams = (RelativeLayout.LayoutParams) headService.removeImage
                                    .getLayoutParams();
                            removeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            removeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            removeLayoutParams.bottomMargin = (int) headService.getResources()
                                    .getDimension(R.dimen.im_head_remove_bottom_margin);
                            headService.removeLayout.updateViewLayout(headService.removeImage, removeLayoutParams);
                        }

                        headService.windowManager.updateViewLayout(headService.chatHeadLayout, params);
                        return true;
                    }
                    else
                    {
                        // Outside the area the icon is shrunk back and laid out again, and this
                        // repeats on every such MOVE event.
                        inRemoveArea = false;
                        headService.removeImageAlt.getLayoutParams().height = originalHeight;
                        headService.removeImageAlt.getLayoutParams().width = originalWidth;

                        RelativeLayout.LayoutParams removeLayoutParams = (RelativeLayout.LayoutParams) headService.removeImage
                                .getLayoutParams();
                        removeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        removeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        removeLayoutParams.bottomMargin = (int) headService.getResources()
                                .getDimension(R.dimen.im_head_remove_bottom_margin);
                        headService.removeLayout.updateViewLayout(headService.removeImage, removeLayoutParams);
                    }
                }
                headService.windowManager.updateViewLayout(headService.chatHeadLayout, params);

                return true;
        }
        return true;
    }
}
