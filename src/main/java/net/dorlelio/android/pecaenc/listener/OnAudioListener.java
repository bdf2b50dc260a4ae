/*
 * Callbacks for an audio source: a volume level and each sample buffer.
 */
package net.dorlelio.android.pecaenc.listener;

import java.nio.ShortBuffer;

public interface OnAudioListener {
	void onAudioVolume(int volume);

	void onAudioBuffer(ShortBuffer audioBuffer);
}
