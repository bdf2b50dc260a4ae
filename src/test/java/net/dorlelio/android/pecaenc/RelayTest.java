/*
 * Checks the relay that serves a running broadcast to viewers over MMS over HTTP. broadcast starts
 * an encode through the menu and its dialog, then waits until both the saved state and the bound
 * service's encoder report it running; CameraAndHeadsetTest calls it too. runWhileFeeding keeps
 * camera frames flowing while an external tool reads the stream. get sends a viewer's raw HTTP
 * request to the relay port. The first test needs ffprobe on the path.
 */
package net.dorlelio.android.pecaenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import net.dorlelio.android.pecaenc.service.MMServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
	final AppHost app = new AppHost();

	@After
	public void tearDown() {
		app.stop();
	}

	/** Broadcast menu item, then Encode in the encode dialog. */
	static void broadcast(AppHost app, MainActivity main) throws Exception {
		// The encode dialog appears only after the looper runs the menu handling, hence the idle
		// before taking the latest dialog.
		shadowOf(main).clickMenuItem(R.id.broadcast_item);
		AppHost.idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(20, () -> main.getPreference().loadEncodeState()
				&& app.service.get().getEncoder().isRecording()));
	}

	/** Runs a command while camera frames keep coming, and returns what it printed. */
	static String runWhileFeeding(AppHost app, String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// At most 300 single frames are fed, stopping early once the process exits; after that it
		// gets up to ten more seconds.
		for (int i = 0; i < 300 && process.isAlive(); i++) {
			app.frames(1);
		}
		process.waitFor(10, TimeUnit.SECONDS);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream()) {
			in.transferTo(out);
		}
		return out.toString();
	}

	/** Sends a viewer's GET and returns the status line and the first two bytes after the headers. */
	static String get(Socket socket) throws Exception {
		socket.getOutputStream().write("GET / HTTP/1.0\r\nPragma: xPlayStrm=1\r\n\r\n".getBytes());
		// ISO-8859-1 maps each byte to one char, so the two bytes after the headers come back
		// unchanged.
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		String status = in.readLine();
		// Skips the response headers up to the blank line that ends them.
		while (!in.readLine().isEmpty()) {
		}
		return status + " " + (char) in.read() + (char) in.read();
	}

	@Test
	public void wmvBroadcastIsPulledOverMmshAndALateViewerGetsTheHeaderFirst() throws Exception {
		MainActivity main = app.start();
		broadcast(app, main);
		app.frames(20);
		String probe = runWhileFeeding(app, "ffprobe", "-v", "error", "-read_intervals", "%+3", "-count_packets",
				"-show_entries", "stream=codec_name,nb_read_packets", "-of", "csv=p=0", "mmsh://127.0.0.1:47711/");
		// ffprobe must list a wmv1 video stream, then a wmav1 audio stream, each with at least one
		// packet read in the first three seconds.
		assertTrue(probe, probe.matches("(?s)wmv1,[1-9]\\d*\nwmav1,[1-9]\\d*\n.*"));
		try (Socket late = new Socket("127.0.0.1", MMServer.PORT)) {
			// The $H bytes open the header chunk, which a viewer joining mid-stream must receive
			// before any data.
			assertEquals("HTTP/1.0 200 OK $H", get(late));
		}
	}

	@Test
	public void aGetWithNothingPushedIsRefusedAndKillFreesThePort() throws Exception {
		MMServer server = new MMServer();
		server.start();
		try (Socket viewer = new Socket("127.0.0.1", MMServer.PORT)) {
			// With no encoder pushing to this relay, a GET is answered with 503.
			assertTrue(get(viewer).startsWith("HTTP/1.0 503"));
		}
		server.kill();
		// a later service's relay can take the port
		try (ServerSocket later = new ServerSocket()) {
			// SO_REUSEADDR lets the bind succeed over connections lingering in TIME_WAIT, so only
			// a listener that is still open would make it throw.
			later.setReuseAddress(true);
			later.bind(new InetSocketAddress(MMServer.PORT));
		}
	}
}
