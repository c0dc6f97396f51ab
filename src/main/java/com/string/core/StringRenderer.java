package com.string.core;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** A renderer kept in step with the surface by RendererController. */
public interface StringRenderer {

	/** Called when the surface is created. */
	void onSurfaceCreated(GL10 gl, EGLConfig config);

	/** Called when the surface changes size. */
	void onSurfaceChanged(GL10 gl, int width, int height);

	/** Called to draw the current frame. */
	void onDrawFrame(GL10 gl);

	/** Called when the surface is destroyed. */
	void onSurfaceDestroyed();

	/** Sets the projection matrix (column-major 4x4) of the output frame. */
	void setProjectionMatrix(float[] matrix);

	/** Sets the viewport of the output frame. */
	void setViewport(int x, int y, int width, int height);
}
