/*
 * Runs the library as an app would and prints what each step yields, with Robolectric in the
 * host's place. An EGLController builds an ES 2.0 context and window surface, and a
 * RendererController passes surface events to one printing renderer. A CameraController sends its
 * output geometry to that renderer through applyScreenViewport, so the camera can only report once
 * the renderers exist. The run then feeds preview frames through the shadow camera, tries
 * auto-focus, turns crop-to-aspect off, rotates, pauses and tears down. On resume the renderers go
 * before the camera; on pause the camera goes first.
 */
import android.hardware.Camera;
import android.view.SurfaceView;

import com.string.core.CameraController;
import com.string.core.EGLController;
import com.string.core.RendererController;
import com.string.core.StringRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import stubs.ShadowOpenedCamera;

/** An app's use of the library, with the host's part done by Robolectric and the stand-ins of stubs/.
 *  Run with: mvn -B test -Dtest=Example	*/
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() {
		// The app's GL view: an EGL context and a window surface from its holder.
		EGLController egl = new EGLController(20);
		// A SurfaceView's holder is enough for a window surface here, because the EGLImpl of
		// stubs/ accepts any non-null window.
		egl.setSurface(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder(), null);
		EGL10 eglApi = (EGL10) EGLContext.getEGL();
		int[] names = { EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE };
		StringBuilder sizes = new StringBuilder();
		int[] value = new int[1];
		for (int name : names) {
			// Each size is read from the config that EGLController chose; for version 20,
			// EGLControllerTest expects 8 8 8 0 16 0.
			eglApi.eglGetConfigAttrib(eglApi.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), egl.getConfig(), name, value);
			sizes.append(' ').append(value[0]);
		}
		System.out.println("EGL: GL ES 2.0 context, surface " + egl.hasSurface() + "; config R G B A depth stencil:" + sizes);

		// The app's renderer prints what it receives.
		RendererController renderers = new RendererController(egl);
		renderers.addRenderer(new StringRenderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) { System.out.println("  renderer: surface created"); }
			public void onSurfaceChanged(GL10 gl, int width, int height) { System.out.println("  renderer: surface " + width + "x" + height); }
			public void onDrawFrame(GL10 gl) { System.out.println("  renderer: draw"); }
			public void onSurfaceDestroyed() { System.out.println("  renderer: surface destroyed"); }
			public void setProjectionMatrix(float[] m) { System.out.printf("  renderer: projection first row %.4f %.4f %.4f %.4f%n", m[0], m[4], m[8], m[12]); }
			public void setViewport(int x, int y, int width, int height) { System.out.println("  renderer: viewport " + x + "," + y + " " + width + "x" + height); }
		});
		// 1280x720 is the starting view size, and the method reference is where the camera reports
		// its viewport and projection.
		CameraController camera = new CameraController(renderers::applyScreenViewport, 1280, 720);

		System.out.println("Surface 1280x720, resume:");
		renderers.onSurfaceCreated(1280, 720);
		renderers.onSurfaceChanged(1280, 720);
		renderers.onResume();
		camera.onResume();
		// After onResume has opened the device, ShadowOpenedCamera.last gives that Camera, so the
		// shadow calls below act on it.
		Camera device = ShadowOpenedCamera.last();
		ShadowCamera deviceShadow = Shadows.shadowOf(device);
		Camera.Size size = device.getParameters().getPreviewSize();
		System.out.println("Camera: preview " + size.width + "x" + size.height + ", focus " + device.getParameters().getFocusMode() + ", previewing " + deviceShadow.isPreviewing());

		// The camera delivers NV21 frames; the last one is too short.
		int length = size.width * size.height * 3 / 2;
		// NV21 takes 12 bits per pixel. With the 640x480 preview that CameraControllerTest
		// expects, a frame is 460800 bytes, and the short one is 230400.
		for (int frame : new int[] { length, length, length / 2 }) {
			// A refusal shows only as a new warning under StringPreview's log tag, so the count is
			// taken before each frame and compared after it.
			int refused = ShadowLog.getLogsForTag("StringPreview.onPreviewFrame").size();
			deviceShadow.invokePreviewCallback(new byte[frame]);
			boolean accepted = ShadowLog.getLogsForTag("StringPreview.onPreviewFrame").size() == refused;
			System.out.println("Frame of " + frame + " bytes: " + (accepted ? "accepted" : "refused") + " by the engine");
		}

		System.out.println("Auto-focus started: " + camera.startAutoFocus());
		// Delivering the result ends the running auto-focus, so the next start begins a new one
		// rather than reporting the one still running.
		deviceShadow.invokeAutoFocusCallback(true, device);
		System.out.println("Focus result delivered; started again: " + camera.startAutoFocus());
		camera.cancelAutoFocus();

		System.out.println("Crop to aspect off:");
		// Per CameraControllerTest, this chooses the preview again: 320x240 shown whole,
		// letterboxed to 960x720 at x 160.
		camera.applyCropToAspect(false);
		size = device.getParameters().getPreviewSize();
		System.out.println("Camera: preview " + size.width + "x" + size.height);

		System.out.println("Rotation to 720x1280:");
		renderers.onSurfaceChanged(720, 1280);
		// Swapping width and height keeps the preview size; per CameraControllerTest, only the
		// viewport is reported again.
		camera.onSurfaceChanged(720, 1280);
		// The surface is still created, so the renderer prints a draw.
		renderers.drawFrame();

		System.out.println("Pause:");
		// The camera is paused before the renderers, and its device is released, as the next line
		// prints.
		camera.onPause();
		renderers.onPause();
		System.out.println("Camera released: " + deviceShadow.isReleased());

		System.out.println("Surface destroyed:");
		renderers.onSurfaceDestroyed();
		camera.onSurfaceDestroyed();
		egl.setSurface(null, null);
		// After onSurfaceDestroyed this draw reaches no renderer, which matches
		// RendererControllerTest, so nothing is printed.
		renderers.drawFrame();
		System.out.println("EGL surface: " + egl.hasSurface());
		camera.finalize();
		egl.finalize();
		// The flag is static and outlives this controller, so it is set back to true, the value
		// the tests restore after each run.
		CameraController.cropToAspect = true;
	}
}
