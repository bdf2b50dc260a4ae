package net.dorlelio.android.pecaenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import net.dorlelio.android.pecaenc.media.EncodeParam;
import net.dorlelio.android.pecaenc.media.Encoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Records a portrait flv of a 320x240 camera into a file, sending the frame n times at 10 fps. */
	File record(byte[] frame, int n, long afterMillis) throws Exception {
		ShadowAudioRecord.setSourceProvider(record -> new AppHost.Microphone());
		Encoder encoder = new Encoder(RuntimeEnvironment.getApplication());
		EncodeParam param = new EncodeParam();
		param.width = 320;
		param.height = 240;
		param.portrait = 1;
		param.framerate = 10;
		param.bitrate = 256;
		param.format = "flv";
		File file = new File(folder.getRoot(), "out.flv");
		assertTrue(encoder.startRec(file.getPath(), param));
		// video is taken once ten audio buffers are written (Robolectric's buffers are half a second)
		Thread.sleep(6500);
		for (int i = 0; i < n; i++) {
			encoder.onCameraPreview(frame);
			Thread.sleep(100);
		}
		Thread.sleep(afterMillis);
		encoder.stopRec();
		encoder.release();
		return file;
	}

	/** The last picture of a video file as RGB bytes, and its size. */
	static byte[] lastFrame(File file, int width, int height) throws Exception {
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file.getPath(), "-f", "rawvideo",
				"-pix_fmt", "rgb24", "-").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = ffmpeg.getInputStream()) {
			in.transferTo(out);
		}
		ffmpeg.waitFor();
		byte[] all = out.toByteArray();
		assertTrue("decoded " + all.length, all.length >= width * height * 3);
		return Arrays.copyOfRange(all, all.length - width * height * 3, all.length);
	}

	static int luma(byte[] rgb, int width, int x, int y) {
		int i = (y * width + x) * 3;
		return ((rgb[i] & 0xff) * 299 + (rgb[i + 1] & 0xff) * 587 + (rgb[i + 2] & 0xff) * 114) / 1000;
	}

	@Test
	public void portraitFramesAreTurnedClockwiseAndCroppedToTheUpperHalf() throws Exception {
		// camera frame: top rows white, bottom rows black, and the right half grey
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 160; x++) {
				frame[y * 320 + x] = (byte) (y < 120 ? 255 : 0);
			}
		}
		byte[] picture = lastFrame(record(frame, 30, 0), 240, 160);
		// the viewer sees the camera's left half turned upright: its top on the right, no grey
		assertTrue(luma(picture, 240, 40, 80) < 40);
		assertTrue(luma(picture, 240, 200, 80) > 215);
	}

	@Test
	public void withoutCameraFramesThePlaceholderPictureIsStreamed() throws Exception {
		byte[] picture = lastFrame(record(null, 0, 5000), 240, 160);
		// peercast_p: a solid rgb(40, 60, 160)
		int centre = (80 * 240 + 120) * 3;
		assertEquals(40, picture[centre] & 0xff, 25);
		assertEquals(60, picture[centre + 1] & 0xff, 25);
		assertEquals(160, picture[centre + 2] & 0xff, 25);
	}
}
