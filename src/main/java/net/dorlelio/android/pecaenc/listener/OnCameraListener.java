/*
 * Callbacks from CameraView: preview frames, double taps, focus mode and preview size changes.
 */
package net.dorlelio.android.pecaenc.listener;

public interface OnCameraListener {
	void onCameraPreview(byte[] frameBuffer);

	void onCameraDoubleTapEvent();

	void onCameraAutoFocus(boolean autoFocus);

	void onCameraPreviewSizeChanged(int imageWidth, int imageHeight);

}
