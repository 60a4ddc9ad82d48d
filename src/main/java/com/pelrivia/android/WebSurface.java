/*
 * Wraps a SurfaceTexture and its Surface so that canvas drawing on the Java side becomes a GL
 * texture for native code. A frame is drawn between GetCanvas and UnlockAndPostCanvas; posting it
 * triggers onFrameAvailable, which notifies native code, and native code then latches the frame
 * with UpdateTexImage on the thread that owns the attached GL context. Destroy raises a flag
 * first, so frame callbacks and texture updates arriving during teardown are skipped.
 */
package com.pelrivia.android;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

public class WebSurface implements SurfaceTexture.OnFrameAvailableListener {
    private SurfaceTexture texture;
    private Surface surface;
    private int textureWidth;
    private int textureHeight;
    private long peer;
    /**
     * Atomic because frame callbacks can arrive on a different thread from the one calling
     * Destroy.
     */
    private final AtomicBoolean isDestroying = new AtomicBoolean(false);

    public WebSurface(int width, int height, long peer) {
        this.peer = peer;
        this.textureWidth = width;
        this.textureHeight = height;
        this.texture = new SurfaceTexture(0);
        this.surface = new Surface(this.texture);

        this.texture.setOnFrameAvailableListener(this);
        // Canvases locked from the surface get this size in pixels.
        this.texture.setDefaultBufferSize(this.textureWidth, this.textureHeight);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (!isDestroying.get()) {
            NotifyFrameAvailable();
        }
    }

    /**
     * Attach and detach failures are logged through the native Log instead of thrown.
     */
    void AttachToGLContext(int textureId) {
        try {
            this.texture.attachToGLContext(textureId);
        } catch (Exception e) {
            Log(e.toString());
        }
    }

    void DetachFromGLContext() {
        try {
            this.texture.detachFromGLContext();
        } catch (Exception e) {
            Log(e.toString());
        }
    }

    public void Destroy() {
        isDestroying.set(true);
        this.texture.setOnFrameAvailableListener(null);
        this.texture.release();
        this.surface.release();
        this.texture = null;
        this.surface = null;
    }

    public void UpdateTexImage() {
        try {
            if (!isDestroying.get()) {
                this.texture.updateTexImage();
            }
        } catch (Exception e) {
            Log(e.toString());
        }
    }

    /**
     * Locks the whole surface; each call must be paired with UnlockAndPostCanvas, which queues the
     * frame.
     */
    public Canvas GetCanvas() {
        return this.surface.lockCanvas(null);
    }

    public void UnlockAndPostCanvas(Canvas canvas) {
        this.surface.unlockCanvasAndPost(canvas);
    }

    public int getWidth() {
        return textureWidth;
    }

    public int getHeight() {
        return textureHeight;
    }

    public native void Log(String log);

    public native void NotifyFrameAvailable();
}
