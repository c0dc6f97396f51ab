/*
 * Checks that every added renderer gets the same surface events, with the controller's GL and
 * config. It also checks that drawFrame reaches renderers only between onSurfaceCreated and
 * onSurfaceDestroyed, and that a null EGLController is rejected.
 */
package com.string.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.view.SurfaceView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RendererControllerTest {

	@Test
	public void surfaceEventsReachEveryRendererAndDrawOnlyWhileCreated() {
		EGLController egl = new EGLController(20);
		egl.setSurface(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder(), null);
		RendererController controller = new RendererController(egl);
		RecordingRenderer first = new RecordingRenderer(), second = new RecordingRenderer();
		controller.addRenderer(first);
		controller.addRenderer(second);

		// Called before the surface is created, this draw is expected to reach no renderer, so
		// each list holds a single "draw".
		controller.drawFrame();
		controller.onSurfaceCreated(1280, 720);
		controller.onSurfaceChanged(1280, 720);
		controller.drawFrame();
		controller.onSurfaceDestroyed();
		controller.drawFrame();

		for (RecordingRenderer renderer : Arrays.asList(first, second)) {
			assertEquals(Arrays.asList("created", "changed 1280x720", "draw", "destroyed"), renderer.events);
			// The renderers are expected to get the EGL controller's own GL and config objects,
			// not copies.
			assertSame(egl.getGL(), renderer.gl);
			assertSame(egl.getConfig(), renderer.config);
		}
		egl.finalize();
	}

	@Test
	public void refusesNullEglController() {
		assertThrows(IllegalArgumentException.class, () -> new RendererController(null));
	}
}
