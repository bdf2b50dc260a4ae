/*
 * Checks what a plain start leaves behind: the background service started and bound once, a camera
 * opened in the preview, the notice list text, and an options menu of four items that are all
 * enabled.
 */
package net.dorlelio.android.pecaenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import net.dorlelio.android.pecaenc.service.BackgroundService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	final AppHost app = new AppHost();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void startShowsPreviewNoticesAndMenuWithTheServiceBound() throws Exception {
		MainActivity main = app.start();

		assertEquals(BackgroundService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		assertNotNull(app.cameraView().getCamera());
		// Both notice rows, each with its 0 : prefix and a trailing newline.
		assertEquals("0 : したらば掲示板に対応\n0 : ブラウザのページを共有する機能から掲示板urlを指定できます\n",
				AppHost.listText(main));
		Menu menu = AppHost.menu(main);
		assertEquals(4, menu.size());
		for (int i = 0; i < menu.size(); i++) {
			// The item title goes into the failure message, so a disabled item is named.
			assertTrue(menu.getItem(i).getTitle() + " enabled", menu.getItem(i).isEnabled());
		}
	}
}
