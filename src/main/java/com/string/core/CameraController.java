package com.string.core;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.Log;

import com.string.core.previews.StringPreview;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import unnamed.CropFrame;
import unnamed.LifecycleListener;
import unnamed.PreviewBufferCallback;
import unnamed.PreviewCandidate;
import unnamed.ResizeCallback;

/** Controls the camera's state with respect to application's life cycle.
 * This class wraps Android's Camera object, managing its life cycle.
 */
public class CameraController implements Camera.AutoFocusCallback, LifecycleListener {
	
	/** Specifies if camera's frame is cropped to the view's aspect ratio.	*/
	public static boolean cropToAspect;
	

	/** Currently used preview candidate. */
	private PreviewCandidate previewCandidate = null;
	/** List of valid preview candidates, sorted according to score. */
	private List<PreviewCandidate> candidates = null;
	
	/** Dimensions of the output. */
	private int viewWidth, viewHeight;
	
	private Camera camera;
	private ResizeCallback resizeCallback;
	
	/**
	 * Never read inside this class; opening and closing follow refCount and the surface callbacks
	 * instead.
	 */
	private boolean enabled = false;

	// Capture buffer parameters.
	private byte[][] previewBuffers = { null, null };

	
	// True while an auto-focus is in progress.
	private boolean autoFocusing = false;

	
	// System reference counter to know if preview should be paused on pause.
	private int refCount = 1;

	
	static {
		System.loadLibrary("NativeStringOGL");
		cropToAspect = true;
	}

	/** Creates camera controller to be used to display output of the camera into given OpenGL view.
	 * Opens the camera if not in paused state.
	 * @param resizeCallback	Resizing callback that should be notified of changes.
	 * @param width				Initial view width in pixels. Will be used to determine optimal camera settings.
	 * @param height			Initial view height in pixels. Will be used to determine optimal camera settings.		*/
	public CameraController(ResizeCallback resizeCallback, int width, int height) {
		this.resizeCallback = resizeCallback;
		
		// Store preview size, to be able to adapt preset camera settings.
		this.viewWidth  = width;
		this.viewHeight = height;
		
		// Open camera if not in paused state.
		if (refCount <= 0) {
			openCamera();
		}
	}
	
	/** Specifies whether string should output the whole camera feed or a crop of it.
	 * @param crop	If true, method will display cropped string.
	 * @return		Always true.	*/
	public final boolean applyCropToAspect(boolean crop) {
		// Needs an open camera: setOptimalPreviewSize throws when the camera is null.
		cropToAspect = crop;
		setOptimalPreviewSize(viewWidth, viewHeight);
		updateViewport();
		return true;
	}
	
	/** Notifies the JNI interface about ouput frame resizing.
	 * @param TextureWidth	Width of the input texture.
	 * @param TextureHeight	Height of the input texture.
	 * @param FOV			Field of view of the camera in degrees.
	 * @param LandscapeMode	If true, output will be rotated by 90 degrees.
	 * @param ViewWidth		Width of the camera's output screen.
	 * @param ViewHeight	Height of the camera's output screen.
	 * @param CropToAspect	If true, output frame will be cropped to maintain screen's aspect.
	 * 						Otherwise output frame will be cropped to maintain texture's aspect.
	 * @param FrameLeft		Left margin of the output - crop.
	 * @param FrameTop		Top margin of the output - crop.
	 * @param FrameWidth	Width of the output - crop.
	 * @param FrameHeight	Height of the output - crop.
	 * @return False on failure.				*/
	private static native boolean Resize(int TextureWidth, int TextureHeight, float FOV, boolean LandscapeMode, int ViewWidth, int ViewHeight, boolean CropToAspect, int FrameLeft, int FrameTop, int FrameWidth, int FrameHeight);	
	
	/** Passes current preview candidate's dimensions and crop to native code and notifies the resize callback. */
	private void updateViewport() {
		// Needs previewCandidate, which is only set once a preview has started. Landscape rotation
		// is always passed as false.
		if (!Resize(previewCandidate.size.width, previewCandidate.size.height, getFov(), false, viewWidth, viewHeight, cropToAspect, previewCandidate.frame.offset.x, previewCandidate.frame.offset.y, previewCandidate.frame.size.x, previewCandidate.frame.size.y)) {
			throw new RuntimeException("Failed to resize string.");
		}
		resizeCallback.onResize();
	}
	
	/** Called whenever view's size is changed to find optimal camera settings.
	 * @param width		View's new width.
	 * @param height	View's new height.	*/
	private void setOptimalPreviewSize(int width, int height) {
		if (camera == null) {
			throw new RuntimeException("Can't set optimal preview size while camera is not open.");
		}
		
		// Check if only the orientation was swapped. A square view only looks swapped: on each open,
		// it matches its own stored size.
		boolean reverse = (width == viewHeight) && (height == viewWidth) && (width != height);
		viewWidth  = width;
		viewHeight = height;
		if (reverse) {
			return;
		}
		
		// Obtain camera's capabilities.
		Camera.Parameters params;
		if ((params = camera.getParameters()) == null) {
			throw new RuntimeException("Failed to retrieve camera parameters.");
		}
		
		// Enable auto-focus if supported.
		for (String focus : params.getSupportedFocusModes()) {
			if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focus)) {
				Log.i("CameraController.setOptimalPreviewSize", "Auto-focus supported.");
				params.setFocusMode(focus);
				break;
			}
		}
		
		// Rebuild candidate list according to our new capabilities.
		float aspectRatio = (float)width / height;
		if (aspectRatio < 1.0f) {
			aspectRatio = 1.0f / aspectRatio;
		}
		
		// If the camera reports no sizes, get(0) below throws before any candidate is tried.
		candidates = buildCandidates(params.getSupportedPreviewSizes(), aspectRatio, cropToAspect, true);
		
		// Allocate preview buffers large enough for every candidate, as a lower-scored one that starts may be larger
		// than the best, then try candidates from the highest score to the lowest until the preview starts.
		PreviewCandidate candidate = candidates.get(0);
		int Pixels = candidate.size.width * candidate.size.height;
		for (int j = 1; j < candidates.size(); ++j) {
			candidate = candidates.get(j);
			Pixels = Math.max(Pixels, candidate.size.width * candidate.size.height);
		}
		// NV21 uses 12 bits per pixel. For example, 640x480 gives 307200 * 12 / 8 = 460800 bytes
		// per buffer.
		int  BufferSize = Pixels * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
		// The preview must be stopped before its size is changed.
		camera.stopPreview();
		camera.setPreviewCallbackWithBuffer(null);
		previewBuffers[0] = new byte[BufferSize];
		previewBuffers[1] = new byte[BufferSize];
		
		// Add preview buffers to queue.
		camera.addCallbackBuffer(previewBuffers[0]);
		// With two queued buffers, the camera can fill one while the other is still being
		// processed. Frames arrive only while a buffer is queued.
		camera.addCallbackBuffer(previewBuffers[1]);
		int i = 0;
		while (i < candidates.size()) {
			candidate = candidates.get(i);
			params.setPreviewSize(candidate.size.width, candidate.size.height);
			camera.setParameters(params);
			try {
				camera.setPreviewCallbackWithBuffer(new PreviewBufferCallback(this));
				camera.startPreview();
				break;
			}
			catch (Exception e) {
				Log.w("CameraController.setOptimalPreviewSize", "Failed to start preview, dropping to a lower format.");
			}
			++i;
		}
		
		// Reached only when every candidate failed to start.
		if (i >= candidates.size()) {
			throw new RuntimeException("No valid camera resolutions found.");
		}
		
		// Store preview candidate for functions that need to use it.
		previewCandidate = candidates.get(i);

		
		// Set refresh rate to a suitable frame rate, where the camera lists it: setParameters
		// throws on a rate that the camera does not support.
		List<Integer> rates = params.getSupportedPreviewFrameRates();
		if ((rates != null) && rates.contains(30)) {
			params.setPreviewFrameRate(30);
			// Applied after the preview has started, so it does not affect candidate selection.
			camera.setParameters(params);
		}
	}

	/** Builds valid camera candidates based on given parameters.
	 * @param SizeList			List of capture dimensions as reported by camera object driver.
	 * @param Aspect			Width / height aspect ratio of the view.
	 * @param CropOutputFrame	If true, frame will be cropped to view's aspect ratio, otherwise camera's aspect ratio will be used.
	 * @param ForceEven			If true, will force crop offsets to be divisible by 2.		*/
	private List<PreviewCandidate> buildCandidates(List<Camera.Size> SizeList, float Aspect, boolean CropOutputFrame, boolean ForceEven) {
		// Desired pixel count (per frame).
		int SweetAvg;
		// Target pixel count per cropped frame for each quality level.
		switch (CropFrame.getQualityLevel()) {
			case Low:
				SweetAvg = 80000;
				break;
			case High:
				SweetAvg = 200000;
				break;
			default:
				SweetAvg = 140000;
				break;
		}
		float CaptureAspect;
		Camera.Size Size;
		Vector<PreviewCandidate> CandidateVector = new Vector<>();
		for (int i = 0; i < SizeList.size(); ++i) {
			Size = SizeList.get(i);
			CaptureAspect = (float)Size.width / Size.height;
			float ProcessingAspect = CropOutputFrame ? Aspect : CaptureAspect;
			PointF OutputSize = new PointF(Size.width, Size.height);
			if (CropOutputFrame) {
				// Crops whichever dimension overshoots the view aspect. For example, a 640x480
				// capture with aspect 1.667 keeps the full width: 640x384.
				OutputSize = Aspect > CaptureAspect ? new PointF(Size.width, Size.width / Aspect)	: new PointF(Size.height * Aspect, Size.height);
			}
			PointF BaseWindow = new PointF(OutputSize.x * 0.8f, OutputSize.y * 0.8f);
			// Width of a frame holding SweetAvg pixels at this aspect. For example, sqrt(140000 *
			// 1.333) ≈ 432, which gives 432x324 ≈ 140000.
			float FrameProcessingPixels = (float)Math.sqrt(SweetAvg * ProcessingAspect);
			// Clamped between 80% and 100% of the output width. For example, an uncropped 640x480
			// turns 432 into 512, giving a 512x384 frame.
			FrameProcessingPixels = Math.max(BaseWindow.x, Math.min(OutputSize.x, FrameProcessingPixels));
			PointF FramePixels = new PointF(FrameProcessingPixels, FrameProcessingPixels / ProcessingAspect);
			
			// Compute optimal output frame position.
			int PixelGranularity = ForceEven ? 2 : 1;
			PointF FrameMargin = new PointF((Size.width - FramePixels.x) * 0.5f, (Size.height - FramePixels.y) * 0.5f);
			// Each margin is rounded half up to the granularity. For example, margins 64 and 48
			// with granularity 2 stay 64 and 48, giving a centered 512x384 frame.
			Point FrameBorder = new Point(PixelGranularity * (int)(FrameMargin.x / PixelGranularity + 0.5f), PixelGranularity * (int)(FrameMargin.y / PixelGranularity + 0.5f));
			CropFrame Frame = new CropFrame(this, FrameBorder, new Point(Size.width - 2*FrameBorder.x, Size.height - 2*FrameBorder.y));
			// Holds because the frame never exceeds the output size, and the output size never
			// exceeds the capture size. Asserts only run when assertions are enabled.
			assert FrameBorder.x >= 0 && FrameBorder.y >= 0;
			
			// Compute candidate score.
			float Score = -(Math.abs(Size.width*Size.height - Frame.size.x*Frame.size.y) * 0.5f + Math.abs(SweetAvg - Frame.size.x*Frame.size.y));
			CandidateVector.add(new PreviewCandidate(this, Size, Frame, Score));
			
			// Padding woes debug assert.
			assert(!ForceEven || (0 == (1 & (Frame.size.x|Frame.size.y|Frame.offset.x|Frame.offset.y))));
			
			Log.i("StringOGL", "Frame setup: capture res " + Size.width + "x" + Size.height + ", cropped res " + Frame.size.x + "x" + Frame.size.y + ", aspect divergence " +
					String.format("%.2f", 100.0f * ((float)Frame.size.x / Frame.size.y / ProcessingAspect - 1.0f)) +
					"%, score " + Score);
		}
		Collections.sort(CandidateVector);
		return CandidateVector;
	}
	/** Returns camera's aspect ratio. */
	private float getAspect() {
		try {
			Camera.Parameters CameraParameters = camera.getParameters();
			double HalfDegreesToRadians = 0.5 * Math.PI / 180.0;
			// Ratio of the tangents of the half view angles, which is the width/height of the
			// image plane.
			return (float)(Math.tan(CameraParameters.getHorizontalViewAngle() * HalfDegreesToRadians) / Math.tan(CameraParameters.getVerticalViewAngle() * HalfDegreesToRadians));
			
		} catch (Exception e) {
			Log.w("CameraController.getAspect", "Failed to get cameras aspect ratio, defaulting to 4:3.");
			// Fallback used when the camera is closed or the parameters cannot be read.
			return 4.0f / 3.0f;
		}
	}
	
	/** Returns camera's vertical field-of-view. */
	private float getFov() {
		try {
			double dy = camera.getParameters().getVerticalViewAngle();
			double dx = camera.getParameters().getHorizontalViewAngle();
			float asp = getAspect();
			if (asp < (float)((double)previewCandidate.size.width/previewCandidate.size.height)) {
				// The preview is wider than the sensor: the tangent of its vertical half-angle is the
				// horizontal one's divided by the preview's aspect.
				dx = Math.toRadians(dx);
				dx = Math.tan(dx * 0.5) / ((double)previewCandidate.size.width/previewCandidate.size.height);
				dx = 2.0 * Math.atan(dx);
				dy = Math.toDegrees(dx);
			}

			return (float)dy;

		} catch (Exception e) {
			Log.w("CameraController.getFov", "Failed to get cameras field-of-view, defaulting to 45.");
			return 45.0f;
		}
	}

	/** Called to notify caller of auto-focus completion.
	 * @param success	Success of auto-focusing.
	 * @param camera	Camera object that completed auto-focus.	*/
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		Log.i("CameraController.onAutoFocus", "Auto-focus completed " + (success ? "" : "un-") + "succefully.");
		// Clearing the flag lets the next startAutoFocus call start a new run.
		autoFocusing = false;
	}
	
	/** Tries to perform auto-focus with currently set camera settings.
	 * If camera isn't in auto-focus mode, this function will fail.
	 * Camera must be open for this function to return true.
	 * @return	True in case auto-focus has been started or is already running.		*/
	public final boolean startAutoFocus() {
		// Checked before the camera, so this reports true even if the camera was released mid-run.
		if (autoFocusing) {
			// Already running.
			return true;
		}
		if (camera == null) {
			// Not in an active state to perform auto-focus.
			return false;
		}
		
		// Obtain camera parameters and check focus mode.
		Camera.Parameters params;
		if ((params = camera.getParameters()) == null) {
			return false;
		}
		// Only FOCUS_MODE_AUTO is accepted. setOptimalPreviewSize sets it only when the camera
		// lists it, so other cameras always get false.
		if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(params.getFocusMode())) {
			return false;
		}
		
		// Start auto-focusing.
		camera.autoFocus(this);
		autoFocusing = true;
		Log.i("CameraController.autoFocus", "Auto-focus started.");
		return true;
	}
	
	/** Cancels running auto-focus process. */
	public final void cancelAutoFocus() {
		if (!autoFocusing) {
			return;
		}
		if (camera != null) {
			camera.cancelAutoFocus();
		}
		autoFocusing = false;
		Log.i("CameraController.cancelAutoFocus", "Auto-focus cancelled.");
	}
	
	/** Opens camera if not already open and starts the preview. */
	public final void openCamera() {
		if (camera == null) {
			try {
				// Camera.open reports failure by throwing. The controller then stays closed, and
				// later calls see a null camera.
				camera = Camera.open();
			}
			catch (Exception e) {
				Log.w("CameraController.open", "Failed to open camera.");
				camera = null;
				return;
			}
			
			// Size selection and the viewport update happen only on a fresh open. An already open
			// camera just gets its callback re-registered and its preview restarted.
			setOptimalPreviewSize(viewWidth, viewHeight);
			updateViewport();
		}
		// Replaces the PreviewBufferCallback set during size selection, so frames from here on go
		// to StringPreview.
		camera.setPreviewCallbackWithBuffer(new StringPreview(this));
		camera.startPreview();
	}

	/**	Closes the camera. Cancels active auto-focus.	*/
	private void releaseCamera() {
		if (camera != null) {
			if (autoFocusing) {
				// Cancel while the camera is still valid; cancelAutoFocus uses it.
				cancelAutoFocus();
			}
			camera.release();
			camera = null;
		}
	}
	
	/** Increases calling reference counter by 1. If the controller was active, camera is closed. */
	@Override
	public final void onPause() {
		// Only the transition out of the active state releases the camera. Nested pauses just
		// count up.
		if (refCount == 0) {
			// Was in active state, release camera.
			releaseCamera();
		}
		++ refCount;
	}
	
	/** Decreases calling reference counter by 1. If the controller becomes active, camera is opened. */
	@Override
	public final void onResume() {
		-- refCount;
		// Opens only on reaching exactly zero, so each onPause needs a matching onResume.
		if (refCount == 0) {
			// Is entering active state, open camera.
			openCamera();
		}
	}
	
	/** Notifies the camera controller about new view dimensions.
	 * If the dimensions changed, camera settings are recomputed and the viewport is updated.
	 * @param width		New preview width.
	 * @param height	New preview height.	*/
	@Override
	public final void onSurfaceChanged(int width, int height) {
		// While the camera is closed, the new size is not stored either. The next open uses the
		// last stored size.
		if (camera == null) {
			return;
		}
		
		if ((width != viewWidth) || (height != viewHeight)) {
			setOptimalPreviewSize(width, height);
			updateViewport();
		}
	}

	/** Notifies the camera controller about a newly created view.
	 * @param width		New preview width.
	 * @param height	New preview height.	*/
	@Override
	public final void onSurfaceCreated(int width, int height) {
		onSurfaceChanged(width, height);
	}

	/** Notifies the camera controller that view has been destroyed and camera must be released.	*/
	@Override
	public final void onSurfaceDestroyed() {
		releaseCamera();
	}
	
	/** Releases the camera and nulls the resize callback. */
	@Override
	public void finalize() {
		resizeCallback = null;
		releaseCamera();
	}
}
