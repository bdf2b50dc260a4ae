/*
 * Callbacks for board loading: start, subject id/title arrays, completion, lists of JSON
 * responses, and error events.
 */
package net.dorlelio.android.pecaenc.listener;

import java.util.ArrayList;

import org.json.JSONObject;

public interface OnBBSListener {
	void onBbsPreLoad();

	void onBbsSubject(String[] ids, String[] subjects);

	void onBbsLoaded();

	void onBbsRes(ArrayList<JSONObject> resList);

	void onBbsRes1000();

	void onBbsLoadError();

}
