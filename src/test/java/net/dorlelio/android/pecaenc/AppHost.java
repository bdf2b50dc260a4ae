package net.dorlelio.android.pecaenc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.hardware.Camera;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import net.dorlelio.android.pecaenc.bbs.MessageData;
import net.dorlelio.android.pecaenc.media.CameraView;
import net.dorlelio.android.pecaenc.service.BackgroundService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The app's start on Robolectric. It does Android's part that Robolectric leaves out: it creates
 * BackgroundService and hands its binder to bindService, gives the microphone a 440 Hz tone paced
 * to real time, starts MainActivity to resumed and visible with window focus, reports the speech
 * engine ready, and creates the camera surface. Run by itself (mvn -B test -Dtest=AppHost) it prints what the screen holds;
 * the tests use it for their host setup.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	static final int SAMPLE_RATE = 44100;

	ServiceController<BackgroundService> service;
	ActivityController<MainActivity> activity;

	/** The service (created once, as Android does on the first bind) and a new MainActivity. */
	MainActivity start() {
		if (service == null) {
			ShadowAudioRecord.setSourceProvider(record -> new Microphone());
			Application app = RuntimeEnvironment.getApplication();
			service = Robolectric.buildService(BackgroundService.class).create();
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, BackgroundService.class), service.get().onBind(null));
			// as on Android, unbinding does not report the service disconnected
			shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		}
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		activity.windowFocusChanged(true);
		// the action bar builds the options menu on the next frame
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// the speech engine is ready
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		CameraView camera = cameraView();
		for (SurfaceHolder.Callback callback : shadowOf(camera).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(camera.getHolder());
		}
		idle();
		return activity.get();
	}

	/** Ends the activity and the service, as the user closing the app and Android stopping it. */
	@After
	public void stop() {
		if (activity != null && !activity.get().isDestroyed()) {
			activity.pause().stop().destroy();
			activity = null;
		}
		if (service != null) {
			service.destroy();
			service = null;
		}
		idle();
	}

	CameraView cameraView() {
		ViewGroup layout = (ViewGroup) activity.get().findViewById(R.id.cameraLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof CameraView) {
				return (CameraView) layout.getChildAt(i);
			}
		}
		return null;
	}

	/** Sends n NV21 camera frames (a gradient) through the preview callback at 10 fps. */
	void frames(int n) throws InterruptedException {
		Camera camera = cameraView().getCamera();
		Camera.Size size = camera.getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int p = 0; p < size.width * size.height; p++) {
			frame[p] = (byte) (p % size.width);
		}
		for (int i = 0; i < n; i++) {
			shadowOf(camera).invokePreviewCallback(frame);
			Thread.sleep(100);
			idle();
		}
	}

	/** Runs what the app's threads posted to the UI thread. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the UI thread until the condition holds, at most for the given seconds. */
	static boolean waitFor(int seconds, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
			idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return condition.call();
	}

	/** The options menu that the action bar made and MainActivity keeps. */
	static Menu menu(MainActivity main) throws ReflectiveOperationException {
		Field menu = MainActivity.class.getDeclaredField("menu");
		menu.setAccessible(true);
		return (Menu) menu.get(main);
	}

	/** The lines of the thread list. */
	static String listText(MainActivity main) {
		StringBuilder text = new StringBuilder();
		ListView list = (ListView) main.findViewById(R.id.resListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			MessageData m = (MessageData) list.getAdapter().getItem(i);
			text.append(m.num).append(' ').append(m.name).append(": ").append(m.message).append('\n');
		}
		return text.toString();
	}

	@Test
	public void printScreen() throws Exception {
		MainActivity main = start();
		Menu menu = menu(main);
		System.out.println("== " + main.getTitle());
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isEnabled() ? "" : " (disabled)"));
		}
		for (int id : new int[] { R.id.liveTextView, R.id.afTextView, R.id.encodeButton }) {
			TextView label = (TextView) main.findViewById(id);
			System.out.println("label: " + label.getText() + (label.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		}
		System.out.println("camera: " + (cameraView() != null ? "preview in place" : "none"));
		System.out.print(listText(main));
	}

	/** The microphone: a 440 Hz tone, handed out at the pace a real one records it. */
	static class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private long sample = 0;

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			for (int i = 0; i < size; i++) {
				data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / SAMPLE_RATE));
			}
			try {
				Thread.sleep(size * 1000L / SAMPLE_RATE);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	}

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
	}
}
