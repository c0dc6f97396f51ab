/*
 * Receives the camera's buffered preview frames, hands each one to native code through
 * UpdateFrame, and logs a warning when the frame is refused. Every delivered array is then queued
 * back to the camera.
 */
package com.string.core.previews;

import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.util.Log;

import com.string.core.CameraController;

import unnamed.PreviewCallbackBase;

/** Buffered preview callback that hands each camera frame to native code. */
public final class StringPreview extends PreviewCallbackBase implements PreviewCallback {

	//*** JNI-accessed functions **********************************************************************************************************************
	/** Hands an NV21 camera frame to native code.
	 *  @return	False if the frame was refused.	*/
	private static native boolean UpdateFrame(byte[] Frame);
	//*** End of JNI-accessed functions ***************************************************************************************************************

	private CameraController controller;

	static {
		// Loading happens when the class initializes, so the native method is bound before any
		// frame can arrive.
		System.loadLibrary("NativeStringOGL");
	}

	public StringPreview(CameraController controller) {
		this.controller = controller;
	}

	// Hand the frame to native code, then give the buffer back to the camera: a buffered callback
	// only receives frames while a buffer is queued.
	@Override
	public final void onPreviewFrame(byte[] data, Camera camera) {
		if (!UpdateFrame(data)) {
			Log.w("StringPreview.onPreviewFrame", "Camera frame refused by StringOGL.");
		}
		// The buffer is queued again even after a refusal, so refused frames never use up the
		// camera's buffers.
		camera.addCallbackBuffer(data);
	}
}
