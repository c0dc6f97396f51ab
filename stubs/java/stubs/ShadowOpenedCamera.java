/*
 * Camera stand-in: Robolectric's ShadowCamera, remembering the camera that Camera.open() last
 * returned so that a test or the example can deliver frames and auto-focus results to the camera
 * that CameraController opened, and refusing a preview frame rate that the camera does not list, as
 * a camera driver does. Named in src/test/resources/robolectric.properties.
 */
package stubs;

import android.hardware.Camera;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowOpenedCamera extends ShadowCamera {
	private static Camera last;

	@Implementation
	protected static Camera open() {
		last = ShadowCamera.open();
		return last;
	}

	@Implementation
	protected void setParameters(Camera.Parameters params) {
		List<Integer> rates = params.getSupportedPreviewFrameRates();
		// Only the frame rate is checked, not when no rates are listed; real drivers may reject
		// other settings.
		if ((rates != null) && !rates.contains(params.getPreviewFrameRate())) {
			throw new RuntimeException("setParameters failed");
		}
		super.setParameters(params);
	}

	/** The camera that Camera.open() returned last. */
	public static Camera last() {
		return last;
	}
}
