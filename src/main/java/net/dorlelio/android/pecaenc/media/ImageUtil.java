/*
 * Image conversions for the OpenCV side: a resource bitmap becomes a 4-channel RGBA IplImage, and
 * an NV21 frame is turned a quarter clockwise with only the upper half of the result filled.
 */
package net.dorlelio.android.pecaenc.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.IplImage;

/**
 * 画像変換処理
 */
public class ImageUtil {

	/**
	 * drawableリソースをBitmapにする
	 */
	public static Bitmap createBitmapFromResource(Context context, int id) {
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	/**
	 * BitmapをRGBA 4チャンネルのIplImageにする
	 */
	public static IplImage bmpToIplImage(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		IplImage image = IplImage.create(w, h, opencv_core.IPL_DEPTH_8U, 4);
		ByteBuffer buffer = image.createBuffer();
		// ARGBの画素をR, G, B, Aの順のバイトにする
		for (int pixel : pixels) {
			// The byte casts keep the low eight bits of each shift, so ARGB 0x80FF4020 is written
			// as FF, 40, 20, then 80.
			buffer.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel).put((byte) (pixel >>> 24));
		}
		return image;
	}

	/**
	 * NV21のw x hの画像を時計回りに90度回転し、h x wの画像の上半分だけをdstに書き込む
	 */
	public static void rotateYUV420Degree90UpperHalf(byte[] src, byte[] dst, int w, int h) {
		// 輝度: 回転後の(x, y)は元の(y, h-1-x)
		for (int y = 0; y < w / 2; y++) {
			for (int x = 0; x < h; x++) {
				// Rotated pixel (x, y) of the h-wide output comes from source row h-1-x, column y;
				// for w=4, h=2, dst[0] takes src[4] and dst[1] takes src[0].
				dst[y * h + x] = src[(h - 1 - x) * w + y];
			}
		}
		// 色差: VUの組を半分の解像度で同じように回転する
		int size = w * h;
		// dst keeps the full h x w NV21 layout, so its VU pairs start at w*h and it must hold at
		// least w*h + (w/4)*h bytes; luma bytes from w/2*h up to w*h are left untouched.
		for (int y = 0; y < w / 4; y++) {
			for (int x = 0; x < h / 2; x++) {
				// Rotated pair x of chroma row y comes from source chroma row h/2-1-x, pair y; V
				// and U are copied together so they stay interleaved.
				int from = size + (h / 2 - 1 - x) * w + y * 2;
				int to = size + y * h + x * 2;
				dst[to] = src[from];
				dst[to + 1] = src[from + 1];
			}
		}
	}
}
