package unnamed;

import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;

import com.string.core.CameraController;
import com.string.core.previews.StringPreview;

public final class PreviewBufferCallback extends PreviewCallbackBase implements PreviewCallback {
        
    private CameraController controller;
    
    public PreviewBufferCallback(CameraController controller) {
        this.controller = controller;
    }

    // On the first frame, hand preview delivery over to a buffered StringPreview
    // callback and give the received buffer back to the camera for reuse.
    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        // Replacing the callback means this method runs once.
        camera.setPreviewCallbackWithBuffer(new StringPreview(controller));
        // Buffered callbacks only receive frames while a queued buffer is available, so this
        // frame's array seeds the queue.
        camera.addCallbackBuffer(data);
    }
}
