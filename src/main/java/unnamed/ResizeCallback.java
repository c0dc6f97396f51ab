package unnamed;

/** Notified when the camera's output frame has been resized in native code. */
public interface ResizeCallback {

	/** Called after the output frame's geometry has changed. */
	void onResize();
}
