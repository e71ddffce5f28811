/*
 * Adds a Fresco image view to a container to show a GIF, either animating or as a static first
 * frame, and then resizes the container to the given dimensions. showGif skips creation when a
 * view with that mode's id is already in the container; otherwise it posts the creation to the
 * main thread. Static mode uses buildController, which forces a static decode, and brings the
 * container's overlay child above the new image.
 */
package com.belrito.android.common.giphy;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.ViewGroup;

import com.belrito.core.Logger;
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
      // Java precedence groups this as (animate and no animated view) or (still and no still
      // view), so an animated view and a still view can both exist in one container.
      if (startAnimationIfVisible && (gifContainer
          .findViewById(ViewIds.gif_animated_view) == null)
          || !startAnimationIfVisible &&
          (gifContainer.findViewById(ViewIds.gif_still_view) ==
              null)) {
        // View creation and layout changes run on the main looper, so showGif can be called from
        // any thread; the duplicate check above runs on the calling thread before the post.
        new Handler(context.getMainLooper())
          .post(() -> {
            final SimpleDraweeView gifView =
                new SimpleDraweeView(context);
            gifView.setLayoutParams(new ViewGroup
              .LayoutParams(ViewGroup.LayoutParams
              .MATCH_PARENT, ViewGroup.LayoutParams
              .MATCH_PARENT));
            GenericDraweeHierarchy hierarchy = gifView.getHierarchy();
            hierarchy.
              setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            hierarchy.
              setPlaceholderImage(context.getResources()
                  .getDrawable(ChatColors.gif_placeholder),
                  ScalingUtils.ScaleType.CENTER_INSIDE);
            if (startAnimationIfVisible) {
              gifView.setController(Fresco.newDraweeControllerBuilder()
                  .setUri(gifUri).setAutoPlayAnimations(true).build());
              gifView.setId(ViewIds.gif_animated_view);
              gifContainer.addView(gifView);
            } else {
              buildController(gifUri, gifView);
              gifView.setId(ViewIds.gif_still_view);
              gifContainer.addView(gifView);
              // Keeps the overlay child drawn above the still image that was just added.
              gifContainer.bringChildToFront(
                gifContainer.findViewById(
                        ViewIds.gif_overlay));
            }
            ViewGroup.LayoutParams params =
              gifContainer.getLayoutParams();
            // The container takes viewWidth by viewHeight in pixels, and it is resized only after
            // the child has been added.
            params.width = viewWidth;
            params.height = viewHeight;
            gifContainer.setLayoutParams(params);
            gifContainer.invalidate();
          });
      }
    } catch (Exception e) {
      // Catches only exceptions raised before the post; errors inside the posted block happen
      // later on the main thread, outside this try.
      Logger.e(TAG, "", e);
    }
  }

  private static void buildController(Uri gifUri, SimpleDraweeView gifView) {
    ImageDecodeOptionsBuilder info = new ImageDecodeOptionsBuilder<>();
    // Forcing a static image decodes only the first frame; with auto-play also off, the still view
    // does not animate.
    info.setForceStaticImage(true);

    ImageDecodeOptions dimensionsResolver = new ImageDecodeOptions(info);
    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(gifUri)
            .setImageDecodeOptions(dimensionsResolver).setProgressiveRenderingEnabled(true).build();
    gifView.setController(Fresco.newDraweeControllerBuilder()
            .setImageRequest(imageRequest).setAutoPlayAnimations(false).build());
  }

  public static String getGifExtension() {
    return ".gif";
  }
}
