/*
 * Drives CameraController against Robolectric's shadow camera, using a real EGLController and
 * RendererController, while RecordingRenderer captures the viewport and projection it receives.
 * The tests cover the choice of preview size, the projection scale, callback buffers, frame
 * delivery, auto-focus, paired pause and resume, and surface changes. ShadowOpenedCamera.last
 * always gives the device opened most recently. After each test, teardown resets cropToAspect and
 * qualityLevel, which are static and would otherwise carry into later tests.
 */
package com.string.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import stubs.ShadowOpenedCamera;
import unnamed.CropFrame;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
	private EGLController egl;
	private RendererController renderers;
	private final RecordingRenderer renderer = new RecordingRenderer();
	private CameraController controller;

	@Before
	public void joinControllers() {
		egl = new EGLController(20);
		egl.setSurface(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder(), null);
		renderers = new RendererController(egl);
		renderers.addRenderer(renderer);
		controller = new CameraController(renderers::applyScreenViewport, 1280, 720);
	}

	@After
	public void release() {
		controller.finalize();
		egl.finalize();
		CameraController.cropToAspect = true;
		CropFrame.qualityLevel = CropFrame.QualityLevel.Medium;
	}

	/**
	 * Takes degrees, because the expected focal scales below are written from view angles.
	 */
	private static double tan(double degrees) {
		return Math.tan(Math.toRadians(degrees));
	}

	private static ShadowCamera shadow() {
		return Shadows.shadowOf(ShadowOpenedCamera.last());
	}

	private static String previewSize() {
		Camera.Size size = ShadowOpenedCamera.last().getParameters().getPreviewSize();
		return size.width + "x" + size.height;
	}

	private static int count(String tag, String message) {
		// Only exact messages are counted, so other logs under the same tag do not change the
		// result.
		return (int) ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals(message)).count();
	}

	@Test
	public void resumeOpensCameraAndHandsGeometryToRenderers() {
		controller.onResume();

		assertTrue(shadow().isPreviewing());
		assertEquals("640x480", previewSize());
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, ShadowOpenedCamera.last().getParameters().getFocusMode());
		List<byte[]> buffers = shadow().getAddedCallbackBuffers();
		// NV21 takes 12 bits per pixel, so each of the two buffers is 640*480*12/8 = 460800 bytes.
		assertEquals(2, buffers.size());
		assertEquals(640 * 480 * 12 / 8, buffers.get(0).length);
		assertEquals(640 * 480 * 12 / 8, buffers.get(1).length);
		// Cropped to the view: the whole 1280x720 view; the 512x288 frame of the 480 lines at the
		// fallback 45 degrees.
		assertArrayEquals(new int[] { 0, 0, 1280, 720 }, renderer.viewport);
		// tan(22.5) ≈ 0.4142, and the crop keeps 288/480 = 0.6 of the lines, so f ≈ 1/0.2485 ≈
		// 4.024. matrix[0] divides that by the aspect ratio: 4.024*720/1280 ≈ 2.263.
		double f = 1.0 / (tan(22.5) * 288 / 480);
		assertEquals(f, renderer.matrix[5], 1e-4);
		assertEquals(f * 720 / 1280, renderer.matrix[0], 1e-4);
	}

	@Test
	public void resumeStartsSquareViewOnCameraWithoutThirtyFps() {
		Camera camera = Camera.open();
		// These parameters are seen by the camera the controller opens next, so the finally block
		// restores them to keep the other tests on the defaults.
		Camera.Parameters params = camera.getParameters();
		String saved = params.flatten();
		params.set("preview-frame-rate-values", "15,24");
		params.setPreviewFrameRate(24);
		camera.setParameters(params);
		camera.release();
		try {
			controller = new CameraController(renderers::applyScreenViewport, 720, 720);
			controller.onResume();

			assertTrue(shadow().isPreviewing());
			assertEquals("640x480", previewSize());
			// With no 30 fps in the list, the expected rate is the one already set.
			assertEquals(24, ShadowOpenedCamera.last().getParameters().getPreviewFrameRate());
			assertArrayEquals(new int[] { 0, 0, 720, 720 }, renderer.viewport);
		}
		finally {
			params.unflatten(saved);
		}
	}

	@Test
	public void qualityLevelSetsTheChosenSize() {
		// Low aims at 80000 pixels: the 320x180 crop of 320x240 is closest.
		CropFrame.qualityLevel = CropFrame.QualityLevel.Low;
		controller.onResume();
		assertEquals("320x240", previewSize());
		controller.onPause();

		// High aims at 200000 pixels: a 596x336 crop of 640x480.
		CropFrame.qualityLevel = CropFrame.QualityLevel.High;
		controller.onResume();
		assertEquals("640x480", previewSize());
		// Here the crop keeps 336/480 = 0.7 of the lines, so the vertical scale falls to
		// 1/(0.4142*0.7) ≈ 3.449.
		assertEquals(1.0 / (tan(22.5) * 336 / 480), renderer.matrix[5], 1e-4);
	}

	@Test
	public void fieldOfViewFollowsPreviewWiderThanSensor() {
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		String saved = params.flatten();
		params.set("horizontal-view-angle", "60");
		params.set("vertical-view-angle", "47");
		params.set("preview-size-values", "320x240,640x480,640x360");
		camera.setParameters(params);
		camera.release();
		try {
			controller.onResume();
			// 640x360 has the view's 16:9 shape, so it is expected to win over the 4:3 sizes.
			assertEquals("640x360", previewSize());
			// 2*atan(tan(30)/(640/360)) = 36.0 degrees for the preview; the 288 middle lines of 360.
			double fov = 2 * Math.toDegrees(Math.atan(tan(30) * 360 / 640));
			assertEquals(36.0, fov, 0.05);
			// The crop keeps the 288 middle lines of 360, so the scale uses 288/360 = 0.8 of the
			// preview's angle.
			assertEquals(1.0 / (tan(fov / 2) * 288 / 360), renderer.matrix[5], 1e-4);

			// Without 640x360, 640x480: a little wider than the sensor, 46.8 degrees.
			params.set("preview-size-values", "320x240,640x480");
			// The list is changed on the shared parameters, and applyCropToAspect runs the choice
			// again, so the shorter list takes effect without a new resume.
			controller.applyCropToAspect(true);
			assertEquals("640x480", previewSize());
			fov = 2 * Math.toDegrees(Math.atan(tan(30) * 480 / 640));
			assertEquals(46.8, fov, 0.05);
			assertEquals(1.0 / (tan(fov / 2) * 288 / 480), renderer.matrix[5], 1e-4);
		}
		finally {
			params.unflatten(saved);
		}
	}

	@Test
	public void uncroppedFrameIsLetterboxedAndRefusedResizeThrows() {
		CameraController.cropToAspect = false;
		controller.onResume();

		// The whole 320x240 capture, 4:3, centred in the 1280x720 view.
		assertEquals("320x240", previewSize());
		// A 4:3 frame at the view's height of 720 is 960 wide, so it is centred at (1280-960)/2 =
		// 160.
		assertArrayEquals(new int[] { 160, 0, 960, 720 }, renderer.viewport);
		double f = 1.0 / tan(22.5);
		assertEquals(f, renderer.matrix[5], 1e-4);
		// With no crop the whole 45-degree view is shown, and the horizontal scale uses the
		// letterbox aspect 960/720.
		assertEquals(f * 720 / 960, renderer.matrix[0], 1e-4);

		// A collapsed view gives a frame of no height, which the engine refuses.
		RuntimeException e = assertThrows(RuntimeException.class, () -> controller.onSurfaceChanged(1280, 0));
		assertEquals("Failed to resize string.", e.getMessage());
	}

	@Test
	public void framesReachEngineAndBuffersAreRequeued() {
		controller.onResume();
		// A new size starts the preview again (320x240) with the first-frame callback.
		controller.onSurfaceChanged(640, 480);
		int length = 320 * 240 * 3 / 2;
		List<byte[]> queued = shadow().getAddedCallbackBuffers();
		String tag = "StringPreview.onPreviewFrame", refused = "Camera frame refused by StringOGL.";

		// The first frame only moves delivery to StringPreview.
		byte[] first = new byte[1];
		shadow().invokePreviewCallback(first);
		// Each delivered array, whatever its length, is expected back as the last queued buffer,
		// so the camera always has one to fill.
		assertSame(first, queued.get(queued.size() - 1));
		assertEquals(0, count(tag, refused));

		byte[] frame = new byte[length];
		shadow().invokePreviewCallback(frame);
		assertSame(frame, queued.get(queued.size() - 1));
		assertEquals(0, count(tag, refused));

		byte[] shorter = new byte[length - 1];
		// One byte short of 320*240*3/2 = 115200 is expected to be refused, which logs exactly one
		// warning.
		shadow().invokePreviewCallback(shorter);
		assertSame(shorter, queued.get(queued.size() - 1));
		assertEquals(1, count(tag, refused));
	}

	@Test
	public void cropToAspectRechoosesSizeAndViewport() {
		// Before onResume no camera is open, so the call is expected to throw.
		assertThrows(RuntimeException.class, () -> controller.applyCropToAspect(false));
		controller.onResume();

		assertTrue(controller.applyCropToAspect(false));
		assertEquals("320x240", previewSize());
		assertArrayEquals(new int[] { 160, 0, 960, 720 }, renderer.viewport);

		assertTrue(controller.applyCropToAspect(true));
		assertEquals("640x480", previewSize());
		assertArrayEquals(new int[] { 0, 0, 1280, 720 }, renderer.viewport);
	}

	@Test
	public void autoFocusRunsOnceUntilCompletedOrCancelled() {
		String tag = "CameraController.autoFocus", started = "Auto-focus started.";
		// Before resume there is no camera to focus, so the start fails.
		assertFalse(controller.startAutoFocus());
		controller.onResume();
		int before = count(tag, started);

		assertTrue(controller.startAutoFocus());
		assertTrue(shadow().hasRequestedAutoFocus());
		// A second start while one is running returns true but logs no new start.
		assertTrue(controller.startAutoFocus());
		assertEquals(before + 1, count(tag, started));

		shadow().invokeAutoFocusCallback(true, ShadowOpenedCamera.last());
		assertTrue(controller.startAutoFocus());
		assertEquals(before + 2, count(tag, started));

		controller.cancelAutoFocus();
		assertFalse(shadow().hasRequestedAutoFocus());

		// The mode is changed on the parameters without setParameters, and the controller is
		// expected to see it and decline, since infinity focus has no auto-focus.
		ShadowOpenedCamera.last().getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
		assertFalse(controller.startAutoFocus());
	}

	@Test
	public void pauseAndResumeAreCounted() {
		controller.onResume();
		Camera first = ShadowOpenedCamera.last();

		controller.onPause();
		assertTrue(Shadows.shadowOf(first).isReleased());
		// Two pauses need two resumes: the first resume below leaves the same camera in place, and
		// only the second opens a new one.
		controller.onPause();
		controller.onResume();
		assertSame(first, ShadowOpenedCamera.last());

		controller.onResume();
		assertNotSame(first, ShadowOpenedCamera.last());
		assertTrue(shadow().isPreviewing());

		controller.onSurfaceDestroyed();
		assertTrue(shadow().isReleased());
	}

	@Test
	public void surfaceChangesRechooseOnlyForNewSize() {
		controller.onResume();

		// Swapped: the preview size stays, the view is reported.
		controller.onSurfaceChanged(720, 1280);
		assertEquals("640x480", previewSize());
		assertArrayEquals(new int[] { 0, 0, 720, 1280 }, renderer.viewport);

		// 4:3: the whole 320x240 capture is closest to 140000 pixels.
		controller.onSurfaceCreated(640, 480);
		assertEquals("320x240", previewSize());
		assertArrayEquals(new int[] { 0, 0, 640, 480 }, renderer.viewport);
	}
}
