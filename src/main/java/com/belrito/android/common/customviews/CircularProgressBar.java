/*
 * Draws a progress indicator as two pie shapes: a full background circle drawn with an outline
 * paint, and a filled wedge on top of it. The wedge starts at the top and sweeps clockwise in
 * proportion to progress. Defaults come from dimension resources and fixed colours, and the
 * constructor then lets XML attributes override them; the paints are built once there and later
 * recoloured by the setters. onSizeChanged computes both bounding rectangles, which onDraw needs
 * before anything shows.
 */
package com.belrito.android.common.customviews;

import app.ui.DimenIds;
import app.shared.core.res.StyleIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressBar extends View {
  private int color;
  /**
   * Read as a percentage, so 100 gives a full circle and 50 a half; setProgress caps larger values
   * at 100.
   */
  private float progress;
  private Paint backgroundPaint;
  private Paint progressPaint;
  private float strokeWidth;
  private float padding;
  private int backgroundColor;
  /**
   * Square around the view centre for the background circle; innerBounds is a smaller square inset
   * inside it for the wedge. Both stay empty until onSizeChanged fills them.
   */
  private RectF outerBounds;
  private RectF innerBounds;

  public CircularProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    progress = 0f;
    strokeWidth = getResources().getDimension(DimenIds.circular_progress_stroke_width);
    padding = getResources().getDimension(DimenIds.circular_progress_padding);
    color = Color.BLACK;
    backgroundColor = Color.GRAY;
    outerBounds = new RectF();
    innerBounds = new RectF();
    // Runs after the defaults are assigned so that each typed-array getter falls back to them when
    // its attribute is absent from the XML.
    initAttributes(context, attrs);
  }

  private void initAttributes(Context context, AttributeSet attrs) {
    final TypedArray typedArray = context.getTheme().obtainStyledAttributes(
        attrs,
        StyleIds.CircularProgressBar,
        0,
        0);

    try {
      progress = typedArray.getFloat(StyleIds.CircularProgressBar_progress, progress);
      strokeWidth = typedArray.getDimension(StyleIds.CircularProgressBar_strokeWidth, strokeWidth);
      padding = typedArray.getDimension(StyleIds.CircularProgressBar_padding, padding);
      color = typedArray.getInt(StyleIds.CircularProgressBar_color, color);
      backgroundColor = typedArray.getInt(StyleIds.CircularProgressBar_backgroundColor,
          backgroundColor);
    } finally {
      // Recycling in finally returns the array even when a read throws; the array must not be
      // touched after this.
      typedArray.recycle();
    }

    // background paint
    backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Stroke style draws the background as an outline; its width is applied later in
    // onSizeChanged.
    backgroundPaint.setStyle(Style.STROKE);
    backgroundPaint.setColor(backgroundColor);

    // circular progress paint
    progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Fill style together with useCenter set to true in onDraw gives a solid pie wedge rather than
    // a thin arc.
    progressPaint.setStyle(Style.FILL);
    progressPaint.setColor(color);
  }

  public int getColor() {
    return color;
  }

  /**
   * Both rectangles start empty, so nothing visible is drawn before the first onSizeChanged.
   */
  @Override protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);

    // background circle
    canvas.drawArc(outerBounds, -90f, 360f, true, backgroundPaint);

    // progress circle
    float angle = 360 * (progress / 100f);
    // The sweep is progress scaled to degrees, starting at -90 (the top): 25 gives 90 degrees, a
    // quarter circle ending at the right.
    canvas.drawArc(innerBounds, -90f, angle, true, progressPaint);
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    float scale = 0.85f;
    // Uses integer halves and keeps 85% of the smaller one: w=301, h=200 gives min(150,100)=100,
    // then a radius of 85, which leaves a margin inside the shorter side.
    float radius = Math.min(w / 2, h / 2);
    radius *= scale;

    final float left = (w / 2f) - radius;
    final float top = (h / 2f) - radius;
    final float right = (w / 2f) + radius;
    final float bottom = (h / 2f) + radius;

    backgroundPaint.setStrokeWidth(strokeWidth);
    outerBounds.set(left, top, right, bottom);
    // The inset is half the left margin, truncated to an int: for a 200 by 200 view the radius is
    // 85, so left=15 and step=7, and the wedge sits 7 px inside the background square on every
    // side.
    int step = (int) (left / 2);
    innerBounds.set(left + step, top + step, right - step, bottom - step);
    invalidate();
  }

  @Override
  public void setBackgroundColor(int color) {
    backgroundColor = color;
    backgroundPaint.setColor(backgroundColor);
    invalidate();
    requestLayout();
  }

  public void setColor(int color) {
    this.color = color;
    progressPaint.setColor(color);
    invalidate();
    requestLayout();
  }

  public void setProgress(float progress) {
    // Anything at or below 100 is stored unchanged; anything above is stored as exactly 100.
    if (progress <= 100) {
      this.progress = progress;
    } else {
      this.progress = 100;
    }

    invalidate();
  }
}
