/*
 * Pairs a camera preview size with its crop and a score. The reversed compareTo means a plain sort
 * puts the best candidate at index 0.
 */
package unnamed;

import android.hardware.Camera;

import com.string.core.CameraController;

/** A camera preview size with its crop and score. Sorting puts the highest score first. */
public class PreviewCandidate implements Comparable<PreviewCandidate> {

	/** Capture size as reported by the camera. */
	public Camera.Size size;
	/** Crop of the capture that is processed. */
	public CropFrame frame;
	/** Score of the candidate; higher is better. */
	public float score;

	/** Creates a preview candidate.
	 * @param owner	Camera controller that owns the candidate.
	 * @param size	Capture size.
	 * @param frame	Crop of the capture.
	 * @param score	Score of the candidate.	*/
	public PreviewCandidate(CameraController owner, Camera.Size size, CropFrame frame, float score) {
		this.size  = size;
		this.frame = frame;
		this.score = score;
	}

	/** Orders candidates from the highest score to the lowest. */
	@Override
	public int compareTo(PreviewCandidate other) {
		// The arguments are swapped so the order is descending: scores 0.9 and 0.5 give
		// compare(0.9, 0.5) = 1 for the 0.5 candidate, which sorts it after. Float.compare ranks
		// NaN above all, so NaN would come first.
		return Float.compare(other.score, score);
	}
}
