/*
 * Wraps TextToSpeech. The engine starts asynchronously, and onInit selects Japanese when available
 * and, on success, registers a completion listener and sets ready. speach queues messages with
 * QUEUE_ADD and counts pending ones, while completions decrement the count and stop flushes and
 * resets it. Synchronized methods guard the count between callers and the callback thread.
 */
package net.dorlelio.android.pecaenc;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class Tts implements TextToSpeech.OnInitListener {
	final static String LOG_TAG = "PecaEncTts";
	private TextToSpeech tts;
	private MainActivity activity;
	private int utteranceID = 0;
	private int queueCount = 0;
	private boolean ready = false;

	public Tts(MainActivity activity) {
		this.activity = activity;
		try {
			tts = new TextToSpeech(activity, this);
		} catch (Exception e) {
			tts = null;
		}
	}

	public synchronized void stop() {
		if (tts != null) {
			tts.stop();
			queueCount = 0;
		}
	}

	public void shutdown() {
		if (tts != null) {
			tts.shutdown();
		}
	}

	public synchronized void speach(String msg) {
		if (ready) {
			queueCount++;
			// For example, a 150-character message becomes its first 100 characters, a space and
			// the resource notice.
			if (msg.length() > 110) {
				msg = msg.substring(0, 100)
						+ " "
						+ activity
						.resourceIDToString(R.string.tts_110over_msg);
			}
			HashMap<String, String> param = new HashMap<String, String>();
			// The utterance ID in this map is what makes the engine report completion to the
			// listener.
			param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
					String.valueOf(utteranceID++));
			if (queueCount > 5) {
				tts.setSpeechRate(1.5f);
			} else {
				tts.setSpeechRate(1.0f);
			}
			tts.speak(msg, TextToSpeech.QUEUE_ADD, param);
		}
	}

	private synchronized void onSpeechCompleted() {
		// Utterances flushed by stop() still report completion; the count stays at zero.
		if (queueCount > 0) {
			queueCount--;
		}
		Log.d(LOG_TAG, "Speech Completed");
	}

	@Override
	public void onInit(int status) {
		Locale locale = Locale.JAPAN;
		if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
			tts.setLanguage(locale);
		}
		if (status == TextToSpeech.SUCCESS) {
			tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
				@Override public void onUtteranceCompleted(String utteranceId) {
					onSpeechCompleted();
				}
			});
			ready = true;
		}
	}
}
