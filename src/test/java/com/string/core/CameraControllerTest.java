package com.string.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.Shadows;

import stubs.ShadowOpenedCamera;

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
	}

	private static double tan(double degrees) {
		return Math.tan(Math.toRadians(degrees));
	}

	@Test
	public void resumeOpensCameraAndHandsGeometryToRenderers() {
		controller.onResume();

		Camera camera = ShadowOpenedCamera.last();
		ShadowCamera shadow = Shadows.shadowOf(camera);
		assertTrue(shadow.isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();
		assertEquals(640, size.width);
		assertEquals(480, size.height);
		// Cropped to the view: the whole 1280x720 view; the 512x288 frame of the 480 lines at the
		// fallback 45 degrees.
		assertArrayEquals(new int[] { 0, 0, 1280, 720 }, renderer.viewport);
		double f = 1.0 / (tan(22.5) * 288 / 480);
		assertEquals(f, renderer.matrix[5], 1e-4);
		assertEquals(f * 720 / 1280, renderer.matrix[0], 1e-4);
	}
}
