/*
 * Mutable holder for encoder settings; CameraView.getParam fills every field except format.
 */
package net.dorlelio.android.pecaenc.media;

public class EncodeParam {
	public int bitrate;
	public int portrait;
	public int width;
	public int height;
	public int framerate;
	public String format;
}
