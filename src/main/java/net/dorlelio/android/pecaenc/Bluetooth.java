/*
 * Turns voice recognition on a connected Bluetooth headset on and off and reports the result to an
 * OnServiceListener. The constructor asks the default adapter for a headset profile proxy, which
 * arrives later through the service callback and is kept in mBluetoothHeadset. Until it arrives,
 * start and stop only report state. start and stop toggle the run flag, which is all that
 * isBluetoothOn exposes, and onReceive calls them on headset connect and disconnect broadcasts.
 */
package net.dorlelio.android.pecaenc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.dorlelio.android.pecaenc.listener.OnServiceListener;

public class Bluetooth extends BroadcastReceiver {
	final static String LOG_TAG = "PecaEncBluetooth";

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set only by the profile callback; null before the proxy connects and after it disconnects,
	 * which makes start and stop skip all headset work.
	 */
	private BluetoothHeadset mBluetoothHeadset;
	private BluetoothProfile.ServiceListener mProfileListener;

	private OnServiceListener listener;
	private Context context = null;
	
	private boolean run = false;
	
	/*
	 * コンストラクタ
	 * @param context
	 */
	public Bluetooth(Context context) {
		this.context = context;
		init();
	}
	
	/**
	 * getDefaultAdapter returns null on devices without Bluetooth; then no proxy is requested and
	 * the headset stays null for good.
	 */
	private void init() {
		try {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter != null) {
				mProfileListener = new BluetoothProfile.ServiceListener() {
	                @Override
	                public void onServiceConnected(int profile, BluetoothProfile proxy) {
	                    if (profile == BluetoothProfile.HEADSET) {
	                        mBluetoothHeadset = (BluetoothHeadset) proxy;
	                    }
	                }
	                @Override
	                public void onServiceDisconnected(int profile) {
	                    if (profile == BluetoothProfile.HEADSET) {
	                        mBluetoothHeadset = null;
	                    }
	                }
	            };
	            // The proxy is delivered later through the callback, not returned here, so
	            // mBluetoothHeadset is still null right after construction.
	            mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reports the current run state to the new listener at once, so it need not wait for the next
	 * change.
	 */
	public void setServiceListener(OnServiceListener listener) {
		this.listener = listener;
		if (listener != null && isBluetoothOn()) {
			listener.onBluetoothStart();
		}
		else if (listener != null) {
			listener.onBluetoothStop();
		}
	}
	
	public void start() {
		try {
			// Already running: only re-reports the start, without touching voice recognition
			// again.
			if (run && listener != null) {
				listener.onBluetoothStart();
			}
			if ((mBluetoothHeadset != null) && !run) {
				if (mBluetoothHeadset.getConnectedDevices().size() > 0) {
					// `run` becomes true only once a connected device is started, so a headset that
					// connects later is started by its connect broadcast.
					run = true;
					BluetoothDevice mBluetoothDevice = mBluetoothHeadset.getConnectedDevices().get(0);
					// Recognition is stopped before it is started, so a session still open on the
					// first connected device is ended first.
					mBluetoothHeadset.stopVoiceRecognition(mBluetoothDevice);
					mBluetoothHeadset.startVoiceRecognition(mBluetoothDevice);
					if (listener != null) {
						listener.onBluetoothStart();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public void stop() {
		try{
			if (!run && listener != null) {
				listener.onBluetoothStop();
			}
			if ((mBluetoothHeadset != null) && run) {
				// Cleared before the device check, so the state becomes stopped even when no
				// device is connected any more, as after a disconnect broadcast.
				run = false;
				if (mBluetoothHeadset.getConnectedDevices().size() > 0) {
					BluetoothDevice mBluetoothDevice = mBluetoothHeadset.getConnectedDevices().get(0);
					mBluetoothHeadset.stopVoiceRecognition(mBluetoothDevice);
					if (listener != null) {
						listener.onBluetoothStop();
					}
				}
				else if (listener != null) {
					listener.onBluetoothStop();
				}
			}
		} catch (Exception e) {
		}
	}
	
	public void fin() {
		try {
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
			}
		} catch (Exception e) {
		}
	}

	public boolean isBluetoothOn() {
		return run;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		final int state = intent.getExtras().getInt(BluetoothProfile.EXTRA_STATE);

		if(action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
			String stateString = "Unknown";
			if (state == BluetoothHeadset.STATE_CONNECTED) {
				stateString = "CONNECTED";
			} else if (state == BluetoothHeadset.STATE_CONNECTING) {
				stateString = "CONNECTING";
			} else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
				stateString = "DISCONNECTED";
			} else if (state == BluetoothHeadset.STATE_DISCONNECTING) {
				stateString = "DISCONNECTING";
			}

			// Only the settled states act: CONNECTED starts and DISCONNECTED stops, while
			// CONNECTING, DISCONNECTING and unknown values are ignored.
			if (stateString.equals("CONNECTED")) {
				start();
			}
			if (stateString.equals("DISCONNECTED")) {
				stop();
			}
		}
	}
}
