/*
 * Draws a circular avatar. When a source drawable is given, it is rasterized into a square bitmap
 * and painted through a BitmapShader as a circle; otherwise the drawable is a filled circle of the
 * given color with centered white text. When a presence is set, a badge a third of the side wide
 * goes in the bottom-right corner. Instances come from the nested Builder, which fixes the source
 * and size; build or withText then finishes it.
 */
package org.belrito.iris.customviews;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.contacts.PresenceManager2;

import com.belrito.android.umslibrary.model.PresenceBean;

/**
 * A round contact avatar: the contact's picture (or another drawable) cut to a circle, or the
 * contact's initials on a colored circle, with the presence mark of the given size type in the
 * bottom corner. Made through {@link #fromDrawable(Drawable)} or {@link #fromSize(int)}.
 */
public class AvatarDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable source;
    private final int size;
    private final String text;
    private final int color;
    private final PresenceBean presence;
    private final int type;
    /**
     * Cache of the source rasterized at the last drawn side, rebuilt when the side changes so
     * repeated draws at one size reuse it.
     */
    private Bitmap sourceBitmap;

    private AvatarDrawable(Builder builder, String text, int color) {
        this.source = builder.source;
        this.size = builder.size;
        this.presence = builder.presence;
        this.type = builder.type;
        this.text = text;
        this.color = color;
        // The text is white and centered horizontally on the x passed to drawText.
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder fromDrawable(Drawable drawable) {
        // Size is the larger intrinsic dimension. Drawables without an intrinsic size report -1,
        // and then a bitmap drawable falls back to its bitmap width, while other drawables keep a
        // size of zero or less.
        int size = Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        if (size <= 0 && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            size = ((BitmapDrawable) drawable).getBitmap().getWidth();
        }
        return new Builder(drawable, size);
    }

    /**
     * Without a source, draw always takes the color-and-text branch, so the color and text come
     * from withText.
     */
    public static Builder fromSize(int size) {
        return new Builder(null, size);
    }

    /**
     * Renders the avatar into a bitmap of its own size.
     */
    public Bitmap getBitmap() {
        // Clamped to at least 1 because createBitmap rejects zero or negative sizes, such as the
        // -1 that fromDrawable can produce.
        int side = Math.max(size, 1);
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The current bounds are saved and restored, so rendering into a bitmap does not move the
        // drawable in its host.
        Rect previous = copyBounds();
        setBounds(0, 0, side, side);
        draw(canvas);
        setBounds(previous);
        return bitmap;
    }

    /**
     * Returns a square bitmap of the source with the given side. Bitmap drawables are scaled with
     * filtering; others are drawn into a new bitmap after their bounds are set to the square. Only
     * the width is checked, since the cached bitmap is always square.
     */
    private Bitmap getSourceBitmap(int side) {
        if (sourceBitmap == null || sourceBitmap.getWidth() != side) {
            if (source instanceof BitmapDrawable && ((BitmapDrawable) source).getBitmap() != null) {
                sourceBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) source).getBitmap(), side, side, true);
            } else {
                sourceBitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(sourceBitmap);
                // This sets the bounds on the source drawable itself.
                source.setBounds(0, 0, side, side);
                source.draw(canvas);
            }
        }
        return sourceBitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Uses the smaller bound dimension, anchored at the top-left corner. For example, bounds
        // of 100x60 give side 60, radius 30 and center (left+30, top+30).
        int side = Math.min(bounds.width(), bounds.height());
        if (side <= 0) {
            return;
        }
        float radius = side / 2f;
        float cx = bounds.left + radius;
        float cy = bounds.top + radius;
        if (source != null) {
            Bitmap bitmap = getSourceBitmap(side);
            // The shader maps bitmap pixels from (0,0), so translating its local matrix by the
            // bounds' top-left aligns the bitmap with the circle. CLAMP never shows, because the
            // bitmap exactly covers the square.
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.setTranslate(bounds.left, bounds.top);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(cx, cy, radius, paint);
        } else {
            // Initials avatar: a solid circle in the builder's color, with the text on top when it
            // is not empty.
            paint.setShader(null);
            paint.setColor(color);
            canvas.drawCircle(cx, cy, radius, paint);
            if (!TextUtils.isEmpty(text)) {
                // Text size scales with the side at 40% of it; for example, a side of 60 gives
                // 24px.
                textPaint.setTextSize(side * 0.4f);
                // Ascent is negative and descent is positive, so subtracting their half-sum puts
                // the glyphs' vertical middle on cy.
                float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
                canvas.drawText(text, cx, baseline, textPaint);
            }
        }
        if (presence != null) {
            // The type set by withType is passed along with the presence; a null drawable skips
            // the badge.
            Drawable mark = PresenceManager2.getPresenceDrawableForSize(presence, type);
            if (mark != null) {
                // The badge is a third of the side (for example, 20px for side 60) and is placed
                // flush with the square's bottom-right corner.
                int markSide = side / 3;
                mark.setBounds(bounds.left + side - markSide, bounds.top + side - markSide,
                        bounds.left + side, bounds.top + side);
                mark.draw(canvas);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Reports the builder's size, which can be zero or negative when the source had no
        // intrinsic size.
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha applies to both the circle and the text; the presence badge is drawn with its own
        // alpha.
        paint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The color filter is set only on the circle paint, not on the text paint or the badge.
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent, because the corners outside the circle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Collects the presence and size type; {@link #build()} finishes a picture avatar,
     * {@link #withText(String, int)} an initials avatar.
     */
    public static class Builder {

        private final Drawable source;
        private final int size;
        /**
         * The presence stays null and the type stays 0 unless set; with no presence, no badge is
         * drawn.
         */
        private PresenceBean presence;
        private int type;

        private Builder(Drawable source, int size) {
            this.source = source;
            this.size = size;
        }

        public Builder withPresence(PresenceBean presence) {
            this.presence = presence;
            return this;
        }

        public Builder withType(int type) {
            this.type = type;
            return this;
        }

        public AvatarDrawable build() {
            // Picture avatar: no text and a transparent color, which only show when the source is
            // null.
            return new AvatarDrawable(this, null, Color.TRANSPARENT);
        }

        public AvatarDrawable withText(String text, int color) {
            return new AvatarDrawable(this, text, color);
        }
    }
}
