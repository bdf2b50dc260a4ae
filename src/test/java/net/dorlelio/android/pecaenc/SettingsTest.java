/*
 * Exercises the settings, orientation and license dialogs reached from the main menu. openSettings
 * clicks the menu item and idles the looper so the dialog exists before it is fetched as the
 * latest one. ok clicks OK, then waits for every thread the click started to end, so saved values
 * and spoken text can be checked right after. CameraAndHeadsetTest also uses both helpers.
 */
package net.dorlelio.android.pecaenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	final AppHost app = new AppHost();

	@After
	public void tearDown() {
		app.stop();
	}

	static AlertDialog openSettings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.app_settings);
		AppHost.idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Clicks OK and waits until the settings thread that the click started has ended. */
	static void ok(AlertDialog dialog) throws Exception {
		// Snapshot of the live threads before the click; any thread found afterwards but not in
		// this set is treated as started by the click, and each must end within the wait bound.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		for (Thread started : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(started)) {
				assertTrue(AppHost.waitFor(5, () -> !started.isAlive()));
			}
		}
	}

	@Test
	public void okSavesAndSpeaksTheReadyPhraseCancelKeepsTheOldValues() throws Exception {
		MainActivity main = app.start();
		AlertDialog dialog = openSettings(main);
		((EditText) dialog.findViewById(R.id.streamingServerEditText1)).setText("127.0.0.1:1935");
		((CheckBox) dialog.findViewById(R.id.useTtsCheckBox1)).setChecked(true);
		// OK must save both values and dismiss the dialog; with speech on, it must also speak the
		// ready message through the latest TextToSpeech.
		ok(dialog);
		Preference pref = main.getPreference();
		assertTrue(pref.loadUseTts() && shadowOf(dialog).hasBeenDismissed());
		assertEquals("127.0.0.1:1935", pref.loadStreamingServer());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals(main.getString(R.string.tts_ready_msg), shadowOf(tts).getLastSpokenText());

		// Reopening shows the saved server; after three edits, Cancel must leave every stored
		// value as it was.
		AlertDialog again = openSettings(main);
		assertEquals("127.0.0.1:1935", ((EditText) again.findViewById(R.id.streamingServerEditText1)).getText().toString());
		((EditText) again.findViewById(R.id.streamingServerEditText1)).setText("other");
		((CheckBox) again.findViewById(R.id.useTtsCheckBox1)).setChecked(false);
		((CheckBox) again.findViewById(R.id.useBluetoothCheckBox)).setChecked(true);
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertEquals("127.0.0.1:1935", pref.loadStreamingServer());
		assertTrue(pref.loadUseTts());
		assertFalse(pref.loadUseBluetooth());
	}

	@Test
	public void orientationButtonsRestartTheActivityAfterAShareAndAreOffWhileEncoding() throws Exception {
		MainActivity main = app.start();
		// A share intent carrying a URL, then a pause and resume, brings up a dialog, which is
		// closed with its negative button before settings are opened.
		app.activity.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1/")).pause().resume();
		AppHost.idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Landscape saves portrait as false, finishes this activity and starts MainActivity again
		// without animation.
		openSettings(main).findViewById(R.id.landscapeButton2).performClick();
		assertFalse(main.getPreference().loadOrientationPortrait());
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);

		// With the encode state saved as running, both orientation buttons must be disabled.
		main.getPreference().saveEncodeState(true);
		AlertDialog dialog = openSettings(main);
		assertFalse(((Button) dialog.findViewById(R.id.portraitButton1)).isEnabled());
		assertFalse(((Button) dialog.findViewById(R.id.landscapeButton2)).isEnabled());
	}

	@Test
	public void licenseShowsTheAboutTextWithItsLinks() {
		MainActivity main = app.start();
		shadowOf(main).clickMenuItem(R.id.about_license);
		AppHost.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.about_license), shadowOf(dialog).getTitle().toString());
		// The app's own line shows its name with no link, while the library line carries a
		// clickable URL.
		TextView my = (TextView) dialog.findViewById(R.id.myCodeTextView6);
		assertEquals(main.getString(R.string.app_name), my.getText().toString());
		assertEquals(0, my.getUrls().length);
		assertEquals("https://github.com/bytedeco/javacv",
				((TextView) dialog.findViewById(R.id.javacvCodeTextView4)).getUrls()[0].getURL());
	}
}
