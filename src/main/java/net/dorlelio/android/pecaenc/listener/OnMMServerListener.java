/*
 * Single callback that carries a response string for a direct URL.
 */
package net.dorlelio.android.pecaenc.listener;

public interface OnMMServerListener {

	void onMmsDirectUrl(String response);

}
