/*
 * Single no-argument callback signalling that settings have changed.
 */
package net.dorlelio.android.pecaenc.listener;

public interface OnSettingChangeListener {

	void onSettingChanged();

}
