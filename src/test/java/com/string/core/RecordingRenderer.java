/*
 * Captures the last GL, config, projection matrix and viewport handed to it, and records the
 * surface callbacks as strings in the order they arrive, so tests can compare the whole sequence.
 */
package com.string.core;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** A caller's renderer that records what RendererController hands it. */
class RecordingRenderer implements StringRenderer {
	final List<String> events = new ArrayList<>();
	GL10 gl;
	EGLConfig config;
	float[] matrix;
	int[] viewport;

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		this.gl = gl;
		this.config = config;
		events.add("created");
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.gl = gl;
		events.add("changed " + width + "x" + height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		this.gl = gl;
		events.add("draw");
	}

	@Override
	public void onSurfaceDestroyed() {
		events.add("destroyed");
	}

	@Override
	public void setProjectionMatrix(float[] matrix) {
		// The array is kept by reference, so later writes into it by the caller show here.
		this.matrix = matrix;
	}

	@Override
	public void setViewport(int x, int y, int width, int height) {
		// A new array on each call means a viewport a test has already read is never changed
		// afterwards.
		viewport = new int[] { x, y, width, height };
	}
}
