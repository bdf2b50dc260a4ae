/*
 * Stores app settings in the default SharedPreferences under fixed string keys. Each save commits
 * synchronously, and each load supplies a default when the key is absent. Broadcast parameters are
 * kept as one JSON string. The streaming server address can be read either as stored or with a
 * default port added, depending on the saved encode format.
 */
package net.dorlelio.android.pecaenc;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Preference {
	SharedPreferences sp;
	MainActivity activity;
	
	public Preference(MainActivity activity) {
		this.activity = activity;
		sp = PreferenceManager.getDefaultSharedPreferences(activity);
	}
	
	// SettingsでOKを押して設定を保存するときに使う
	void saveSetting(boolean tts, String server) {
		// commit() writes to disk before returning, unlike apply(); its boolean result is ignored
		// here and in every save below.
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("Tts", tts);
		edit.putString("StreamingServer", server);
		edit.commit();
	}
	
	// 配信画面で設定された値を保存
	void saveBroadcastParam(JSONObject json) {
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("BroadcastParam", json.toString());
		edit.commit();
	}
	
	JSONObject loadBroadcastParam() {
		JSONObject object;
		try {
			// A missing key falls back to "{}", which parses to an empty object. Stored text that
			// fails to parse also yields an empty object instead of an exception.
			String jsonstr = sp.getString("BroadcastParam", "{}");
			object = new JSONObject(jsonstr);
		} catch(JSONException e) {
			object = new JSONObject();
		}
		return object;
	}
	
	String loadStreamingServer() {
		String host = sp.getString("StreamingServer", "localhost");
		if(host == null) host = "localhost";
		return host;
	}
	
	/**
	 * The port is added only when the format is "asf" and the host is exactly "localhost". For
	 * example, "localhost" becomes "localhost:47711", while "localhost:8080", any other host, or
	 * format "flv" comes back unchanged.
	 */
	String loadStreamingServerDefaultPort() {
		String host = sp.getString("StreamingServer", "localhost");
		if(host == null) host = "localhost";
		if(loadEncodeFormat().equals("asf")) {
			if(host.equals("localhost")) {
				host += ":47711";
			}
		}
		return host;
	}
	
	boolean loadUseTts() {
		return sp.getBoolean("Tts", false);
	}

	void saveMuteState(boolean mute) {
		sp.edit().putBoolean("Mute", mute).commit();
	}
	boolean loadMuteState() {
		return sp.getBoolean("Mute", false);
	}
	
	void saveAFState(boolean autoFocus) {
		sp.edit().putBoolean("AutoFocus", autoFocus).commit();
	}
	boolean loadAFState() {
		return sp.getBoolean("AutoFocus", false);
	}
	
	void saveEncodeState(boolean bool) {
		sp.edit().putBoolean("Encoding", bool).commit();
	}
	boolean loadEncodeState() {
		return sp.getBoolean("Encoding", false);
	}
	
	void saveEncodeRetry(int times) {
		sp.edit().putInt("EncodeRetry", times).commit();
	}
	int loadEncodeRetry() {
		return sp.getInt("EncodeRetry", 10);
	}
	
	void saveOrientationPortrait(boolean portrait) {
		sp.edit().putBoolean("Portrait", portrait).commit();
	}
	boolean loadOrientationPortrait() {
		return sp.getBoolean("Portrait", true);
	}

	public void saveEncodeTypeNum(int typeNum) {
		sp.edit().putInt("EncodeTypeNum", typeNum).commit();
	}
	public int loadEncodeTypeNum() {
		return sp.getInt("EncodeTypeNum", 4);
	}

	public void saveEncodeFormat(String format) {
		// Any value other than exactly "flv" is saved as "asf", so saveEncodeFormat writes only
		// those two strings. A null format throws NullPointerException.
		if(format.equals("flv")) {
			sp.edit().putString("EncodeFormat", "flv").commit();
		} else {
			sp.edit().putString("EncodeFormat", "asf").commit();
		}
	}
	public String loadEncodeFormat() {
		return sp.getString("EncodeFormat", "asf");
	}

	public void saveEncodeFps(int fps) {
		sp.edit().putInt("EncodeFps", fps).commit();
	}
	public int loadEncodeFps() {
		return sp.getInt("EncodeFps", 5);
	}

	public void saveEncodeBitrate(int bitrate) {
		sp.edit().putInt("EncodeBitrate", bitrate).commit();
	}
	public int loadEncodeBitrate() {
		return sp.getInt("EncodeBitrate", 240);
	}
	
	public void saveUseBluetooth(boolean bluetooth) {
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("Bluetooth", bluetooth);
		edit.commit();
	}

	public boolean loadUseBluetooth() {
		return sp.getBoolean("Bluetooth", false);
	}
	
	public void saveEncodePlayPath(String playpath) {
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("EncodePlayPath", playpath);
		edit.commit();
	}

	public String loadEncodePlayPath() {
		return sp.getString("EncodePlayPath", "live/livestream");
	}
}
