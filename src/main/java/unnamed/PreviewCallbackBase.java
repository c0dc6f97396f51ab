package unnamed;

/** Base class of the camera preview callbacks. */
public abstract class PreviewCallbackBase {
}
