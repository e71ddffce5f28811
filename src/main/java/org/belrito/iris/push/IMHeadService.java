package org.belrito.iris.push;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrito.ucaas.beta.R;

import app.contacts.MessageHistoryManager;
import app.log.Logger2;

import java.util.Objects;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Dispatchers;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class IMHeadService extends Service
{
    private static final String TAG = "IMHeadService";

    Handler handler = new Handler();
    WindowManager windowManager;

    Point screenSize = new Point();
    private LinearLayout txtContainer;
    private ImageView chatHeadImage;
    private TextView unreadCountView;
    int downRawX;
    int downRawY;
    int initialX;
    int initialY;
    RelativeLayout chatHeadLayout;
    ImageView removeImage;
    ImageView removeImageAlt;
    RelativeLayout removeLayout;
    LinearLayout textLayout;
    private TextView messageText;
    private int unreadCount;

    private boolean isDestroyed = false;

    // Hides the message text bubble
    Runnable hideTextRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (textLayout != null)
                textLayout.setVisibility(View.GONE);
        }
    };

    private double bounceOffset(long elapsed, long base)
    {
        double value = base;

        value = value * Math.exp((-0.055) * elapsed);
        value = value * Math.cos(0.08 * elapsed);
        return value;
    }

    private boolean isLeftSide = true;
    private String msgId = "";
    private String body = "";
    private String sender = "";
    private String threadId = "";

    private Bitmap loadAvatar(String sender, String initials)
    {
        Bitmap mAvatar = null;

        try
        {
            mAvatar = Utils.loadContactAvatar(sender);

            if (mAvatar == null)
                mAvatar = loadInitialsAvatar(sender, initials);

            return mAvatar;
        }
        catch (Exception e)
        {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
        }

        return null;
    }

    private Bitmap loadInitialsAvatar(String sender, String initials)
    {
        if (TextUtils.isEmpty(initials))
        {
            if (TextUtils.isEmpty(sender))
                return null;

            initials = Utils.getNameInitials(sender.trim(), null);
        }

        final String b64Initials = initials;
        // The avatar is delivered asynchronously to avatarCallback
        AvatarDrawableGenerator avatarDrawableGenerator = new AvatarDrawableGenerator(getApplicationContext());
        avatarDrawableGenerator.loadImageDirect(null, chatHeadImage, b64Initials, AvatarDrawableGenerator.Companion.getDefault(), avatarCallback);
        return null;
    }

    private int getUnreadCount()
    {
        int unread = 0;

        try
        {
            unread = MessageHistoryManager.getInstance().getUnreadMessageCount();
        }
        catch (Exception e)
        {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
        }

        return unread;
    }

    private void createViews()
    {
        int layoutFlagType;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            layoutFlagType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            layoutFlagType = WindowManager.LayoutParams.TYPE_PHONE;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        @SuppressLint("InflateParams")
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        WindowManager.LayoutParams removeParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, layoutFlagType, 8, PixelFormat.TRANSLUCENT);

        removeParams.gravity = Gravity.TOP | (Gravity.LEFT);
        removeLayout = (RelativeLayout) inflater.inflate(R.layout.im_head_remove, null);
        removeLayout.setVisibility(View.GONE);
        removeImage = removeImageAlt = (ImageView) removeLayout.findViewById(R.id.remove_img);
        windowManager.addView(removeLayout, removeParams);
        chatHeadLayout = (RelativeLayout) inflater.inflate(R.layout.im_head, null);
        chatHeadImage = (ImageView) chatHeadLayout.findViewById(R.id.chathead_img);
        unreadCountView = (TextView) chatHeadLayout.findViewById(R.id.unreadcount);

        if (Build.VERSION.SDK_INT >= 11)
        {
            windowManager.getDefaultDisplay().getSize(screenSize);
        }
        else
        {
            int width = windowManager.getDefaultDisplay().getWidth();
            int height = windowManager.getDefaultDisplay().getHeight();

            screenSize.set(width, height);
        }
        // Create Layout paras:
        // WRAP_CONTENT,WRAP_CONTENT,TYPE_APP,
        // FLAG_WATCH_OUTSIDE_TOUCH,PIXEL_FORMAT
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, layoutFlagType,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Position the chat head at top-left corner
        params.gravity = Gravity.TOP | (Gravity.LEFT);
        params.x = 0;// Initial Position of chat head horizontally
        params.y = 100;// Initial Position of chat head Vertically
        // Add To Window Manager
        windowManager.addView(chatHeadLayout, params);

        // On touch and drag listener
        chatHeadLayout.setOnTouchListener(new HeadTouchListener(this));
        textLayout = (LinearLayout) inflater.inflate(R.layout.im_head_txt, null);
        messageText = (TextView) textLayout.findViewById(R.id.txt1);
        messageText.setTextColor(DynamicBranding.getBrandedColor(this, R.color.PrimaryBackground));
        txtContainer = (LinearLayout) textLayout.findViewById(R.id.txt_linearlayout);
        WindowManager.LayoutParams params1 = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, layoutFlagType,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params1.gravity = Gravity.TOP | (Gravity.LEFT);// Position the LinearLayout at top-left corner
        textLayout.setVisibility(View.GONE);
        windowManager.addView(textLayout, params1);// Add To Window Manage
    }

    final int getOffsetPx()
    {
        int offset = (int) Math.ceil(25.0f * getApplicationContext().getResources().getDisplayMetrics().density);
        return offset;
    }

    final void onHeadClick()
    {
        Logger2.debug(TAG, "imHeadClick() before checking for messageID");

        if (TextUtils.isEmpty(msgId) && TextUtils.isEmpty(threadId))
        {
            Logger2.debug(TAG, "imHeadClick() message ID is null");
        }
        else
        {
            Logger2.debug(TAG, "imHeadClick() message ID is not null");
            Intent intent = new Intent(IMHeadService.this, HomeScreenActivity.class);
            intent.putExtra("msgId", msgId);
            intent.putExtra("threadId", threadId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            unreadCountView.setVisibility(View.GONE);
            cancelNotification(threadId);
        }
    }

    final void centerRemoveIcon()
    {
        try
        {
            WindowManager.LayoutParams removeParams = (WindowManager.LayoutParams) removeImage.getLayoutParams();
            int x = (screenSize.x - removeImage.getWidth()) / 2;
            int y = screenSize.y - (removeImage.getHeight() + getOffsetPx());
            removeParams.x = x;
            removeParams.y = y;
            windowManager.updateViewLayout(removeImage, removeParams);
        }
        catch (Exception e)
        {
            Logger2.errorWithCause(TAG, e.getLocalizedMessage(), e);
        }
    }

    private void animateToLeft(final int currentX)
    {
        new CountDownTimer(500, 5)
        {
            // get params
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();

            @Override
            public void onTick(long t)
            {
                if (!isDestroyed)
                {

                    try
                    {
                        long traversed = (500 - t) / 5;

                        // Interpolate x position
                        params.x = (int) (bounceOffset(traversed, currentX));

                        windowManager.updateViewLayout(chatHeadLayout, params);
                    }
                    catch (Exception e)
                    {
                        Logger2.errorWithCause(TAG, e.getMessage(), e);
                    }
                }
                else
                {
                    cancel();
                }
            }

            @Override
            public void onFinish()
            {
                if (!isDestroyed)
                {
                    try
                    {
                        // Set to left side
                        params.x = 0;

                        // Update window manager
                        windowManager.updateViewLayout(chatHeadLayout, params);
                    }
                    catch (Exception e)
                    {
                        Logger2.errorWithCause(TAG, e.getMessage(), e);
                    }

                }
            }
        }.start();
    }

    private void animateToRight(final int currentX)
    {
        new CountDownTimer(500, 5)
        {
            // get params
            WindowManager.LayoutParams params = ( WindowManager.LayoutParams ) chatHeadLayout.getLayoutParams();

            @Override
            public void onTick(long t)
            {
                if (!isDestroyed)
                {
                    long traversed = (500 - t) / 5;

                    // Interpolate x position
                    params.x = screenSize.x + (int) (bounceOffset(traversed, currentX)) - chatHeadLayout.getWidth();

                    // Update window manager
                    windowManager.updateViewLayout(chatHeadLayout, params);
                }
                else
                {
                    cancel();
                }
            }

            @Override
            public void onFinish()
            {
                if (!isDestroyed)
                {
                    // Set to right side
                    params.x = screenSize.x - chatHeadLayout.getWidth();
                    // Update window manager

                    windowManager.updateViewLayout(chatHeadLayout, params);
                }
            }
        }.start();
    }

    final void snapToEdge(int x_cord_now)
    {
        int chatHeadViewWidth = chatHeadLayout.getWidth();
        // Detect if the chat head is already collapsed - then return from this method
        if (x_cord_now == 0 || x_cord_now == (screenSize.x - chatHeadViewWidth))
            return;

        // Find the mid point of the screen
        if ((x_cord_now + (chatHeadViewWidth / 2)) <= screenSize.x / 2)
        {
            // Collapse to left
            isLeftSide = true;
            animateToLeft(x_cord_now);
        }
        // Other case its right side
        else if ((x_cord_now + (chatHeadViewWidth / 2)) > screenSize.x / 2)
        {
            isLeftSide = false;
            // Collapse to right side
            animateToRight(x_cord_now);
        }
    }

    private void cancelNotification(String threadId)
    {
        if (!TextUtils.isEmpty(threadId))
        {
            NotificationManager nMgr = ( NotificationManager ) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Objects.requireNonNull(nMgr).cancel(threadId, 5001);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        try
        {
            if (Build.VERSION.SDK_INT >= 11)
            {
                windowManager.getDefaultDisplay().getSize(screenSize);
            }
            else
            {
                int width = windowManager.getDefaultDisplay().getWidth();
                int height = windowManager.getDefaultDisplay().getHeight();

                screenSize.set(width, height);
            }

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHeadLayout.getLayoutParams();

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                if (textLayout != null)
                    textLayout.setVisibility(View.GONE);

                if ((params.y + (chatHeadLayout.getHeight() + getOffsetPx())) > screenSize.y)
                {
                    params.y = screenSize.y - (chatHeadLayout.getHeight() + getOffsetPx());
                    windowManager.updateViewLayout(chatHeadLayout, params);
                }

                if (params.x != 0 && params.x < screenSize.x)
                    snapToEdge(screenSize.x);
            }
            else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                if (textLayout != null)
                    textLayout.setVisibility(View.GONE);

                if (params.x > screenSize.x)
                    snapToEdge(screenSize.x);
            }
        }
        catch (Exception e)
        {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        this.isDestroyed = true;

        super.onDestroy();

        try
        {
            if (( chatHeadLayout != null ))
                windowManager.removeView(chatHeadLayout);
        }
        catch (Exception e)
        {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
        }

        try
        {
            if (textLayout != null)
                windowManager.removeView(textLayout);
        }
        catch (Exception e)
        {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
        }

        try
        {
            if (removeLayout != null)
                windowManager.removeView(removeLayout);
        }
        catch (Exception e)
        {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    private Continuation<Drawable> avatarCallback = new Continuation<Drawable>() {
        @NonNull
        @Override
        public CoroutineContext getContext() {
            return Dispatchers.getMain();
        }

        @Override
        public void resumeWith(@NonNull Object o) {
            Drawable drawable = ( Drawable ) o;

            Bitmap mAvatar = null;
            mAvatar = Utils.drawableToBitmapOrCreate(getApplicationContext(), drawable);

            if (mAvatar != null) {
                chatHeadImage.setImageBitmap(mAvatar);
            }
        }
    };
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            boolean show = false;

            // about the unread count
            int unreadcount = -1;
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            if (bundle != null)
            {
                if (action != null && action.equalsIgnoreCase(getString(R.string.imhead_update_unreadcount)))
                {
                    String dSender = bundle.getString("sender");

                    if (!TextUtils.isEmpty(sender))
                    {
                        bundle.putString("sender", sender);
                        show = true;
                    }
                    else if (!TextUtils.isEmpty(dSender))
                    {
                        show = true;
                    }
                }
                else
                {
                    unreadcount = bundle.getInt("unreadcount");
                    show = true;
                }

                // about the show
                if (!PreferenceUtil.getBooleanPref("IS_HEADSUP", false))
                {
                    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

                    try
                    {
                        if (chatHeadLayout != null)
                            windowManager.removeView(chatHeadLayout);

                    }
                    catch (Exception e)
                    {
                        Logger2.errorWithCause(TAG, e.getMessage(), e);
                    }

                    try
                    {
                        if (textLayout != null)
                            windowManager.removeView(textLayout);

                    }
                    catch (Exception e)
                    {
                        Logger2.errorWithCause(TAG, e.getMessage(), e);
                    }

                    try
                    {
                        if (removeLayout != null)
                            windowManager.removeView(removeLayout);

                    }
                    catch (Exception e)
                    {
                        Logger2.errorWithCause(TAG, e.getMessage(), e);
                    }

                    show = false;
                }

                if (show)
                {
                    msgId = bundle.getString("msgId", msgId);
                    body = bundle.getString("body", body);
                    sender = bundle.getString("sender", sender);
                    threadId = bundle.getString("threadId", sender);

                    String initials= null;
                    if (bundle.containsKey("display-letters"))
                    {
                        initials = bundle.getString("display-letters");
                    }
                    if (!TextUtils.isEmpty(sender))
                    {
                        final int message_unreadcount = unreadcount;
                        final String finalInitials = initials;

                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                unreadCount = getUnreadCount();

                                if (message_unreadcount > -1)
                                    unreadCount = message_unreadcount;

                                Bitmap avatar = loadAvatar(sender, finalInitials);

                                if (avatar != null && chatHeadImage != null)
                                    chatHeadImage.setImageBitmap(avatar);

                                if (unreadCountView != null && chatHeadLayout != null && chatHeadLayout.getVisibility() == View.VISIBLE)
                                {
                                    if (unreadCount > 0)
                                    {
                                        unreadCountView.setVisibility(View.VISIBLE);
                                        unreadCountView.setText(String.valueOf(unreadCount));
                                    }
                                    else
                                        unreadCountView.setVisibility(View.GONE);
                                }
                            }
                        }, 300);
                    }
                }
            }
        }

        if (startId == 1)
        {
            createViews();
            return super.onStartCommand(intent, flags, startId);
        }
        else
            return Service.START_NOT_STICKY;
    }
}
