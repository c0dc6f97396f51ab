package unnamed;

/** Receives the life cycle events that an application's OpenGL view forwards to a controller. */
public interface LifecycleListener {

	/** Called when the application is paused. */
	void onPause();

	/** Called when the application is resumed. */
	void onResume();

	/** Called when the view's surface changes size.
	 * @param width		New surface width in pixels.
	 * @param height	New surface height in pixels.	*/
	void onSurfaceChanged(int width, int height);

	/** Called when the view's surface is created.
	 * @param width		Surface width in pixels.
	 * @param height	Surface height in pixels.	*/
	void onSurfaceCreated(int width, int height);

	/** Called when the view's surface is destroyed. */
	void onSurfaceDestroyed();
}
