/*
 * Callbacks reporting an encoding failure and a frames-per-second value.
 */
package net.dorlelio.android.pecaenc.listener;

public interface OnEncodeListener {
	public void onEncodeError();

	public void onEncodeFps(int fps);
}
