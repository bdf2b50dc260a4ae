/*
 * Holds one response's number, name and message from a JSON object with those keys, as
 * BbsModel.load() builds them; a missing key gives an empty string.
 */
package net.dorlelio.android.pecaenc.bbs;

import org.json.JSONObject;

/**
 * 掲示板のレス1件
 */
public class MessageData {
	public String num;
	public String name;
	public String message;

	public MessageData(JSONObject json) {
		num = json.optString("num");
		name = json.optString("name");
		message = json.optString("message");
	}
}
