/*
 * Binds the activity's widgets and keeps them current from any thread. init looks up views by id,
 * sends encode-button clicks to the activity's main handler and hides every indicator. The set*,
 * toast and visibility helpers post each change to a Handler made on the constructing thread. A
 * background display thread polls the activity's fps and volume to refresh the status line and
 * volume bar, prefixing the text with the status field set by setBroadcastState. The get* helpers
 * cast views found either in the activity or in a given dialog view.
 */
package net.dorlelio.android.pecaenc;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class Gui {
	/**
	 * Prefix the display thread puts before the fps count; setBroadcastState switches it between
	 * "Live" and "Broadcast".
	 */
	String status = "Live";
	
	// BBS関連
	AlertDialog bbsInputDialog;	// 板選択ボタンで出力するウィンドウ
	EditText bbsUrlEditText;	// ウィンドウ内にある板のurl入力欄
	CheckBox bbsAutoReloadCheckBox; // 板の自動読み込みするかのチェックボックス
	
	// 設定ウィンドウ──────────────────────────	
	AlertDialog settingDialog;
	android.app.Dialog encodeDialog;
	CheckBox useTtsCheckBox;
	TextView streamingServerEditText;
	
	Button encodeButton;
	Button portraitButton;
	Button landscapeButton;
	
	ProgressBar volumeBar;		// 音量表示用のプログレスバー
	TextView liveTextView;
	private TextView afTextView;
	private ImageView muteImageView;
	private ImageView bluetoothImageView;
	ProgressBar loadingBar;
	
	// 配信のウィンドウ
	AlertDialog broadcastDialog;
	EditText playpathEditText;
	Spinner typeSpinner;
	Spinner bitrateSpinner;
	Spinner fpsSpinner;
	ViewGroup playpathLayout;
	
	TextView linkJavaCVTextView;
	TextView linkMyTextView;
	CheckBox useBluetoothCheckBox;
	
	AlertDialog licenseDialog;
	
	ViewGroup cameraViewLayout;
	
	/**
	 * Current poller started by startDisplayThread; a new start interrupts the previous one first.
	 */
	Thread displayThread;
	
	MainActivity activity;

	/**
	 * The handler must exist before init runs, because init's setButtonEnable posts through it. A
	 * no-argument Handler binds to the calling thread's Looper, so Gui has to be built on a thread
	 * that has one, such as the UI thread.
	 */
	Gui(MainActivity activity) {
		this.activity = activity;
		handler = new Handler();
		init();
	}
	
	/**
	 * Every indicator starts hidden until a set* call shows it. Progress 100 is the reading for
	 * silence on the inverted volume scale, and the encode button starts disabled.
	 */
	void init() {
		//  MainActivityのビュー紐付け
		encodeButton = getButton(R.id.encodeButton);
		encodeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				activity.getMainHandlr().onEncodeButtonClick();
			}
		});
		
		liveTextView = getTextView(R.id.liveTextView);
		liveTextView.setVisibility(View.GONE);
		
		afTextView = getTextView(R.id.afTextView);
		afTextView.setVisibility(View.GONE);
		
		muteImageView = getImageView(R.id.muteImageView);
		muteImageView.setVisibility(View.GONE);
		
		bluetoothImageView = getImageView(R.id.BluetoothImageView);
		bluetoothImageView.setVisibility(View.GONE);

		loadingBar = getProgressBar(R.id.bbsLoadingProgressBar);
		loadingBar.setVisibility(View.GONE);
		
		volumeBar = getProgressBar(R.id.volumeProgressBar);
		volumeBar.setProgress(100);

		// Posted rather than applied directly, so it takes effect on the handler's next pass.
		setButtonEnable(encodeButton, false);
	}
	
	public void setBroadcastState(boolean state) {
		if(state) {
			status = "Broadcast";
		} else {
			status = "Live";
		}
	}
	
	public void setMute() {
		setVisibility(muteImageView, true);
	}
	
	public void setUnMute() {
		setVisibility(muteImageView, false);
	}
	
	public void setBluetoothOn() {
		setVisibility(bluetoothImageView, true);
	}
	
	public void setBluetoothOff() {
		setVisibility(bluetoothImageView, false);
	}
	
	public void setAutoFocus() {
		setVisibility(afTextView, true);
	}
	
	public void setManualFocus() {
		setVisibility(afTextView, false);
	}
	
	long displayCounter = 0;
	/**
	 * Each tick sleeps 250 ms. An interrupt during the sleep throws InterruptedException, which
	 * leaves the loop and ends the thread.
	 */
	void startDisplayThread() {
		if(displayThread != null) {
			displayThread.interrupt();
		}
		displayCounter = 0;
		displayThread = new Thread(new Runnable() {
			@Override public void run() {
				try {
					while(true) {
						displayCounter++;
						Thread.sleep(250);
						
						// Every eighth tick, that is every 2 seconds, so the text refreshes less
						// often than the bar.
						if(displayCounter%8 == 0) {
							int fps = activity.getFps();
							setTextViewText(liveTextView, status+" "+fps+"fps");
						}
						// Converts the amplitude to dBFS against 32767, clamps it to -60..-20,
						// then scales it to 0..100. For example, 3277 gives -20 dB, level 100 and
						// progress 0, while about 328 gives -40 dB, level 50 and progress 50. An
						// amplitude of 0 gives log10 of negative infinity, which the int cast
						// turns into Integer.MIN_VALUE, and that is clamped to -60, giving
						// progress 100.
						int val = (int)(20.0 * Math.log10(activity.getVolume() / 32767.0));
						if(val < -60) val = -60;
						if(val > -20) val = -20;
						val += 60;
						val = val*100/40;
						volumeBar.setProgress(100 - val);	
					}
				} catch (InterruptedException e) {
				} 
			}
		});
		displayThread.start();
	}
	void stopDisplayThread() {
		if(displayThread != null) {
			displayThread.interrupt();
		}
		// 100 is the silent reading on this inverted scale.
		volumeBar.setProgress(100);
	}

	/**
	 * Maps a 0..100 level to green, then yellow, then red. Below 50 it is pure green. From 50 to
	 * 75 red rises, so level 60 gives r 102. From 75 green falls, so level 90 gives r 255 and g
	 * 102.
	 */
	Drawable getVolumeColor(int level) {
		int r = 0;
		int g = 0;
		int b = 0;
		
		if(level < 50) {
			r = 0;
			g = 255;
		}
		if(50 <= level && level < 75) {
			r = (level-50) * 255 / 25;
			g = 255;
		}
		if(75 <= level) {
			r = 255;
			g = 255 - (level-75) * 255 / 25;
		}
		ColorDrawable colorDrawable = new ColorDrawable(Color.rgb(r, g, b));
		return colorDrawable;
	}
	
	/**
	 * Created in the constructor; every set*, setVisibility and toast helper runs its change
	 * through it.
	 */
	Handler handler;
	
	// ViewをThread内でセットするためのメソッド達──────────────────
	void setVisibility(final View view, final boolean visible) {
		// GONE rather than INVISIBLE, so a hidden indicator takes no layout space. The change runs
		// later on the handler's thread, not before this returns.
		handler.post(new Runnable() { public void run() {
			if(visible) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}});
	}
	
	/**
	 * Chosen over the View overload when the argument's static type is ViewGroup; it behaves the
	 * same.
	 */
	void setVisibility(final ViewGroup viewgroup, final boolean visible) {
		handler.post(new Runnable() { public void run() {
			if(visible) {
				viewgroup.setVisibility(View.VISIBLE);
			} else {
				viewgroup.setVisibility(View.GONE);
			}
		}});
	}

	void setTextViewText(final TextView textView, final String text) {
		handler.post(new Runnable() { public void run() {
			textView.setText(text);
		}});
	}

	void setButtonText(final Button button, final String text) {
		handler.post(new Runnable() { public void run() {
			button.setText(text);
		}});
	}
	
	void setButtonEnable(final Button button, final boolean enable) {
		handler.post(new Runnable() { public void run() {
			button.setEnabled(enable);
		}});
	}

	// アクティビティUIを操作するメソッド達──────────────────
	void toast(final String msg) {
		handler.post(new Runnable() { public void run() {
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		}});
	}
	
	/**
	 * The string is resolved on the calling thread, and only the toast itself is posted.
	 */
	void toast(int id) {
		toast(activity.getResources().getString(id));
	}
	
	String resource2msg(int id) {
		return activity.getResources().getString(id);
	}
	
	
	// アクティビティ上のView達をget*でもらうためのメソッド達───────────────────
	Button getButton(int id) {
		// These search the activity's content view. findViewById returns null for an unknown id,
		// and the cast throws ClassCastException if the id names a different widget type.
		return (Button) activity.findViewById(id);
	}

	TextView getTextView(int id) {
		 return (TextView) activity.findViewById(id);
	}
	
	EditText getEditText(int id) {
		return (EditText) activity.findViewById(id);
	}
	
	CheckBox getCheckBox(int id) {
		return (CheckBox) activity.findViewById(id);
	}
	
	ProgressBar getProgressBar(int id) {
		return (ProgressBar) activity.findViewById(id);
	}
	
	Spinner getSpinner(int id) {
		return (Spinner) activity.findViewById(id);
	}

	SurfaceView getSurfaceView(int id) {
		return (SurfaceView) activity.findViewById(id);
	}
	
	ViewGroup getViewGroup(int id) {
		return (ViewGroup) activity.findViewById(id);
	}
	
	ImageView getImageView(int id) {
		return (ImageView) activity.findViewById(id);
	}
	
	// アクティビティではななくDialog上のView達をget*でもらうためのメソッド達───────────────
	Button getButton(View view, int id) {
		// These search inside the given view, such as an inflated dialog layout, instead of the
		// activity.
		return (Button) view.findViewById(id);
	}
	
	TextView getTextView(View view, int id) {
		 return (TextView) view.findViewById(id);
	}
	
	EditText getEditText(View view, int id) {
		return (EditText) view.findViewById(id);
	}
	
	CheckBox getCheckBox(View view, int id) {
		return (CheckBox) view.findViewById(id);
	}
	
	ProgressBar getProgressBar(View view, int id) {
		return (ProgressBar) view.findViewById(id);
	}
	
	Spinner getSpinner(View view, int id) {
		return (Spinner) view.findViewById(id);
	}

	SurfaceView getSurfaceView(View view, int id) {
		return (SurfaceView) view.findViewById(id);
	}
	
	ViewGroup getViewGroup(View view, int id) {
		return (ViewGroup) view.findViewById(id);
	}

	ImageView getImageView(View view, int id) {
		return (ImageView) view.findViewById(id);
	}
}
