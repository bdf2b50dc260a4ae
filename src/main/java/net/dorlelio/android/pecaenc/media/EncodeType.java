/*
 * Maps a quality index from 0 to 8 to a frame size, frame rate and bitrate. The size tables and
 * the bitrate table are parallel; getSize parses the "WxH" entry into a Point.
 */
package net.dorlelio.android.pecaenc.media;

import android.graphics.Point;

public class EncodeType {
	public static final String[] portraitCamera = new String[] { "120x160",
			"120x160", "120x160", "240x320", "240x320", "240x320", "480x640",
			"480x640", "480x640" };
	public static final String[] landscapeCamera = new String[] { "160x120",
			"160x120", "160x120", "320x240", "320x240", "320x240", "640x480",
			"640x480", "640x480" };
	static int[] bitrate = { 48, 80, 128, 160, 240, 320, 256, 384, 512 };
	public static boolean crop = true;

	/**
	 * Indexes 0–2 give 1 fps, 3–5 give 10 fps, and 6 and above give 5 fps; portrait has no effect.
	 */
	public static int getFramerate(boolean portrait, int type) {
		int framerate;
		if (type < 3)
			framerate = 1;
		else if (type < 6) {
			framerate = 10;
		} else
			framerate = 5;
		return framerate;
	}

	public static Point getSize(int rotation, int type) {
		// Only rotation 1 counts as portrait; every other value selects the landscape table.
		boolean portrait = rotation == 1;

		return getSize(portrait, type);
	}

	public static Point getSize(boolean portrait, int type) {
		String[] a = portrait ? portraitCamera : landscapeCamera;

		String str = a[type];
		String[] split = str.split("x");
		int w = Integer.parseInt(split[0]);
		int h = Integer.parseInt(split[1]);

		return new Point(w, h);

	}

	public static int getBitrate(int type) {
		return bitrate[type];
	}

	public static String getString(boolean portrait, int type) {
		Point p = EncodeType.getSize(portrait, type);
		// For example, portrait with type 3 turns 240x320 into 240x160 and produces the label
		// "240x160 160kbps".
		if (portrait && crop)
			p.y = p.y / 2;
		return p.x + "x" + p.y + " " + bitrate[type] + "kbps";
	}
}
