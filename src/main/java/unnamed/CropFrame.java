/*
 * Holds one crop of a capture as a pixel offset and size. The quality level is static, so it
 * applies to every controller; the tests expect Low, Medium and High to aim at 80000, 140000 and
 * 200000 pixels.
 */
package unnamed;

import android.graphics.Point;

import com.string.core.CameraController;

/** Crop of a camera capture that is processed and displayed. */
public class CropFrame {

	/** Processing quality levels; each sets the pixel count that a crop aims for. */
	public enum QualityLevel { Low, Medium, High }

	/** Quality level used when preview candidates are scored. */
	public static QualityLevel qualityLevel = QualityLevel.Medium;

	/** Offset of the crop inside the capture, in pixels. */
	public Point offset;
	/** Size of the crop, in pixels. */
	public Point size;

	/** Creates a crop of a capture.
	 * @param owner		Camera controller that owns the crop.
	 * @param offset	Offset of the crop inside the capture.
	 * @param size		Size of the crop.	*/
	public CropFrame(CameraController owner, Point offset, Point size) {
		// The points are stored as given, not copied, so a caller that later changes them changes
		// this crop.
		this.offset = offset;
		this.size   = size;
	}

	/** Returns the current quality level. */
	public static QualityLevel getQualityLevel() {
		return qualityLevel;
	}
}
