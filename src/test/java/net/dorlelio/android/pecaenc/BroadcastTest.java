/*
 * Tests broadcasting from the options menu against real processes: ffmpeg listens as the RTMP
 * server and writes what it receives, and ffprobe reads the result. Most tests set the streaming
 * server in Settings and pick flv in the encode dialog, then watch the live label, the broadcast
 * icon, toasts, the service's foreground state and the stored encode state. The cases are a stream
 * published and stopped, a refused connection, a server lost mid-stream with its retry, and a
 * service that keeps broadcasting after its activity is gone. tearDown ends the app first and then
 * kills any ffmpeg still running.
 */
package net.dorlelio.android.pecaenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
	/**
	 * Used both as ffmpeg's listen address and, through its host and port, as the app's server.
	 */
	static final String RTMP = "rtmp://127.0.0.1:19350/live/livestream";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	final AppHost app = new AppHost();
	Process server;

	@After
	public void tearDown() throws InterruptedException {
		app.stop();
		if (server != null) {
			// Waiting for the process to end frees the port for the next test.
			server.destroyForcibly().waitFor();
		}
	}

	/** Debian's ffmpeg as the RTMP server, writing what it receives to out.flv. */
	File rtmpServer() throws Exception {
		File out = new File(folder.getRoot(), "out.flv");
		// -listen 1 makes ffmpeg accept one incoming publisher and -c copy stores the streams
		// unchanged; its messages go to ffmpeg.log.
		server = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-listen", "1", "-i", RTMP, "-c", "copy", out.getPath())
				.redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "ffmpeg.log")).start();
		// Gives ffmpeg time to start listening before the app connects.
		Thread.sleep(1000);
		return out;
	}

	/** The streaming server (Settings) is this machine, then the encode dialog with flv/rtmp. */
	MainActivity startFlv(String server) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("StreamingServer", server).commit();
		MainActivity main = app.start();
		shadowOf(main).clickMenuItem(R.id.broadcast_item);
		AppHost.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.typeSpinner)).setSelection(1);
		// Runs what selecting position 1, the flv/rtmp type, posted before OK is pressed.
		AppHost.idle();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return main;
	}

	/** Broadcast menu item, then Stop in the stop dialog. */
	static void stopBroadcast(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.broadcast_item);
		AppHost.idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static int broadcastIcon(MainActivity main) throws Exception {
		// getCreatedFromResId gives the drawable resource the icon was made from, compared against
		// ic_menu_stop.
		return shadowOf(AppHost.menu(main).findItem(R.id.broadcast_item).getIcon()).getCreatedFromResId();
	}

	@Test
	public void flvIsPublishedOverRtmpTurnedAndCroppedAndEndsOnStop() throws Exception {
		File out = rtmpServer();
		MainActivity main = startFlv("127.0.0.1:19350");
		// Encoding starts on other threads, so the test waits until the service's encoder records.
		assertTrue(AppHost.waitFor(20, () -> app.service.get().getEncoder().isRecording()));
		TextView live = (TextView) main.findViewById(R.id.liveTextView);
		// Frames go one at a time, at most 150 or about 15 seconds, until the label shows a
		// non-zero frame rate.
		for (int i = 0; i < 150 && !live.getText().toString().matches("Live [1-9]\\d*fps"); i++) {
			app.frames(1);
		}
		assertEquals(View.VISIBLE, live.getVisibility());
		assertTrue(live.getText().toString(), live.getText().toString().matches("Live [1-9]\\d*fps"));
		// The list's last line is a status entry with number 0 and an empty name.
		assertTrue(AppHost.listText(main).endsWith("0 : flv streaming to " + RTMP + "\n"));
		assertEquals(R.drawable.ic_menu_stop, broadcastIcon(main));
		// Notification id 1 shows the service was put in the foreground.
		assertEquals(1, shadowOf(app.service.get()).getLastForegroundNotificationId());

		stopBroadcast(main);
		// Stopping ends the RTMP stream, so ffmpeg exits and the live label is hidden.
		assertTrue(AppHost.waitFor(10, () -> !server.isAlive() && live.getVisibility() == View.GONE));
		assertTrue(shadowOf(app.service.get()).isForegroundStopped());
		assertFalse(main.getPreference().loadEncodeState());
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
				"stream=codec_name,width,height,nb_read_frames", "-of", "csv=p=0", out.getPath()).start();
		// Caps the wait at 20 seconds; the output is read afterwards.
		probe.waitFor(20, TimeUnit.SECONDS);
		String streams = new String(probe.getInputStream().readAllBytes());
		// Expects an h264 track of 480 by 320 with frames and an aac track with frames, each on
		// its own csv line.
		assertTrue(streams, streams.matches("h264,480,320,[1-9]\\d*\\naac,[1-9]\\d*\\n"));
	}

	@Test
	public void aRefusingServerGivesTheErrorToastsAndStops() throws Exception {
		// Nothing listens on port 1, so the connection is refused.
		MainActivity main = startFlv("127.0.0.1:1");
		assertTrue(AppHost.waitFor(20, () -> main.getString(R.string.encode_error_msg2).equals(ShadowToast.getTextOfLatestToast())));
		// Two toasts are shown in all, the latest being the final error.
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.getPreference().loadEncodeState());
		// The broadcast item becomes usable again once the failure is handled.
		assertTrue(AppHost.waitFor(5, () -> AppHost.menu(main).findItem(R.id.broadcast_item).isEnabled()));
	}

	@Test
	public void anErrorDuringTheStreamIsRetriedAfterTenSecondsThenStops() throws Exception {
		rtmpServer();
		MainActivity main = startFlv("127.0.0.1:19350");
		assertTrue(AppHost.waitFor(20, () -> app.service.get().getEncoder().isRecording()));
		app.frames(20);
		// Killing ffmpeg while frames flow makes the stream fail during recording.
		server.destroyForcibly().waitFor();
		// The expected retry toast is the retry message followed by 9.
		String retry = main.getString(R.string.encode_retry_msg) + 9;
		assertTrue(AppHost.waitFor(30, () -> retry.equals(ShadowToast.getTextOfLatestToast())));
		long toast = System.currentTimeMillis();
		assertTrue(AppHost.waitFor(20, () -> main.getString(R.string.encode_error_msg2).equals(ShadowToast.getTextOfLatestToast())));
		// The final error toast comes at least 9 seconds after the retry toast.
		assertTrue(System.currentTimeMillis() - toast >= 9000);
		assertFalse(main.getPreference().loadEncodeState());
	}

	@Test
	public void theServiceKeepsBroadcastingForTheNextActivity() throws Exception {
		MainActivity main = app.start();
		// RelayTest.broadcast starts a broadcast through this first activity.
		RelayTest.broadcast(app, main);
		app.activity.pause().stop().destroy();
		AppHost.idle();
		assertTrue(app.service.get().getEncoder().isRecording());
		// The encoder kept recording although no connection to the service remains bound.
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

		MainActivity next = app.start();
		// The new activity picks up the running broadcast: live label shown and the stop icon on
		// the menu.
		assertEquals(View.VISIBLE, next.findViewById(R.id.liveTextView).getVisibility());
		assertEquals(R.drawable.ic_menu_stop, broadcastIcon(next));
		// an error now uses one retry: the destroyed activity no longer takes the encoder's events
		app.service.get().getServer().kill();
		String retry = next.getString(R.string.encode_retry_msg) + 9;
		assertTrue(AppHost.waitFor(30, () -> retry.equals(ShadowToast.getTextOfLatestToast())));
		// The stored retry count reads 9 after the one retry.
		assertEquals(9, next.getPreference().loadEncodeRetry());
		stopBroadcast(next);
		// Stopping must end recording and clear the stored encode state.
		assertTrue(AppHost.waitFor(10, () -> !app.service.get().getEncoder().isRecording()
				&& !next.getPreference().loadEncodeState()));
	}
}
