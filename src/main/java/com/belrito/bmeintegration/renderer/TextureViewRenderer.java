package com.belrito.bmeintegration.renderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * Stands in for the BME media engine's external video renderer (libBMEIntegration draws the decoded
 * video frames of a call into this view's surface). The engine and its media path can't be had here:
 * this plain view only shows its clear colour while a surface is there; it renders no video.
 */
public class TextureViewRenderer extends TextureView implements TextureView.SurfaceTextureListener {

    private int clearColor = Color.BLACK;

    public TextureViewRenderer(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setDefaultClearColor(int red, int green, int blue) {
        clearColor = Color.rgb(red, green, blue);
    }

    public void release() {
        setSurfaceTextureListener(null);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Canvas canvas = lockCanvas();
        if (canvas != null) {
            canvas.drawColor(clearColor);
            unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        onSurfaceTextureAvailable(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
