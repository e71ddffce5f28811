package com.belrito.android.common.giphy;

import a.b.e.f.p;
import a.b.e.g.a_2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;

import app.shared.core.log.Logger;
import app.ui.ChatColors;
import app.ui.ViewIds;

import com.facebook.drawee.view.SimpleDraweeView;

public abstract class GifViews {
  private static final String TAG = "d";

  public static void showGif(final ViewGroup gifContainer,
      final Context context, final Uri gifUri,
      final int viewWidth, final int viewHeight,
      boolean startAnimationIfVisible) {
    try {
      if (startAnimationIfVisible && (gifContainer
          .findViewById(ViewIds.gif_animated_view) == null)
          || !startAnimationIfVisible &&
          (gifContainer.findViewById(ViewIds.gif_still_view) ==
              null)) {
        new Handler(context.getMainLooper())
          .post(() -> {
            final SimpleDraweeView gifView =
                new SimpleDraweeView(context);
            gifView.setLayoutParams(new ViewGroup
              .LayoutParams(ViewGroup.LayoutParams
              .MATCH_PARENT, ViewGroup.LayoutParams
              .MATCH_PARENT));
            a_2 hierarchy = gifView.getHierarchy();
            hierarchy.
              u(p.b_2.e);
            hierarchy.
              x(context.getResources()
                  .getDrawable(ChatColors.gif_placeholder),
                  p.b_2.h);
            if (startAnimationIfVisible) {
              gifView.setController(a.b.e.b.a.a_2.a()
                  .b(gifUri).y(true).a());
              gifView.setId(ViewIds.gif_animated_view);
              gifContainer.addView(gifView);
            } else {
              buildController(gifUri, gifView);
              gifView.setId(ViewIds.gif_still_view);
              gifContainer.addView(gifView);
              gifContainer.bringChildToFront(
                gifContainer.findViewById(
                        ViewIds.gif_overlay));
            }
            ViewGroup.LayoutParams params =
              gifContainer.getLayoutParams();
            params.width = viewWidth;
            params.height = viewHeight;
            gifContainer.setLayoutParams(params);
            gifContainer.invalidate();
          });
      }
    } catch (Exception e) {
      Logger.e(TAG, "", e);
    }
  }

  private static void buildController(Uri gifUri, SimpleDraweeView gifView) {
    a.b.h.c.c_2 info = new a.b.h.c.c_2<>();
    info.m(true);

    a.b.h.c.b_2 dimensionsResolver = new a.b.h.c.b_2(info);
    a.b.h.i.a_2 imageRequest = a.b.h.i.b_2.q(gifUri)
            .r(dimensionsResolver).s(true).a();
    gifView.setController(a.b.e.b.a.a_2.a()
            .A(imageRequest).y(false).a());
  }

  public static String getGifExtension() {
    return ".gif";
  }
}
