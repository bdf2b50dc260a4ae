/*
 * Streams camera preview frames and microphone audio into an FFmpegFrameRecorder bound to a URL,
 * as H.264/AAC in FLV or as WMV1/WMA in ASF. startRec builds the recorder and starts audio capture
 * and a background loop. Audio then arrives through onAudioBuffer and video through
 * onCameraPreview, each stamped with microseconds since start minus a delay measured at the first
 * video frame. Each accepted preview frame is copied and encoded on its own VideoRecThread, and
 * the encording flag drops frames while one is in flight. When no frame has been written for over
 * three seconds, the loop writes a still image instead, and listeners receive frame-rate and error
 * events.
 */
package net.dorlelio.android.pecaenc.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import net.dorlelio.android.pecaenc.R;
import net.dorlelio.android.pecaenc.listener.OnAudioListener;
import net.dorlelio.android.pecaenc.listener.OnEncodeListener;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.IplImage;

/**
 * エンコード処理クラス
 */
public class Encoder implements OnAudioListener {

	private static final String LOG_TAG = "PecaEncRecoder";
	private static final String TIME_TAG = "PecaEncRecoderTimestamp";

	private boolean recording = false;
	/**
	 * Set in the VideoRecThread constructor on the caller's thread and cleared at the end of its
	 * run, so previews that arrive while a frame is being encoded are dropped rather than queued.
	 */
	private boolean encording = false;
	private boolean encoderPrintTimestamp = false;
	private long startTime = 0;
	private String url;
	/**
	 * Counts consecutive audio write failures; a successful write or a new startRec resets it to
	 * 0.
	 */
	private int errorCount = 0;
	private EncodeParam param = null;
	private IplImage iplimage = null;
	private ByteBuffer iplimageBuffer;

	/**
	 * Shared by every VideoRecThread and reallocated only when the preview byte length changes.
	 */
	private byte[] previewBuffer;

	private Context context = null;
	private AudioRecoder audio = null;
	private FFmpegFrameRecorder recorder = null;
	private Thread videoEmptyRecordThread = null;
	private ArrayList<OnEncodeListener> listeners = new ArrayList<OnEncodeListener>();
	/**
	 * Wall-clock times of the most recent written video frames, capped at 30 entries; read for the
	 * frame rate and by the still-image loop.
	 */
	private ArrayList<Long> fpsc = new ArrayList<Long>();

	private boolean mute = false;
	private int volume = 0;

	/**
	 * Audio buffers written since start; video and still frames wait until this reaches 10.
	 */
	private long recordCount = 0;
	/**
	 * Elapsed milliseconds at the first video frame, subtracted from every later timestamp.
	 * Example: first frame at 1500 ms gives delay 1500 and timestamp 0, and audio at 2000 ms is
	 * then stamped 500000 µs.
	 */
	private long delay = 0;
	private IplImage nullIplimage;

	private OpenCVFrameConverter converter = null;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public Encoder(Context context) {
		this.context = context;
		audio = new AudioRecoder();
		audio.addAudioListener(this);
		converter = new OpenCVFrameConverter.ToIplImage();
		// FFmpeg 4.4のx86向けSIMD(NV21の色差の分離)は縦画面の幅240で不正なアドレスに書き込み落ちるため、SIMDを使わない
		avutil.av_force_cpu_flags(0);
	}

	/**
	 * リソースの解放をします
	 */
	public void release() {
		audio.release();
	}

	/**
	 * 録画を再開します
	 * @return 開始した場合にtrue
	 */
	public boolean restartRec() {
		return startRec(url, param);
	}

	/**
	 * 録画を開始します
	 * @param url 出力先のURL
	 * @param param エンコードの設定
	 * @return 開始に失敗した場合にfalse
	 */
	public boolean startRec(String url, EncodeParam param) {
		// 既に処理中の場合は何もしない
		if (recording) {
			return true;
		}

		// 出力サイズを求め、サイズに応じてプリセットを選択する
		String preset = "veryfast";
		// Portrait swaps width and height, and crop halves the height. Example: 320x240 in
		// portrait gives 240x320, and with crop 240x160, which keeps "veryfast"; any side of 640
		// or more selects "faster".
		int w = param.portrait == 1 ? param.height : param.width;
		int h = param.portrait == 1 ? param.width : param.height;
		if (param.portrait == 1 && EncodeType.crop) {
			h /= 2;
		}
		if (w >= 640 || h >= 640) {
			preset = "faster";
		}

		// 設定値を保持
		this.url = url;
		this.param = param;
		this.errorCount = 0;
		this.volume = 0;

		// エンコード設定を初期化
		if (recorder == null) {
			
			// stopRec sets recorder to null, so after a stop a new recorder is built here from the
			// current parameters.
			recorder = new FFmpegFrameRecorder(url, w, h);
			recorder.setSampleRate(audio.getSampleRate());
			recorder.setAudioChannels(audio.getAudioChannel());
			recorder.setFrameRate(param.framerate);

			if (param.format.equals("flv")) {
				recorder.setFormat("flv");
				recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
				recorder.setVideoOption("preset", preset);
				recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
				recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
			} else {
				recorder.setFormat("asf");
				recorder.setVideoCodec(avcodec.AV_CODEC_ID_WMV1);
				recorder.setAudioCodec(avcodec.AV_CODEC_ID_WMAV1);
			}
			
			// Example: a bitrate of 300 becomes 307200 bits per second; the audio bitrate is fixed
			// at 48000.
			recorder.setVideoBitrate(param.bitrate * 1024);
			recorder.setAudioBitrate(48000);
		}

		Log.i(LOG_TAG, "rec start");
		Log.d(LOG_TAG, "video bitrate " + param.bitrate);
		Log.d(LOG_TAG, "audio codec " + recorder.getAudioCodec());
		Log.d(LOG_TAG, "video codec " + recorder.getVideoCodec());
		Log.d(LOG_TAG, "recoder size " + w + "," + h);
		
		// Released so conv allocates a new image at the size of this session.
		if (iplimage != null) {
			iplimage.release();
			iplimage = null;
		}

		try {
			// 録画開始
			recording = true;
			// recording is set first so that stopRec in the catch block, which only acts while
			// recording is true, stops audio and the loop and releases the recorder.
			recorder.start();
			// startTime is taken after the recorder opens, and delay is reset so the first video
			// frame of this session measures it again.
			startTime = System.currentTimeMillis();
			delay = 0;
			audio.start();
			startVideoEmptyRecordThread();
			Log.d(LOG_TAG, "rec start");
		} catch (FrameRecorder.Exception e) {
			// 録画失敗時は終了処理します
			this.stopRec();
			Log.d(LOG_TAG, "rec error " + e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * 録画を停止します
	 * @return 常にtrue
	 */
	public boolean stopRec() {
		if (recording) {
			recording = false;
			// 空画像ループの停止
			stopVideoEmptyRecordThread();
			try {
				// 音声の停止
				audio.stop();
				// Audio and the loop are stopped first, and the one-second pause gives writes
				// already in progress time to finish before the recorder is closed.
				Thread.sleep(1000);
			} catch (Exception e) {
				Log.e(LOG_TAG, "rec stop error " + e.getMessage());
			}
			try {
				// エンコードを終了
				recorder.stop();
				recorder.release();
			} catch (FrameRecorder.Exception e) {
				Log.e(LOG_TAG, "rec stop error " + e.getMessage());
			}
			recorder = null;
			// Resetting these makes the next session wait again for 10 audio buffers and restart
			// the frame-rate count.
			recordCount = 0;
			fpsc.clear();
			Log.d(LOG_TAG, "rec end");
		}
		return true;
	}

	/**
	 * 音声データの書き込みを行います
	 * @param shortBuffer 音声データ
	 */
	private void audioRec(ShortBuffer shortBuffer) {
		if (recorder == null || !recording) {
			return;
		}

		// 連続した例外が10回を超えた場合はエンコード処理停止
		if (errorCount > 10) {
			// Only the eleventh consecutive failure fires the error and stops recording; stopRec
			// clears recording, so later calls return at the first check.
			if (errorCount == 11) {
				fireEncodeErrorEvent();
				stopRec();
			}
			return;
		}

		// ShortBufferに録音されたデータを録音
		try {
			// Microseconds since start minus delay. Example: 2500 ms elapsed with delay 1500 gives
			// 1000000.
			long t = 1000 * (System.currentTimeMillis() - startTime
					- delay);
			recorder.setTimestamp(t);
			recorder.recordSamples(shortBuffer);
			errorCount = 0;
			recordCount++;
		} catch (Exception e) {
			errorCount++;
			Log.e(LOG_TAG, "record audio error " + e.getMessage());
		}
	}

	/**
	 * 動画データの書き込みを行います
	 * @param data カメラデータ
	 */
	private void videoRec(byte[] data) {
		if (recorder == null || !recording) {
			return;
		}

		// エンコード処理中の場合は無視します
		if (encording) {
			return;
		}

		// 録画開始から1秒未満の画像は無視します
		if (System.currentTimeMillis() - startTime < 1000) {
			return;
		}

		// 音声が10回以上書き込まれるまで待ちます
		if (recordCount < 10) {
			return;
		}

		// Measured before this frame's thread records its own time, so the value reflects frames
		// already written.
		int fps = getFps();
		VideoRecThread video = new VideoRecThread(data);
		video.start();
		fireFpsEvent(fps);

	}

	/**
	 * 映像が来ない間の代替画像の書き込みを行います
	 */
	private void videoEmptyRec() {
		if (recorder == null || !recording) {
			return;
		}

		// 録画開始から10秒未満は書き込みません
		if (System.currentTimeMillis() - startTime < 10000) {
			return;
		}

		// 音声が10回以上書き込まれるまで待ちます
		if (recordCount < 10) {
			return;
		}

		try {
			// なるべく使いまわすバッファ
			if (nullIplimage == null) {
				// Built once from the portrait or landscape drawable and reused for every still
				// frame; the bitmap is recycled once its pixels are converted.
				int rid = param.portrait == 1 ? R.drawable.peercast_p : R.drawable.peercast_l;
				Bitmap bitmap = ImageUtil.createBitmapFromResource(context, rid);
				nullIplimage = ImageUtil.bmpToIplImage(bitmap);
				bitmap.recycle();
			}

			long t = 1000 * (System.currentTimeMillis() - startTime
					- delay);
			recorder.setTimestamp(t);
			recorder.record(converter.convert(nullIplimage));
		} catch (Exception e) {
			Log.e(LOG_TAG, "nullRec error " + e.getMessage());
		}
	}

	/**
	 * 音声入力データを書き込みます
	 * @param shortBuffer 音声データ
	 */
	@Override
	public void onAudioBuffer(ShortBuffer shortBuffer) {
		audioRec(shortBuffer);
	}

	/**
	 * 音声の音量を受け取ります
	 * @param volume 音声の音量
	 */
	@Override
	public void onAudioVolume(int volume) {
		this.volume = volume;
	}

	/**
	 * 音声の音量(必ずミュートのチェックと組み合わせ)
	 * @return 音量、ミュート中は0
	 */
	public int getVolume() {
		return mute ? 0 : this.volume;
	}

	/**
	 * プレビュー映像を受け取ります
	 * @param data 画像データ
	 */
	public void onCameraPreview(byte[] data) {
		if (!encording) {
			videoRec(data);
		}
	}

	/**
	 * ミュートの状態を取得します
	 * @return ミュートの場合にtrue
	 */
	public boolean isMute() {
		return this.mute;
	}
	
	/**
	 * ミュートを有効にします
	 */
	public void setAudioMute() {
		this.mute = true;
		audio.mute();
	}

	/**
	 * ミュートを無効にします
	 */
	public void setAudioUnMute() {
		this.mute = false;
		audio.unmute();
	}
	
	/**
	 * ミュートのステータスを変更します
	 */
	public void onAudioMuteStateChanged() {
		if (mute) {
			setAudioUnMute();
		} else {
			setAudioMute();
		}
	}

	/**
	 * @return the recording
	 */
	public boolean isRecording() {
		return recording;
	}

	/**
	 * 空映像ループを開始します
	 */
	private void startVideoEmptyRecordThread() {
		if (videoEmptyRecordThread != null) {
			videoEmptyRecordThread.interrupt();
		}
		videoEmptyRecordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Wakes each second; after 3 seconds it writes a still when the last frame is
					// more than 3 seconds old. With no frames yet getLatestFrameTime returns 0, so
					// the check passes, and videoEmptyRec also needs 10 seconds and 10 audio
					// buffers. An interrupt ends the loop.
					while (true) {
						Thread.sleep(1000);
						long pass = System.currentTimeMillis() - startTime;
						// 開始後3秒以上が経過しているかチェック
						if(pass >= 3000)
						{
							// 録画中かチェック
							if(recording) {
								if(System.currentTimeMillis() - getLatestFrameTime() > 3000) {
									videoEmptyRec();
								}
							}
						}
					}
				} catch (InterruptedException e) {
				}
			}
		});
		videoEmptyRecordThread.start();
	}

	/**
	 * 空映像ループを停止します
	 */
	private void stopVideoEmptyRecordThread() {
		if (videoEmptyRecordThread != null) {
			videoEmptyRecordThread.interrupt();
			videoEmptyRecordThread = null;
		}
	}

	/**
	 * 秒間のフレームを取得します
	 * @return 直近1秒間に書き込んだフレーム数
	 */
	public int getFps() {
		int fps = 0;
		synchronized (fpsc) {
			for (int i = 0; i < fpsc.size(); i++) {
				// Counts stored times within the last 1000 ms; since the list holds at most 30,
				// the result is between 0 and 30.
				if (System.currentTimeMillis() - fpsc.get(i).longValue() < 1000) {
					fps++;
				}
			}
		}
		return fps;
	}

	/**
	 * 最後のフレームタイムを取得します
	 * @return 最後のフレームタイム、無い場合は0
	 */
	private long getLatestFrameTime() {
		synchronized (fpsc) {
			return fpsc.size() > 0 ? fpsc.get(fpsc.size() - 1).longValue() : 0;
		}
	}

	/**
	 * フレームタイムを設定します
	 * @param fpst 値
	 */
	private void addFrameTime(long fpst) {
		synchronized (fpsc) {
			fpsc.add(fpst);
			// Dropping the oldest entry keeps the list at 30, enough for the one-second window at
			// up to 30 frames per second.
			if (fpsc.size() > 30) {
				fpsc.remove(0);
			}
		}
	}

	/**
	 * FPSイベントを発生させます
	 * @param fps FPS秒間の実測フレーム数
	 */
	private void fireFpsEvent(int fps) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onEncodeFps(fps);
		}
	}

	/**
	 * エラーイベントを発生させます
	 */
	private void fireEncodeErrorEvent() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onEncodeError();
		}
	}

	/**
	 * イベントリスナーを追加します
	 * @param listener リスナー
	 */
	public void addListener(OnEncodeListener listener) {
		// Removing first keeps each listener once and moves a re-added listener to the end of the
		// notification order.
		listeners.remove(listener);
		listeners.add(listener);
	}

	/**
	 * イベントリスナーを削除します
	 * @param listener リスナー
	 */
	public void removeListener(OnEncodeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * 映像データをエンコードするスレッドクラス
	 */
	class VideoRecThread extends Thread {

		// 回転・切り出し用バッファ
		private byte[] previewRotBuffer;
		private byte[] previewCropBuffer;

		public VideoRecThread(byte[] data) {
			super();
			// With null data nothing is copied and encording stays false, so the thread encodes
			// whatever previewBuffer already holds.
			if (data != null) {
				encording = true;
				if (previewBuffer == null || previewBuffer.length != data.length) {
					previewBuffer = new byte[data.length];
				}
				System.arraycopy(data, 0, previewBuffer, 0, data.length);
			}
		}

		@Override
		public void run() {
			super.run();

			try { 
				IplImage img = conv();
				// Set only by the first frame of a session; later frames reuse it.
				if (delay == 0)
					delay = System.currentTimeMillis() - startTime;
				long timestamp = 1000 * (System.currentTimeMillis() - startTime - delay);
				recorder.setTimestamp(timestamp);
				recorder.record(converter.convert(img));
				addFrameTime(System.currentTimeMillis());

			} catch(Exception e) {
				Log.e(LOG_TAG, "record video error " + e.getMessage());
			}

			// Cleared even after a failure so the next preview frame is accepted.
			encording = false;
			
		}

		/**
		 * カメラプレビューのデータを必要に応じて回転・切り出しし、画像に書き込みます
		 * @return 書き込んだ画像
		 */
		IplImage conv() {

			int w = param.width;
			int h = param.height;
			int p = param.portrait;
			byte[] data = previewBuffer;
			if (p == 1) {

				if (previewRotBuffer == null
						|| previewRotBuffer.length != previewBuffer.length) {
					previewRotBuffer = new byte[previewBuffer.length];
				}
				// The rotated buffer has its width and height swapped, so w and h are exchanged
				// after it.
				ImageUtil.rotateYUV420Degree90UpperHalf(data, previewRotBuffer,
						w, h);
				data = previewRotBuffer;
				int c = w;
				w = h;
				h = c;
				
				if(EncodeType.crop) {
					
					if (previewCropBuffer == null
							|| previewCropBuffer.length != previewBuffer.length / 2) {
						previewCropBuffer = new byte[previewBuffer.length / 2];
					}
					
					// 輝度・色差それぞれの上半分だけを残す
					int pYSize = w * h;
					int pUSize = w * h / 2;
					System.arraycopy(data, 0, previewCropBuffer,
							0, pYSize / 2);
					System.arraycopy(data, pYSize, previewCropBuffer, pYSize / 2,
							pUSize / 2);
					data = previewCropBuffer;
					h = h / 2;
				}
			}

			try {
				if (iplimage == null) {
					// A two-channel 8-bit image holds at least 2 bytes per pixel, so the 1.5 bytes
					// per pixel of the frame fit from offset 0; it is created once per session.
					iplimage = IplImage.create(w, h, opencv_core.IPL_DEPTH_8U, 2);
					iplimageBuffer = iplimage.createBuffer();
				}
				((Buffer) iplimageBuffer).position(0);
				iplimageBuffer.put(data, 0, data.length);
			} catch(Exception e) {
				// If the put fails, ByteBuffer writes nothing and the image still returned keeps
				// the previous frame's bytes.
				Log.e(LOG_TAG, "BufferOverflowException " + e.getMessage(), e);
				Log.e(LOG_TAG, "BufferOverflowException length=" + data.length + ", capacity=" + iplimageBuffer.capacity());

			}

			return iplimage;

		}

	}

}
