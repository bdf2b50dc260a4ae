/*
 * Callbacks for service connection and disconnection, and for Bluetooth start and stop.
 */
package net.dorlelio.android.pecaenc.listener;

public interface OnServiceListener {

	void onServiceDisconnected();

	void onServiceConnected();

	void onBluetoothStart();

	void onBluetoothStop();

}
