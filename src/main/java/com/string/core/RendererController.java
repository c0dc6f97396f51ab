package com.string.core;

import java.util.ArrayList;
import java.util.List;

import unnamed.LifecycleListener;

/** Wraps details of OpenGL objects and string rendering routines. */
public class RendererController implements LifecycleListener {
	
	//*** JNI-accessed functions **********************************************************************************************************************
	
	/** Returns projection matrix corresponding to current output frame state.	*/
	private static native float[] configGetScreenProjectionMatrix();
	
	/** @return Screen viewport for application's final renderer.	*/
	private static native int[] configGetScreenViewport();

	/** Pauses application's startup time.	*/
	private static native void configPauseSplashTime();

	/** Starts application's startup time.	    */
	private static native void configStartSplashTime();

	//*** End of JNI-accessed functions ***************************************************************************************************************
	

	//*** Variables ***********************************************************************************************************************************
	
	/** EGL controller that will be queried. */
	private EGLController eglController = null;
	
	/** Render objects to synchronize. */
	private List<StringRenderer> renderers;
	
	
	// Variables to help managing initialization
	
	/** True if surface was created and not destroyed. */
	private boolean surfaceReady = false;
	
	//*** End of Variables ****************************************************************************************************************************
	

	static {
		System.loadLibrary("NativeStringOGL");
	}
	
	/** Creates renderer controller from given EGL controller.
	 *  @param eglController	EGL controller to use as source of data.	*/
	public RendererController(EGLController eglController) {
		if (eglController == null) {
			throw new IllegalArgumentException("Cannot create renderer controller from null egl controller.");
		}
		renderers = new ArrayList<>();
		this.eglController = eglController;
	}
	
	/** Adds object to synchronize to holder list.
	 *  @param renderer	Object to sync. */
	public final void addRenderer(StringRenderer renderer) {
		renderers.add(renderer);
	}

	/** Applies the native screen projection matrix and viewport to all renderers.	*/
	public final void applyScreenViewport() {
		float[] PrMat = configGetScreenProjectionMatrix();
		// The four viewport values are passed to each renderer in the order native code returns
		// them.
		int[] Vport = configGetScreenViewport();
		for (StringRenderer renderer : renderers) {
			// Update projection matrix.
			renderer.setProjectionMatrix(PrMat);
			// Update viewport.
			renderer.setViewport(Vport[0], Vport[1], Vport[2], Vport[3]);
		}
	}
	

	/** Pauses application's start up time.	*/
	@Override
	public final void onPause() {
		configPauseSplashTime();
	}
	
	/** Resumes application's start up time.	*/
	@Override
	public final void onResume() {
		configStartSplashTime();
	}

	/** Notifies renderer controller of render surface change.
	 *  @param frameWidth	New frame width.
	 *  @param frameHeight	New frame height.	*/
	@Override
	public final void onSurfaceChanged(int frameWidth, int frameHeight) {
		// Unlike drawFrame, this runs regardless of surfaceReady.
		if (eglController == null) {
			throw new RuntimeException("EGL controller not set during surface change.");
		}
		for (StringRenderer renderer : renderers) {
			renderer.onSurfaceChanged(eglController.getGL(), frameWidth, frameHeight);
		}
	}

	/** Draws current frame. */
	public final void drawFrame() {
		// Frames are skipped until onSurfaceCreated has finished, and again after
		// onSurfaceDestroyed.
		if (!surfaceReady) {
			return;
		}
		if (eglController == null) {
			throw new RuntimeException("EGL controller not set during render.");
		}
		// Notify objects of next frame.
		for (StringRenderer renderer : renderers) {
			renderer.onDrawFrame(eglController.getGL());
		}
	}

	/** Notifies renderers of render surface destruction.	*/
	@Override
	public final void onSurfaceDestroyed() {
		for (StringRenderer renderer : renderers) {
			renderer.onSurfaceDestroyed();
		}
		// Cleared only after every renderer has been notified of the destruction.
		surfaceReady = false;
	}

	/** Notifies renderer controller of render surface creation.
	 *  @param frameWidth	New frame width.
	 *  @param frameHeight	New frame height.	*/
	@Override
	public final void onSurfaceCreated(int frameWidth, int frameHeight) {
		if (eglController == null) {
			throw new RuntimeException("EGL controller not set before surface creation.");
		}
		for (StringRenderer renderer : renderers) {
			renderer.onSurfaceCreated(eglController.getGL(), eglController.getConfig());
		}

		// Set only after every renderer created its resources. If one throws, drawing stays
		// disabled.
		surfaceReady = true;
	}
}
