package com.string.core;

import android.opengl.EGL14;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/** Wraps and manages EGL-related objects.
 */
public class EGLController {
	
	//*** JNI-accessed functions **********************************************************************************************************************
	/** Sets current EGL display and surface in native code.
	 *  @return	False on failure.	*/
	public static native boolean configSetEGLDisplaySurface(Object Display, Object Surface);
	//*** End of JNI-accessed functions ***************************************************************************************************************
	

	//*** Variables ***********************************************************************************************************************************

	/** EGL object. */
	private EGL10 egl = null;
	/** EGL display. */
	private EGLDisplay display = null;
	/** EGL surface. */
	private EGLSurface surface = null;
	/** EGL config. */
	private EGLConfig config = null;
	/** EGL context. */
	private EGLContext context = null;
	/** OpenGL interface. */
	private GL10 gl = null;

	//*** End of variables ****************************************************************************************************************************
	
	static {
		System.loadLibrary("NativeStringOGL");
	}
	
	// Initializes the egl.
	private void initialize(int OpenGLESVersion, EGLDisplay display, EGLConfig config, EGLContext context, EGLSurface surface) {
		// Create egl object.
		if (egl == null) {
			// Skipped when the display-creating constructor already set egl, which keeps its
			// initialized display.
			egl = (EGL10)EGLContext.getEGL();

			// Create egl display.
			if (display != null) {
				this.display = display;
			}
			else {
				this.display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			}
			int[] Version = new int[2];
			egl.eglInitialize(this.display, Version);
		}
		
		// Create egl config.
		if (config != null) {
			this.config = config;
		}
		else {
			int[] ConfigAttributes = {
				EGL10.EGL_RENDERABLE_TYPE, OpenGLESVersion >= 20 ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT,
				EGL10.EGL_NONE
			};
			// Retrieve config count.
			int[] ConfigCount = new int[1];
			// The first call with a null array only returns the match count, used to size the
			// second call.
			egl.eglChooseConfig(this.display, ConfigAttributes, null, 0, ConfigCount);
			
			if (ConfigCount[0] > 0) {
				// Call egl choose config again to retrieve all matching configs.
				EGLConfig[] Configs = new EGLConfig[ConfigCount[0]];
				egl.eglChooseConfig(this.display, ConfigAttributes, Configs, ConfigCount[0], ConfigCount);
				// Takes the first match in the order EGL returns them.
				this.config = Configs[0];
			}
			else {
				throw new RuntimeException("No usable EGL configs found, probably bad GL version.");
			}
		}

		// Create egl context.
		if (context != null) {
			this.context = context;
		}
		else {
			int[] ContextAttributes = {
				EGL14.EGL_CONTEXT_CLIENT_VERSION, OpenGLESVersion / 10,
				EGL10.EGL_NONE
			};
			this.context = egl.eglCreateContext(this.display, this.config, EGL10.EGL_NO_CONTEXT, ContextAttributes);
			if ((this.context == null) || (this.context == EGL10.EGL_NO_CONTEXT)) {
				throw new RuntimeException("Unable to create EGL context");
			}
		}
		
		if (surface != null) {
			setSurface(null, surface);
		}
	}

	/** Create EGL context, surface, etc for OpenGLESVersion version device.
	 *  @param OpenGLESVersion	OpenGL ES version times ten (10 for 1.x, 20 for 2.0).	*/
	public EGLController(int OpenGLESVersion) {
		// Create egl object.
		egl = (EGL10)EGLContext.getEGL();

		// Create egl display.
		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] Version = new int[2];
		egl.eglInitialize(display, Version);
		
		// Create egl config.
		config = chooseConfig(egl, display, OpenGLESVersion);
		// chooseConfig returns null when no config supports the requested ES version.
		if (config == null) {
		    throw new IllegalArgumentException("Cannot find an EGL config which matches the given parameters.");
		}
		
		// Create other members.
		initialize(OpenGLESVersion, display, config, null, null);
	}

	/** Constructs EGL controller from provided objects. If any of display, config or context is null, new object is created.
	 *  @param OpenGLESVersion	OpenGL ES version times ten (10 for 1.x, 20 for 2.0).
	 *  @param display		EGL display object.
	 *  @param config		EGL config object.
	 *  @param context		EGL context object.
	 *  @param surface		EGL surface object.	*/
	public EGLController(int OpenGLESVersion, EGLDisplay display, EGLConfig config, EGLContext context, EGLSurface surface) {
		initialize(OpenGLESVersion, display, config, context, surface);
	}
	
	/** Returns true if controller has been initialized with valid surface.	*/
	public final boolean hasSurface() {
		return (surface != null) && (surface!= EGL10.EGL_NO_SURFACE);
	}
	
	/** Sets the external EGL surface object. All OpenGL will be done on this surface.
	 *  @param holder	If null and no surface is given, current surface object will be destroyed.
	 *  @param surface	If this object is specified, it'll be used as EGL surface.
	 *  				Otherwise, a new window surface will be created from the holder.	*/
	public final void setSurface(SurfaceHolder holder, EGLSurface surface) {
		// Create egl surface.
		if ((holder == null) && (surface == null)) {
			// Unbind and destroy surface.
			if ((this.surface != null) && (this.surface != EGL10.EGL_NO_SURFACE)) {
				// The surface must be unbound from the context before it can be destroyed.
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, this.surface);
				this.surface = EGL10.EGL_NO_SURFACE;
			}
		}
		else {
			if (surface != null) {
				this.surface = surface;
			}
			else {
				if (holder == null) {
					throw new IllegalArgumentException("Cannot create surface from null holder.");
				}
				this.surface = egl.eglCreateWindowSurface(display, config, holder, null);
				if ((this.surface == null) || (this.surface == EGL10.EGL_NO_SURFACE)) {
					throw new RuntimeException("Unable to create EGL surface");
				}
			}
			
			// Bind context and surface.
			if (!egl.eglMakeCurrent(display, this.surface, this.surface, context)) {
				throw new RuntimeException("Unable to make EGL current");
			}
		}

		// Notify native code of the display/surface pair.
		if (!configSetEGLDisplaySurface(display, this.surface)) {
			throw new RuntimeException("Failed to set EGL context in StringOGL.");
		}

		// Keep gl object in sync with the current context.
		gl = (GL10)context.getGL();

	}
	
	
	/** Chooses the best matching EGL config.
	 *  @param egl					egl interface
	 *  @param display				a valid egl display object
	 *  @param OpenGLESVersion	OpenGL ES version times ten on which config will be used
	 *  @return	valid EGLConfig on success, null on failure	*/
	private static EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, int OpenGLESVersion) {
		int[] ConfigAttribs = new int[] {
			EGL10.EGL_RENDERABLE_TYPE, OpenGLESVersion >= 20 ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT,
			EGL10.EGL_NONE
		};

		// Retrieve config count.
		int[] ConfigCount = new int[1];
		egl.eglChooseConfig(display, ConfigAttribs, null, 0, ConfigCount);

		// Call egl choose config again to retrieve all configs matching configAttribs.
		EGLConfig[] Configs = new EGLConfig[ConfigCount[0]];
		// Zero matches give an empty array, so no config is scored and null is returned.
		egl.eglChooseConfig(display, ConfigAttribs, Configs, ConfigCount[0], ConfigCount);
		
		// Find best matching config.
		float BaseScore = 0.0f, Score, MinScore = Float.MAX_VALUE;
		EGLConfig Best = null;
		// Reused for every attribute query; each call overwrites Value[0].
		int[] Value = new int[1];
		for (EGLConfig Config : Configs) {
			// Check if config supports the requested OpenGL ES version.
			egl.eglGetConfigAttrib(display, Config, EGL10.EGL_RENDERABLE_TYPE, Value);
			boolean Supports1 = 0 != (Value[0] & EGL14.EGL_OPENGL_ES_BIT);
			boolean Supports2 = 0 != (Value[0] & EGL14.EGL_OPENGL_ES2_BIT);
			if ((OpenGLESVersion < 20) ? !Supports1 : !Supports2) {
				continue;
			}
			Score = BaseScore;
			
			// Check red size.
			egl.eglGetConfigAttrib(display, Config, EGL10.EGL_RED_SIZE, Value);
			// Scores distance from RGB565 with no alpha. For example, RGBA8888 with 8-bit stencil
			// and 24-bit depth scores 3+2+3+8+0.8+8 = 24.8, while RGB565 with depth 16 scores 0.
			Score += Math.abs(5 - Value[0]);

			// Check green size.
			egl.eglGetConfigAttrib(display, Config, EGL10.EGL_GREEN_SIZE, Value);
			Score += Math.abs(6 - Value[0]);

			// Check blue size.
			egl.eglGetConfigAttrib(display, Config, EGL10.EGL_BLUE_SIZE, Value);
			Score += Math.abs(5 - Value[0]);

			// Check alpha size.
			egl.eglGetConfigAttrib(display, Config, EGL10.EGL_ALPHA_SIZE, Value);
			Score += Math.abs(0 - Value[0]);
			
			// Check stencil size.
			egl.eglGetConfigAttrib(display, Config, EGL10.EGL_STENCIL_SIZE, Value);
			Score += Math.abs(0 - Value[0]) * 0.1;

			// Check depth size.
			egl.eglGetConfigAttrib(display, Config, EGL10.EGL_DEPTH_SIZE, Value);
			// A zero depth size is heavily penalized, so depthless configs are chosen only when
			// nothing else matches.
			Score += Value[0] == 0 ? 1000.0f : Math.abs(16 - Value[0]);
			
			// Store so far best config.
			if ((Score < MinScore) || (Best == null)) {
				MinScore = Score;
				Best = Config;
			}
		}
		return Best;
	}
	
	/** Destroys internal egl surface, context etc. */
	@Override
	public void finalize() {
		if (egl != null) {
			// Remove egl display / surface linkage from native code.
			if (!configSetEGLDisplaySurface(null, null)) {
				throw new RuntimeException("Failed to de-initialize EGL in StringOGL.");
			}

			// Unbind and destroy egl surface.
			if ((surface != null) && (surface!= EGL10.EGL_NO_SURFACE)) {
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
				surface = EGL10.EGL_NO_SURFACE;
			}
			
			// Release egl context.
			if ((context != null) && (context != EGL10.EGL_NO_CONTEXT)) {
				egl.eglDestroyContext(display, context);
				context = EGL10.EGL_NO_CONTEXT;
			}
			
			// Release display resources
			if ((display != null) && (display != EGL10.EGL_NO_DISPLAY)) {
				// Terminated last, after the surface and context that belong to it.
				egl.eglTerminate(display);
				display = EGL10.EGL_NO_DISPLAY;
			}

			// null-out egl and gl.
			egl = null;
			gl = null;
		}
	}
	
	/** @return	Returns OpenGL interface object of the current context, to be used to perform OpenGL calls.	*/
	public final GL10 getGL() {
		return gl;
	}
	
	/** Returns current egl config. */
	public final EGLConfig getConfig() {
		return config;
	}
}
