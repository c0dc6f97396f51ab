/*
 * Checks EGLController against the in-memory EGLImpl: config choice per GL ES version, adoption of
 * a caller's config, context and surface, window surfaces made and dropped by setSurface, and
 * teardown by finalize. The test calls the same EGL10 instance as the controller, so display state
 * is shared; a finalize terminates the display for the test's own calls as well.
 */
package com.string.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.opengl.EGL14;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class EGLControllerTest {
	/**
	 * EGLContext.getEGL returns one shared instance, so these calls see the objects that the
	 * controller creates and destroys.
	 */
	private final EGL10 egl = (EGL10) EGLContext.getEGL();
	private final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

	/** Red, green, blue, alpha, depth and stencil sizes of a config. */
	private int[] sizes(EGLConfig config) {
		// The order matches the expected arrays: R, G, B, A, depth, stencil.
		int[] names = { EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE };
		int[] sizes = new int[names.length], value = new int[1];
		for (int i = 0; i < names.length; ++i) {
			// This fails if the config did not come from this EGL or if the attribute is unknown
			// to it.
			assertTrue(egl.eglGetConfigAttrib(display, config, names[i], value));
			sizes[i] = value[0];
		}
		return sizes;
	}

	@Test
	public void picksBestScoringConfigForVersion() {
		EGLController es2 = new EGLController(20);
		// The device lists RGBA8888/24/8 first; RGB888 with 16-bit depth is closest to RGB565/16.
		assertArrayEquals(new int[] { 8, 8, 8, 0, 16, 0 }, sizes(es2.getConfig()));
		es2.finalize();

		EGLController es1 = new EGLController(10);
		// Among the table's ES 1.x configs (8888/24/8, 565/16 and 8888/16), the one that matches
		// RGB565/16 exactly is expected.
		assertArrayEquals(new int[] { 5, 6, 5, 0, 16, 0 }, sizes(es1.getConfig()));
		es1.finalize();

		// This ES 2.0 device has a config but no context for ES 3.
		RuntimeException e = assertThrows(RuntimeException.class, () -> new EGLController(30));
		assertEquals("Unable to create EGL context", e.getMessage());
	}

	/** A config, context and window surface made by a caller. */
	private Object[] callersObjects() {
		// The display must be initialized before configs, contexts or surfaces can be made, and an
		// earlier finalize may have terminated it.
		egl.eglInitialize(display, new int[2]);
		EGLConfig[] configs = new EGLConfig[1];
		// Matches come in table order, so the first ES 2.0 config, 8888/24/8, is the one returned.
		egl.eglChooseConfig(display, new int[] { EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE }, configs, 1, new int[1]);
		EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
		EGLSurface surface = egl.eglCreateWindowSurface(display, configs[0], new SurfaceView(RuntimeEnvironment.getApplication()).getHolder(), null);
		return new Object[] { configs[0], context, surface };
	}

	@Test
	public void usesGivenObjects() {
		Object[] given = callersObjects();
		EGLController controller = new EGLController(20, display, (EGLConfig) given[0], (EGLContext) given[1], (EGLSurface) given[2]);

		assertSame(given[0], controller.getConfig());
		// The same GL object shows that the controller works in the given context rather than
		// making its own.
		assertSame(((EGLContext) given[1]).getGL(), controller.getGL());
		assertTrue(controller.hasSurface());
		controller.finalize();
	}

	@Test
	public void setSurfaceCreatesAndDestroysWindowSurface() {
		EGLController controller = new EGLController(20);
		assertFalse(controller.hasSurface());
		// Without a window surface the controller is expected to give no GL.
		assertNull(controller.getGL());

		controller.setSurface(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder(), null);
		assertTrue(controller.hasSurface());
		assertTrue(controller.getGL() instanceof GL10);

		controller.setSurface(null, null);
		assertFalse(controller.hasSurface());
		controller.finalize();
	}

	@Test
	public void finalizeDestroysSurfaceAndContext() {
		Object[] given = callersObjects();
		EGLController controller = new EGLController(20, display, (EGLConfig) given[0], (EGLContext) given[1], (EGLSurface) given[2]);
		controller.finalize();

		assertFalse(controller.hasSurface());
		assertNull(controller.getGL());
		// Terminated: nothing is done on the display until it is initialized again.
		assertFalse(egl.eglChooseConfig(display, new int[] { EGL10.EGL_NONE }, null, 0, new int[1]));
		egl.eglInitialize(display, new int[2]);
		// The display is initialized again so that these false results come from the surface and
		// context having been destroyed by finalize, not from the display check.
		assertFalse(egl.eglDestroySurface(display, (EGLSurface) given[2]));
		assertFalse(egl.eglDestroyContext(display, (EGLContext) given[1]));
	}
}
