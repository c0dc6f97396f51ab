/*
 * Stand-in for the device's EGL driver: replaces Android's EGLImpl on the test class path, where the
 * real one needs the device's native code. It keeps in memory one default display, a fixed table of
 * configs (this device serves GL ES 1.x and 2.0, not 3.0), contexts and window surfaces. Nothing is
 * drawn. Uses java.* and javax.microedition.khronos.* types only.
 */
package com.google.android.gles_jni;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
	private static final int ES_BIT = 0x01, ES2_BIT = 0x04, ES3_BIT = 0x40;
	private static final int CONTEXT_CLIENT_VERSION = 0x3098;

	private static final class Display extends EGLDisplay {
	}

	private static final class Surface extends EGLSurface {
	}

	private static final class Config extends EGLConfig {
		final int red, green, blue, alpha, depth, stencil, renderable;

		Config(int red, int green, int blue, int alpha, int depth, int stencil, int renderable) {
			this.red = red; this.green = green; this.blue = blue; this.alpha = alpha;
			this.depth = depth; this.stencil = stencil; this.renderable = renderable;
		}
	}

	/** The device's configs, in the order the driver lists them. */
	private static final Config[] CONFIGS = {
		new Config(8, 8, 8, 8, 24, 8, ES_BIT | ES2_BIT),
		new Config(5, 6, 5, 0, 16, 0, ES_BIT),
		new Config(5, 6, 5, 0, 0, 0, ES2_BIT),
		new Config(8, 8, 8, 0, 16, 0, ES2_BIT),
		new Config(8, 8, 8, 8, 16, 0, ES_BIT),
	};

	private final Display display = new Display();
	private boolean initialized;
	private long nextHandle = 1;
	private final Set<EGLContext> contexts = new HashSet<>();
	private final Set<EGLSurface> surfaces = new HashSet<>();

	private boolean valid(EGLDisplay d) {
		return d == display && initialized;
	}

	@Override
	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return nativeDisplay == EGL_DEFAULT_DISPLAY ? display : EGL_NO_DISPLAY;
	}

	@Override
	public boolean eglInitialize(EGLDisplay d, int[] version) {
		if (d != display) {
			return false;
		}
		initialized = true;
		if (version != null) {
			// The version is always 1.4 here, whereas a driver reports its own.
			version[0] = 1;
			version[1] = 4;
		}
		return true;
	}

	@Override
	public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
		if (!valid(d)) {
			return false;
		}
		int wanted = 0;
		// Only EGL_RENDERABLE_TYPE is matched, and the other attributes are ignored; matches keep
		// the table's order instead of the sort that the EGL standard sets.
		for (int i = 0; attribs != null && attribs[i] != EGL_NONE; i += 2) {
			if (attribs[i] == EGL_RENDERABLE_TYPE) {
				wanted = attribs[i + 1];
			}
		}
		List<Config> matches = new ArrayList<>();
		for (Config c : CONFIGS) {
			if ((c.renderable & wanted) == wanted) {
				matches.add(c);
			}
		}
		int n = configs == null ? matches.size() : Math.min(size, matches.size());
		for (int i = 0; configs != null && i < n; ++i) {
			configs[i] = matches.get(i);
		}
		count[0] = n;
		return true;
	}

	@Override
	public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
		if (!valid(d) || !(config instanceof Config)) {
			return false;
		}
		Config c = (Config) config;
		switch (attribute) {
			case EGL_RED_SIZE: value[0] = c.red; return true;
			case EGL_GREEN_SIZE: value[0] = c.green; return true;
			case EGL_BLUE_SIZE: value[0] = c.blue; return true;
			case EGL_ALPHA_SIZE: value[0] = c.alpha; return true;
			case EGL_DEPTH_SIZE: value[0] = c.depth; return true;
			case EGL_STENCIL_SIZE: value[0] = c.stencil; return true;
			case EGL_RENDERABLE_TYPE: value[0] = c.renderable; return true;
			// Any attribute other than these seven gives false here, though EGL defines many more
			// for every config.
			default: return false;
		}
	}

	@Override
	public EGLContext eglCreateContext(EGLDisplay d, EGLConfig config, EGLContext share, int[] attribs) {
		if (!valid(d) || !(config instanceof Config)) {
			return EGL_NO_CONTEXT;
		}
		// The share context is ignored here, so contexts never share objects as they would under
		// EGL.
		int version = 1;
		for (int i = 0; attribs != null && attribs[i] != EGL_NONE; i += 2) {
			if (attribs[i] == CONTEXT_CLIENT_VERSION) {
				version = attribs[i + 1];
			}
		}
		int needed = version == 1 ? ES_BIT : version == 2 ? ES2_BIT : version == 3 ? ES3_BIT : -1;
		if (needed < 0 || (((Config) config).renderable & needed) == 0) {
			return EGL_NO_CONTEXT;
		}
		EGLContext context = new EGLContextImpl(nextHandle++);
		contexts.add(context);
		return context;
	}

	@Override
	public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig config, Object window, int[] attribs) {
		// Any non-null window is accepted here, whereas Android's EGLImpl takes only a Surface,
		// SurfaceView, SurfaceHolder or SurfaceTexture and throws for other objects.
		if (!valid(d) || !(config instanceof Config) || window == null) {
			return EGL_NO_SURFACE;
		}
		EGLSurface surface = new Surface();
		surfaces.add(surface);
		return surface;
	}

	@Override
	public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext context) {
		if (!valid(d)) {
			return false;
		}
		if (draw == EGL_NO_SURFACE && read == EGL_NO_SURFACE && EGL_NO_CONTEXT.equals(context)) {
			return true;
		}
		return surfaces.contains(draw) && surfaces.contains(read) && contexts.contains(context);
	}

	@Override
	public boolean eglDestroySurface(EGLDisplay d, EGLSurface surface) {
		return valid(d) && surfaces.remove(surface);
	}

	@Override
	public boolean eglDestroyContext(EGLDisplay d, EGLContext context) {
		return valid(d) && contexts.remove(context);
	}

	@Override
	public boolean eglTerminate(EGLDisplay d) {
		if (d != display) {
			return false;
		}
		initialized = false;
		return true;
	}

	// Not used by the library.

	@Override
	public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { throw new UnsupportedOperationException(); }
	@Override
	public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { throw new UnsupportedOperationException(); }
	@Override
	public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { throw new UnsupportedOperationException(); }
	@Override
	public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { throw new UnsupportedOperationException(); }
	@Override
	public EGLContext eglGetCurrentContext() { throw new UnsupportedOperationException(); }
	@Override
	public EGLDisplay eglGetCurrentDisplay() { throw new UnsupportedOperationException(); }
	@Override
	public EGLSurface eglGetCurrentSurface(int r) { throw new UnsupportedOperationException(); }
	/**
	 * Throws here, whereas EGL returns the last error code.
	 */
	@Override
	public int eglGetError() { throw new UnsupportedOperationException(); }
	@Override
	public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { throw new UnsupportedOperationException(); }
	@Override
	public String eglQueryString(EGLDisplay d, int n) { throw new UnsupportedOperationException(); }
	@Override
	public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { throw new UnsupportedOperationException(); }
	@Override
	public boolean eglReleaseThread() { throw new UnsupportedOperationException(); }
	@Override
	public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { throw new UnsupportedOperationException(); }
	@Override
	public boolean eglWaitGL() { throw new UnsupportedOperationException(); }
	@Override
	public boolean eglWaitNative(int e, Object b) { throw new UnsupportedOperationException(); }
}
