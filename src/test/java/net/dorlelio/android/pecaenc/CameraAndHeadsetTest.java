/*
 * Drives the app under Robolectric to check camera touches, microphone muting and Bluetooth
 * headset handling. Each test that needs the activity gets it from the per-test AppHost, and
 * tearDown stops that host after every test. tap feeds down/up touch pairs to a CameraView and
 * advances the main looper so the view's gesture handling runs. useBluetooth goes through the
 * settings helpers of SettingsTest, and connection sends headset state broadcasts, so the headset
 * tests rely on a shadow headset proxy registered before the activity starts. The two AudioRecoder
 * tests swap Robolectric's microphone source and use the recorder directly, without the activity.
 */
package net.dorlelio.android.pecaenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.dorlelio.android.pecaenc.listener.OnAudioListener;
import net.dorlelio.android.pecaenc.media.AudioRecoder;
import net.dorlelio.android.pecaenc.media.CameraView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class CameraAndHeadsetTest {
	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own host.
	 */
	final AppHost app = new AppHost();

	@After
	public void tearDown() {
		// Runs after every test, whether it passed or failed.
		app.stop();
	}

	/** Taps the camera view once, or twice in quick succession. */
	static void tap(CameraView camera, int taps) {
		// Each tap is a down and an up at (10, 10), 50 ms apart, followed by a 100 ms idle, so two
		// taps land close together for double-tap detection; the closing 400 ms idle lets delayed
		// single-tap handling run before the caller checks the result.
		for (int i = 0; i < taps; i++) {
			long t = SystemClock.uptimeMillis();
			// Both events share the down time t; only the up event's time moves forward by 50 ms.
			camera.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			camera.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
			// Robolectric's paused main looper runs posted messages only when idled, so without
			// this the touch callbacks would not be delivered.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void tapTogglesFocusDoubleTapTogglesMuteAndTheVolumeBarFollowsTheMicrophone() throws Exception {
		MainActivity main = app.start();
		// a touch before a camera view's surface exists
		tap(new CameraView(main), 2);
		CameraView camera = app.cameraView();
		View af = main.findViewById(R.id.afTextView);
		// One tap turns continuous-video focus on and shows the AF label; the next tap switches to
		// infinity focus and hides the label again.
		tap(camera, 1);
		assertTrue(AppHost.waitFor(5, () -> af.getVisibility() == View.VISIBLE));
		assertEquals("continuous-video", camera.getCamera().getParameters().getFocusMode());
		tap(camera, 1);
		assertTrue(AppHost.waitFor(5, () -> af.getVisibility() == View.GONE));
		assertEquals("infinity", camera.getCamera().getParameters().getFocusMode());

		// The encoder exists only once broadcasting, and the volume bar must first read 0; a
		// double tap then mutes, which shows the icon, sets the bar to 100 and sets the encoder's
		// mute flag, and a second double tap returns the bar to 0.
		RelayTest.broadcast(app, main);
		ProgressBar volume = (ProgressBar) main.findViewById(R.id.volumeProgressBar);
		View muteIcon = main.findViewById(R.id.muteImageView);
		assertTrue(AppHost.waitFor(15, () -> volume.getProgress() == 0));
		tap(camera, 2);
		assertTrue(AppHost.waitFor(5, () -> muteIcon.getVisibility() == View.VISIBLE && volume.getProgress() == 100));
		assertTrue(app.service.get().getEncoder().isMute());
		tap(camera, 2);
		assertTrue(AppHost.waitFor(5, () -> muteIcon.getVisibility() == View.GONE && volume.getProgress() == 0));
	}

	@Test
	public void audioRecoderHandsOnZerosWhileMuted() throws Exception {
		// Every AudioRecord created from here on reads from AppHost.Microphone instead of
		// Robolectric's default source.
		ShadowAudioRecord.setSourceProvider(record -> new AppHost.Microphone());
		List<short[]> buffers = new ArrayList<short[]>();
		AudioRecoder audio = new AudioRecoder();
		audio.addAudioListener(new OnAudioListener() {
			public void onAudioVolume(int volume) {
			}

			// Stores a copy of the backing array, so each entry keeps the samples as they were
			// when delivered.
			public synchronized void onAudioBuffer(ShortBuffer buffer) {
				buffers.add(buffer.array().clone());
			}
		});
		// Muting before start makes the first delivered buffer a muted one; the test expects it to
		// be all zeros and the third buffer, after unmute, to hold some nonzero sample.
		audio.mute();
		audio.start();
		assertTrue(AppHost.waitFor(10, () -> buffers.size() > 0));
		audio.unmute();
		assertTrue(AppHost.waitFor(10, () -> buffers.size() > 2));
		audio.stop();
		// A new short[n] is all zeros, so equality means the buffer carried only silence.
		assertTrue(java.util.Arrays.equals(buffers.get(0), new short[buffers.get(0).length]));
		assertFalse(java.util.Arrays.equals(buffers.get(2), new short[buffers.get(2).length]));
	}

	@Test
	public void audioRecoderStopsReadingWhenTheMicrophoneGivesErrors() throws Exception {
		AtomicInteger reads = new AtomicInteger();
		// Every read fails with ERROR_INVALID_OPERATION and is counted.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				reads.incrementAndGet();
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		AudioRecoder audio = new AudioRecoder();
		audio.start();
		assertTrue(AppHost.waitFor(5, () -> reads.get() > 0));
		// Half a second more of reading time; a final count of exactly 1 shows the recorder
		// stopped reading at the first error instead of retrying.
		Thread.sleep(500);
		audio.stop();
		assertEquals(1, reads.get());
	}

	@Test
	public void headsetVoiceRecognitionFollowsTheSettingAndConnectionBroadcasts() throws Exception {
		// The shadow adapter hands out this headset proxy, already holding one connected device,
		// before the activity starts.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(headset).addConnectedDevice(device);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		MainActivity main = app.start();
		View icon = main.findViewById(R.id.BluetoothImageView);

		useBluetooth(main, true);
		// The test takes isAudioConnected on the shadow headset as the sign that voice recognition
		// is running, together with the visible icon.
		assertTrue(AppHost.waitFor(5, () -> icon.getVisibility() == View.VISIBLE && headset.isAudioConnected(device)));

		// A disconnected broadcast must stop it and hide the icon; a connected one must start it
		// again.
		connection(BluetoothProfile.STATE_DISCONNECTED);
		assertTrue(AppHost.waitFor(5, () -> icon.getVisibility() == View.GONE && !headset.isAudioConnected(device)));
		connection(BluetoothProfile.STATE_CONNECTED);
		assertTrue(AppHost.waitFor(5, () -> icon.getVisibility() == View.VISIBLE && headset.isAudioConnected(device)));

		useBluetooth(main, false);
		assertTrue(AppHost.waitFor(5, () -> icon.getVisibility() == View.GONE && !headset.isAudioConnected(device)));
		// Turning the box off must also be saved in the preferences.
		assertFalse(main.getPreference().loadUseBluetooth());
	}

	@Test
	public void aHeadsetThatConnectsAfterTheSettingIsOnGetsVoiceRecognition() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		MainActivity main = app.start();
		useBluetooth(main, true);

		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		// The device joins only after the setting is on, so the connection broadcast alone has to
		// start voice recognition.
		shadowOf(headset).addConnectedDevice(device);
		connection(BluetoothProfile.STATE_CONNECTED);
		View icon = main.findViewById(R.id.BluetoothImageView);
		assertTrue(AppHost.waitFor(5, () -> icon.getVisibility() == View.VISIBLE && headset.isAudioConnected(device)));
	}

	/** Settings: the Bluetooth headset box set as given, then OK. */
	static void useBluetooth(MainActivity main, boolean on) throws Exception {
		// ok() clicks OK and waits for the settings thread the click starts, so the new value is
		// applied before the caller checks.
		AlertDialog dialog = SettingsTest.openSettings(main);
		((CheckBox) dialog.findViewById(R.id.useBluetoothCheckBox)).setChecked(on);
		SettingsTest.ok(dialog);
	}

	static void connection(int state) {
		// Only EXTRA_STATE is set; the intent carries no device or previous-state extra.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state));
	}
}
