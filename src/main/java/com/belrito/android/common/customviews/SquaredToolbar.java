/*
 * Toolbar that sends title and subtitle text, colour and appearance to child text views with the
 * ids toolbar_title and toolbar_subtitle when those views exist, and otherwise falls back to the
 * standard Toolbar behaviour. The views are looked up once in the constructor and again lazily in
 * the has-view checks, so children found later are still used. Subtitle changes also toggle the
 * subtitle view's visibility.
 */
package com.belrito.android.common.customviews;

import app.ui.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/** 
 * A toolbar that shows the title and subtitle in its own
 * text views when they are present.
 */
public class SquaredToolbar extends Toolbar {
  private TextView titleView;
  private TextView subtitleView;

  public SquaredToolbar(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The fields can stay null here; hasTitleView and hasSubtitleView repeat the lookup on later
    // calls.
    findViews();
  }
  
  private void findViews() {
    titleView = (TextView) findViewById(ViewIds.toolbar_title);
    subtitleView = (TextView) findViewById(ViewIds.toolbar_subtitle);
  }
  
  /**
   * Caches the view once it is found; while it is missing, every call repeats findViewById.
   */
  private boolean hasSubtitleView() {
    if (subtitleView == null) {
      subtitleView = (TextView) findViewById(ViewIds.toolbar_subtitle);
    }
    
    return (subtitleView != null);
  }
  
  private boolean hasTitleView() {
    if (titleView == null) {
      titleView = (TextView) findViewById(ViewIds.toolbar_title);
    }
    
    return (titleView != null);
  }
  
  /**
   * Null, empty, or made only of space, tab, newline, form feed or carriage return counts as
   * blank; other Unicode whitespace counts as content.
   */
  private boolean isBlank(String string) {
    if (string == null || string.length() == 0) return true;
    int len = string.length();
    for (int i = 0; i < len; i++) {
      if (!isWhitespace(string.codePointAt(i))) return false;
    }
    return true;
  }
  
  private boolean isWhitespace(int c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\f' || c == '\r';
  }
  
  @Override
  public CharSequence getTitle() {
    if (hasTitleView()) return titleView.getText();
    else return super.getTitle();
  }

  @Override
  public void setSubtitle(int resId) {
    if (hasSubtitleView()) {
      // The resource-id path always shows the subtitle, unlike setSubtitle(CharSequence), which
      // hides it for blank text.
      subtitleView.setVisibility(VISIBLE);
      subtitleView.setText(resId);
    } else {
      super.setSubtitle(resId);
    }
  }

  @Override
  public void setSubtitleTextAppearance(Context context, int resId) {
    if (hasSubtitleView()) subtitleView.setTextAppearance(context, resId);
    else super.setSubtitleTextAppearance(context, resId);
  }

  @Override
  public void setSubtitleTextColor(int color) {
    if (hasSubtitleView()) subtitleView.setTextColor(color);
    else super.setSubtitleTextColor(color);
  }

  @Override
  public void setTitle(int resId) {
    if (hasTitleView()) titleView.setText(resId);
    else super.setTitle(resId);
  }

  @Override
  public void setTitleTextAppearance(Context context, int resId) {
    if (hasTitleView()) titleView.setTextAppearance(context, resId);
    else super.setTitleTextAppearance(context, resId);
  }

  @Override
  public void setTitleTextColor(int color) {
    if (hasTitleView()) titleView.setTextColor(color);
    else super.setTitleTextColor(color);
  }

  @Override
  public void setTitle(CharSequence title) {
    // A null title goes to the base Toolbar and leaves the custom view's current text unchanged.
    if (hasTitleView() && title != null) {
      titleView.setText(title);
    } else super.setTitle(title);
  }

  @Override
  public void setSubtitle(CharSequence subtitle) {
    if (hasSubtitleView() && subtitle != null) {
      subtitleView.setText(subtitle);
      // For example, "  " is set but the view is hidden, while "Online" makes it visible.
      subtitleView.setVisibility(isBlank(subtitle.toString()) ?
          GONE : VISIBLE);
    } else {
      // Reached for a null subtitle or when no view exists; this checks the cached field without a
      // new lookup and hides any view already found.
      if (subtitleView != null) {
        subtitleView.setVisibility(GONE);
      }
      super.setSubtitle(subtitle);
    }
  }
}
