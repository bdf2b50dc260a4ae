/*
 * Tests the thread reader end to end: each test writes thread files under game/12345 in a
 * temporary folder served by a BbsServer stub, then drives MainActivity's menu, dialogs and share
 * intent, or a bare BbsModel with a recording listener. Results are read from the response list,
 * toasts, spoken text or the recorded calls. setUp gives every test a three-response thread
 * 1000000001, and tearDown ends the app before the stub. Waits poll the UI thread so the model's
 * worker threads have time to reach the stub.
 */
package net.dorlelio.android.pecaenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import bbsstub.BbsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import net.dorlelio.android.pecaenc.bbs.BbsModel;
import net.dorlelio.android.pecaenc.listener.OnBBSListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BbsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	final AppHost app = new AppHost();
	BbsServer server;
	File board;
	String host;

	@Before
	public void setUp() throws Exception {
		// Category game and board 12345 match the paths in the thread URLs below.
		board = folder.newFolder("game", "12345");
		thread("1000000001", "配信スレ", 3);
		// The stub serves the temporary folder; host carries the port it reports, so the URLs
		// point at it.
		server = new BbsServer(folder.getRoot(), 0);
		host = "127.0.0.1:" + server.getPort();
	}

	@After
	public void tearDown() {
		app.stop();
		server.stop();
	}

	/**
	 * Writes a title line and one response per line in name<><>date<>text<>id form; two responses
	 * give texts レス1 and レス2.
	 */
	void thread(String id, String title, int responses) throws Exception {
		StringBuilder text = new StringBuilder(title + "\n");
		for (int i = 1; i <= responses; i++) {
			text.append("名無し<><>2026/12/17<>レス").append(i).append("<>abc\n");
		}
		Files.write(new File(board, id + ".txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Comment menu item, the URL and auto-reload in the thread dialog, OK. */
	AlertDialog openThread(MainActivity main, String url, boolean autoReload) {
		// Opens the thread dialog from the options menu; idle() lets it appear before it is looked
		// up.
		shadowOf(main).clickMenuItem(R.id.comment_item);
		AppHost.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.bbsUrlEditText)).setText(url);
		((CheckBox) dialog.findViewById(R.id.bbsAutoReloadCheckBox)).setChecked(autoReload);
		// OK hands the URL and the auto-reload choice to the app, which then loads on its own
		// threads.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void threadLoadsReloadsSpeaksAndIsKeptByTheNextActivity() throws Exception {
		// Speech is turned on so the new response is also spoken.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("Tts", true).commit();
		MainActivity main = app.start();
		String url = "http://" + host + "/bbs/read.cgi/game/12345/1000000001/";
		openThread(main, url, true);
		assertTrue(AppHost.waitFor(10, () -> AppHost.listText(main).endsWith("3 名無し: レス3\n")));

		// Appends a fourth response while auto-reload runs; the 15-second wait covers the
		// five-second reload interval with room to spare.
		Files.write(new File(board, "1000000001.txt").toPath(), "名無し<><>2026/12/17<>新着<>abc\n"
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		assertTrue(AppHost.waitFor(15, () -> AppHost.listText(main).endsWith("3 名無し: レス3\n4 名無し: 新着\n")));
		// The last spoken text belongs to response 4, the one that arrived by reloading.
		assertEquals("レス4。。。新着", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		// After this activity is destroyed, a new one must keep the URL and show the list again.
		app.activity.pause().stop().destroy();
		MainActivity next = app.start();
		assertEquals(url, next.getBbs().getUrl());
		assertTrue(AppHost.waitFor(10, () -> AppHost.listText(next).endsWith("3 名無し: レス3\n4 名無し: 新着\n")));
	}

	@Test
	public void aSharedUrlThatIsNoThreadGivesTheErrorToast() throws Exception {
		MainActivity main = app.start();
		// A board URL with no /bbs/read.cgi/ thread part, shared into the app.
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://" + host + "/game/12345/");
		// newIntent with pause and resume delivers the share, which fills the thread dialog.
		app.activity.newIntent(share).pause().resume();
		AppHost.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("http://" + host + "/game/12345/",
				((EditText) dialog.findViewById(R.id.bbsUrlEditText)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The URL fails THREAD_URL, so load() calls onBbsLoadError and the app is expected to show
		// the error toast.
		assertTrue(AppHost.waitFor(10, () -> main.getString(R.string.bbs_error_msg).equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void at1000ResponsesTheChosenNextThreadIsFollowed() throws Exception {
		// Overwrites setUp's thread with 1000 responses so the first load reaches response 1000.
		thread("1000000001", "配信スレ", 1000);
		thread("1000000002", "配信スレ2", 2);
		MainActivity main = app.start();
		// Auto-reload is off, so a single load runs and the next step comes from reaching response
		// 1000.
		AlertDialog threadDialog = openThread(main, "http://" + host + "/bbs/read.cgi/game/12345/1000000001/", false);
		// Waits for a new dialog, the board's thread list shown once response 1000 is read.
		assertTrue(AppHost.waitFor(20, () -> ShadowAlertDialog.getLatestDialog() != threadDialog));
		ShadowAlertDialog subjects = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
		assertEquals("配信スレ2(2)", subjects.getItems()[0].toString());
		subjects.clickOnItem(0);
		// next() resets lastNum, so the new thread is read from response 1 and its responses
		// follow the old ones in the list.
		assertTrue(AppHost.waitFor(10, () -> AppHost.listText(main).endsWith("1000 名無し: レス1000\n1 名無し: レス1\n2 名無し: レス2\n")));
		// The new URL keeps host, category and board and is built with http.
		assertEquals("http://" + host + "/bbs/read.cgi/game/12345/1000000002/", main.getBbs().getUrl());
	}

	/** The listener's calls, in order. */
	static class Recorder implements OnBBSListener {
		/**
		 * Only load results are kept: loaded, error, and one entry per response as number, name
		 * and message; every method is synchronized because BbsModel's threads call them while the
		 * test reads text().
		 */
		final List<String> calls = new ArrayList<String>();

		public synchronized void onBbsPreLoad() {
		}

		public synchronized void onBbsSubject(String[] ids, String[] subjects) {
		}

		public synchronized void onBbsLoaded() {
			calls.add("loaded");
		}

		public synchronized void onBbsRes(ArrayList<JSONObject> list) {
			for (JSONObject res : list) {
				calls.add(res.optString("num") + " " + res.optString("name") + ": " + res.optString("message"));
			}
		}

		public synchronized void onBbsRes1000() {
		}

		public synchronized void onBbsLoadError() {
			calls.add("error");
		}

		/**
		 * A load delivering response 1 followed by one with nothing new gives, for example, 1 n:
		 * m|loaded|loaded.
		 */
		synchronized String text() {
			return String.join("|", calls);
		}
	}

	@Test
	public void readingTurnsHtmlIntoTextTakesSharedUrlFormsAndReadsOnlyNewResponses() throws Exception {
		// Name and message hold HTML, which must come out as plain text with a line break.
		Files.write(new File(board, "1000000003.txt").toPath(), ("t\n<b>名無し</b><><>d<>a<br>b &gt; c &amp; d<>x\n")
				.getBytes(StandardCharsets.UTF_8));
		Recorder recorder = new Recorder();
		// An https URL with a trailing l50 still matches; auto-reload is off, so each start() is
		// one load.
		BbsModel bbs = new BbsModel(recorder, "https://" + host + "/bbs/read.cgi/game/12345/1000000003/l50", false);
		bbs.start();
		assertTrue(AppHost.waitFor(10, () -> recorder.text().endsWith("loaded")));
		assertEquals("1 名無し: a\nb > c & d|loaded", recorder.text());

		Files.write(new File(board, "1000000003.txt").toPath(), "n<><>d<>new<>x\n".getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		// A second start() continues after response 1, so only the appended response arrives.
		bbs.start();
		assertTrue(AppHost.waitFor(10, () -> recorder.text().endsWith("loaded|2 n: new|loaded")));

		// The empty URL starts nothing and adds no entries; the missing thread 1000000009 ends
		// with error then loaded.
		new BbsModel(recorder, "", true).start();
		new BbsModel(recorder, "http://" + host + "/bbs/read.cgi/game/12345/1000000009/", false).start();
		assertTrue(AppHost.waitFor(10, () -> recorder.text().endsWith("new|loaded|error|loaded")));
	}
}
