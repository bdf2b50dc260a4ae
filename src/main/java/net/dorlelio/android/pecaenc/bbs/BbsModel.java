/*
 * Loads the responses of one board thread over HTTP and hands them to an OnBBSListener,
 * remembering the highest response number so each load fetches only newer ones. start() runs
 * load() on a worker thread and, with auto-reload on, repeats it every RELOAD_INTERVAL until
 * stop(), a newer start(), response 1000 or a non-thread URL ends the loop; loadAllRes() rereads
 * from response 1. Every load() holds loadLock, so loads never overlap, while url and worker are
 * changed under the object's monitor. getSubject() and next() let the caller move to another
 * thread of the same board, and saveState/loadState keep url, autoReload and lastNum in the
 * default preferences.
 */
package net.dorlelio.android.pecaenc.bbs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dorlelio.android.pecaenc.listener.OnBBSListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * したらば掲示板のスレッド1つの読み込み
 * http(s)://HOST/bbs/read.cgi/CATEGORY/BOARD/THREAD/ のレスを rawmode.cgi で読む
 */
public class BbsModel {
	/**
	 * Groups are host, category, board and thread id; an optional trailing part such as l50
	 * matches and is dropped, and https matches too, though every request here is built with http.
	 */
	static final Pattern THREAD_URL = Pattern.compile("https?://([^/]+)/bbs/read\\.cgi/(\\w+)/(\\d+)/(\\d+)(/.*)?");
	/**
	 * 自動更新の間隔(ms)
	 */
	static final long RELOAD_INTERVAL = 5000;

	private OnBBSListener listener;
	private String url = "";
	private boolean autoReload = false;
	/**
	 * Highest response number delivered so far; 0 means nothing read yet, so the next load asks
	 * for the whole thread.
	 */
	private int lastNum = 0;
	/**
	 * Set once response 1000 is seen, so onBbsRes1000 fires only once per thread and the
	 * auto-reload loop ends; next() clears it.
	 */
	private boolean res1000 = false;
	/**
	 * The running loop checks that it is still this thread, so replacing or clearing the field
	 * makes an old loop end after its current load.
	 */
	private Thread worker = null;
	/**
	 * 読み込みは一度に1つ。start/stopはUIスレッドからも呼ばれるので別のロックにする
	 */
	private final Object loadLock = new Object();

	public BbsModel(OnBBSListener listener) {
		this.listener = listener;
	}

	public BbsModel(OnBBSListener listener, String url, boolean autoReload) {
		this.listener = listener;
		this.url = url;
		this.autoReload = autoReload;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * 前回までに読んだレスの続きを読む。自動更新ならstop()まで読み続ける
	 */
	public synchronized void start() {
		// An empty URL starts nothing and calls no listener method.
		if (url.length() == 0) {
			return;
		}
		// Ends any earlier worker first so only one loop is current; the monitor is reentrant, so
		// calling the synchronized stop() here is allowed.
		stop();
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// load() returns false only for a non-thread URL; network and parse errors
					// return true, so auto-reload keeps retrying every five seconds.
					while (load() && autoReload && !res1000 && worker == Thread.currentThread()) {
						Thread.sleep(RELOAD_INTERVAL);
					}
				} catch (InterruptedException e) {
				}
			}
		});
		worker.start();
	}

	public synchronized void stop() {
		if (worker != null) {
			// The interrupt wakes a sleeping worker; a load already running finishes, and the loop
			// then sees worker no longer matches.
			worker.interrupt();
			worker = null;
		}
	}

	/**
	 * スレッドの全レスを最初から読み直す
	 */
	public void loadAllRes() {
		if (url.length() == 0) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (loadLock) {
					// Reset under loadLock so an auto-reload load cannot move lastNum between the
					// reset and this full reload.
					lastNum = 0;
					load();
				}
			}
		}).start();
	}

	/**
	 * 同じ板のスレッドidに移る
	 */
	public synchronized void next(String id) {
		Matcher m = THREAD_URL.matcher(url);
		if (m.matches()) {
			// Keeps host, category and board and swaps in the new id; with a non-thread URL the
			// url stays as it was and start() then reports the load error.
			url = "http://" + m.group(1) + "/bbs/read.cgi/" + m.group(2) + "/" + m.group(3) + "/" + id + "/";
		}
		// Cleared so the new thread is read from response 1 and can trigger onBbsRes1000 again.
		lastNum = 0;
		res1000 = false;
		start();
	}

	/**
	 * 板のスレッド一覧(subject.txt)を読み、onBbsSubjectに渡す
	 */
	public void getSubject() throws IOException {
		Matcher m = THREAD_URL.matcher(url);
		if (!m.matches()) {
			throw new IOException("not a thread url " + url);
		}
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> subjects = new ArrayList<String>();
		// Lines look like ID.cgi,TITLE: 123.cgi,Title(5) gives id 123 and subject Title(5); lines
		// with no text before .cgi, are skipped.
		for (String line : read("http://" + m.group(1) + "/" + m.group(2) + "/" + m.group(3) + "/subject.txt")) {
			int i = line.indexOf(".cgi,");
			if (i > 0) {
				ids.add(line.substring(0, i));
				subjects.add(line.substring(i + 5));
			}
		}
		listener.onBbsSubject(ids.toArray(new String[0]), subjects.toArray(new String[0]));
	}

	/**
	 * 新しいレスを読んでonBbsResに渡す
	 * @return スレッドのURLでない場合にfalse
	 */
	private boolean load() {
		synchronized (loadLock) {
			Matcher m = THREAD_URL.matcher(url);
			// onBbsPreLoad and, through the finally block, onBbsLoaded bracket every load,
			// including the early return for a non-thread URL.
			listener.onBbsPreLoad();
			try {
				if (!m.matches()) {
					listener.onBbsLoadError();
					return false;
				}
				String raw = "http://" + m.group(1) + "/bbs/rawmode.cgi/" + m.group(2) + "/" + m.group(3) + "/" + m.group(4) + "/";
				if (lastNum > 0) {
					// Asks only for responses after the last one; with lastNum 3 the request ends
					// in /4-.
					raw += (lastNum + 1) + "-";
				}
				ArrayList<JSONObject> list = new ArrayList<JSONObject>();
				for (String line : read(raw)) {
					// レス番号<>名前<>メール<>日付<>本文<>スレッドタイトル<>ID
					String[] f = line.split("<>", -1);
					// The length test runs first so short lines are skipped before parsing;
					// numbers at or below lastNum are dropped if sent again, and a non-numeric
					// number ends the load with an error.
					if (f.length < 5 || Integer.parseInt(f[0]) <= lastNum) {
						continue;
					}
					JSONObject res = new JSONObject();
					res.put("num", f[0]);
					// Html.fromHtml turns tags and entities into text, so a<br>b &gt; c becomes a,
					// a line break, then b > c.
					res.put("name", Html.fromHtml(f[1]).toString());
					res.put("message", Html.fromHtml(f[4]).toString());
					list.add(res);
					// Advances line by line, so lastNum ends at the last response delivered.
					lastNum = Integer.parseInt(f[0]);
				}
				if (list.size() > 0) {
					listener.onBbsRes(list);
				}
				// Comes after onBbsRes, so the listener gets response 1000 before being told the
				// thread is full.
				if (lastNum >= 1000 && !res1000) {
					res1000 = true;
					listener.onBbsRes1000();
				}
			} catch (IOException e) {
				listener.onBbsLoadError();
			} catch (JSONException e) {
				listener.onBbsLoadError();
			} catch (NumberFormatException e) {
				listener.onBbsLoadError();
			} finally {
				listener.onBbsLoaded();
			}
			return true;
		}
	}

	/**
	 * EUC-JPのテキストを行ごとに読む
	 */
	private static ArrayList<String> read(String address) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(address).openConnection();
		// Connecting and reading each give up after 10 seconds with an IOException, which load()
		// reports as a load error.
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		try {
			// Any status but 200 becomes an IOException naming the code and address.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("http " + con.getResponseCode() + " " + address);
			}
			// The body is decoded as EUC-JP and split by readLine, which drops the line ends.
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "EUC-JP"));
			ArrayList<String> lines = new ArrayList<String>();
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lines.add(line);
			}
			return lines;
		} finally {
			con.disconnect();
		}
	}

	/**
	 * res1000 is not stored, so a model restored with loadState starts with it false.
	 */
	public synchronized void saveState(Context context) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString("BbsUrl", url);
		edit.putBoolean("BbsAutoReload", autoReload);
		edit.putInt("BbsLastNum", lastNum);
		edit.commit();
	}

	/**
	 * Only restores the fields; nothing loads until start() or loadAllRes(), and a missing url
	 * leaves it empty so start() does nothing.
	 */
	public synchronized void loadState(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		url = sp.getString("BbsUrl", "");
		autoReload = sp.getBoolean("BbsAutoReload", false);
		lastNum = sp.getInt("BbsLastNum", 0);
	}
}
