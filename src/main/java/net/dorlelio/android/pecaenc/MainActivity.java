/*
 * Runs the broadcasting screen. It binds a background service that owns the encoder, places the
 * camera preview in the layout, shows bulletin-board replies in a list (optionally reading them
 * aloud), and drives starting, stopping and retrying an encode. Setup finishes only after both the
 * first window focus and the service connection have happened; onStateLoaded then attaches the
 * listener, syncs menus, mute and Bluetooth to the service's actual state, and loads the board.
 * MainHandler receives camera, service, setting and encoder callbacks, while BbsHandler receives
 * board results. Whether an encode is running is kept in the encode-state preference, which the
 * lifecycle methods consult to decide whether to keep or stop the service.
 */
package net.dorlelio.android.pecaenc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import net.dorlelio.android.pecaenc.bbs.BbsModel;
import net.dorlelio.android.pecaenc.bbs.BbsResList;
import net.dorlelio.android.pecaenc.bbs.MessageData;
import net.dorlelio.android.pecaenc.listener.OnBBSListener;
import net.dorlelio.android.pecaenc.listener.OnCameraListener;
import net.dorlelio.android.pecaenc.listener.OnEncodeListener;
import net.dorlelio.android.pecaenc.listener.OnMMServerListener;
import net.dorlelio.android.pecaenc.listener.OnServiceListener;
import net.dorlelio.android.pecaenc.listener.OnSettingChangeListener;
import net.dorlelio.android.pecaenc.media.CameraView;
import net.dorlelio.android.pecaenc.media.EncodeParam;
import net.dorlelio.android.pecaenc.media.EncodeType;
import net.dorlelio.android.pecaenc.media.Encoder;
import net.dorlelio.android.pecaenc.service.BackgroundService;
import net.dorlelio.android.pecaenc.service.ServiceController;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	static final String LOG_TAG = "PecaEnc";
	public static final boolean debug = true;
	public static final boolean log = false;

	private CameraView camera = null;
	private BbsResList bbsResList = null;
	private ServiceController controller = null;
	private MainHandler mainHandler = null;
	private BbsModel bbs = null;
	private BbsHandler bbsHandler = null;
	
	private Dialog dialog = null;
	private Gui gui = null;
	private Tts tts = null;
	private Preference pref = null;
	
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	
	
	private Menu menu=null;
	/**
	 * Holds the pending delayed restart. startRetryThread replaces it and the thread clears it
	 * after its attempt, so a non-null value means a retry may still be waiting.
	 */
	private Thread waitRetryThread = null;
	/**
	 * Set on the first window focus, once the camera view has been swapped into the layout.
	 * Together with initService it gates onStateLoaded, and initState makes that setup run once.
	 */
	private boolean initCameraView = false;
	private boolean initService = false;
	private boolean initState = false;
	private boolean useTts = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG,"onCreate");
		
		pref = new Preference(this);
		if( pref.loadOrientationPortrait() ){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		setContentView(R.layout.main);
		
		mainHandler = new MainHandler();
		bbsHandler = new BbsHandler();
			
		gui = new Gui(this);
		
		camera = new CameraView(this);
		camera.setRotation(getRotation());
		camera.addCameraListener(mainHandler);

		controller = new ServiceController(this, mainHandler);
		controller.startService();
		controller.doBindService();

		bbsResList = new BbsResList(this);
		bbs = new BbsModel(bbsHandler);
		useTts = pref.loadUseTts();
		
		dialog = new Dialog(this);
	}
	
	/**
	 * Feeds two fixed notices into the list through the same path as real replies. Their number
	 * "0" keeps onBbsRes from reading them aloud.
	 */
	private void bbsDefaultMessage() {
		try {
			ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			JSONObject msg = new JSONObject();
			msg.put("num", "0");
			msg.put("name", "");
			msg.put("message", "したらば掲示板に対応");
			list.add(msg);
			msg = new JSONObject();
			msg.put("num", "0");
			msg.put("name", "");
			msg.put("message", "ブラウザのページを共有する機能から掲示板urlを指定できます");
			list.add(msg);
			bbsHandler.onBbsRes(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.i(LOG_TAG,"onStart");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		gui.startDisplayThread();
		
		bbs.stop();
		bbs.loadState(this);

		if( pref.loadEncodeState() ){
			// encode state
			bbs.start();
		} else {
			if( controller!=null && controller.getService()!=null ){
				controller.getService().stopForeground();
			}
		}
			
		if(tts == null){
			tts = new Tts(this);
		}
	}
		
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(LOG_TAG,"onStop");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if( tts!=null ){
			tts.stop();
		}
		bbs.saveState(this);
		bbs.stop();
		
		if( !pref.loadEncodeState() && controller!=null && controller.getService()!=null ){
			controller.getService().stopForeground();
		}
		
		gui.stopDisplayThread();		
		stopRetryThread();
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(LOG_TAG,"onPause");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		wakeUnlock();
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(LOG_TAG,"onResume");
		
		if( pref.loadOrientationPortrait() ){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		readIntent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(LOG_TAG,"onDestroy");
		
		try {
			tts.shutdown();
		} catch (Exception e) {
			Log.e(LOG_TAG,"stop tts error "+e.getMessage());
		}
		try {
			if( !pref.loadEncodeState() ){
				controller.getService().stopBluetooth();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG,"stop bluetooth error "+e.getMessage());
		}
		try {
			bbs.stop();
		} catch (Exception e) {
			Log.e(LOG_TAG,"stop tts error "+e.getMessage());
		}
		try {
			BackgroundService service = controller.getService();
			Encoder encoder = service.getEncoder();
			encoder.removeListener(mainHandler);
			pref.saveMuteState(encoder.isMute());
			pref.saveAFState(camera.isCameraFocusAuto());
		} catch (Exception e) {
			Log.e(LOG_TAG,"pref save error "+e.getMessage());
		}
		try {
			controller.doUnbindService();
		} catch (Exception e) {
			Log.e(LOG_TAG,"stop UnbindService error "+e.getMessage());
		}
		try {
			// The encode-state preference is synced with the encoder only once onStateLoaded has
			// run (initState). The service is therefore stopped only after that, and only when no
			// encode is marked active.
			if( initState && !pref.loadEncodeState() ){
				Log.i(LOG_TAG,"onDestroy, no encode. stop service");
				controller.stopService();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG,"stop service error "+e.getMessage());
		}
	}

	/**
	 * Handles a text share (ACTION_SEND with EXTRA_TEXT) by opening the board-URL dialog prefilled
	 * with the shared text. Other intents are ignored.
	 */
	private void readIntent(){
		Intent intent = getIntent();
		if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				CharSequence text = extras.getCharSequence(Intent.EXTRA_TEXT);
				if (text != null){
					String url = text.toString();
					dialog.showBBSInputDialog(url);
					// Replacing the intent stops the same shared URL from reopening the dialog on
					// every onResume, and leaves restart() an intent to start.
					setIntent(new Intent(this, MainActivity.class));
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// オプションメニュー通常モード
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.app_settings) {
			dialog.showSettingDialog(null);
		} else if(item.getItemId() == R.id.about_license) {
			dialog.showLicenseDialog();
		} else if(item.getItemId() == R.id.comment_item) {
			String url = bbs.getUrl();
			dialog.showBBSInputDialog(url);
		} else if(item.getItemId() == R.id.broadcast_item) {
			mainHandler.onEncodeButtonClick();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(LOG_TAG,"onConfigurationChanged");
		
		if( initCameraView ){
			resetCameraView();
		}
	}
		
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.i(LOG_TAG,"onWindowFocusChanged");
		
		if( !initCameraView ){
			initCameraView = true;
			resetCameraView();
		}
		onStateLoaded();
	}
		
	/**
	 * Posts to the UI thread so that worker threads may call it, then scans all menu items and
	 * updates each one with the given id. Callers check that menu is set, since it exists only
	 * after onCreateOptionsMenu.
	 */
	void menuItemEnable(final int id, final boolean enable){
		runOnUiThread(new Runnable() {
			public void run() {
				for(int i=0;i<menu.size();i++){
					MenuItem item = menu.getItem(i);
					if( item.getItemId() == id ){
						item.setEnabled(enable);
					}
				}
			}
		});		
	}

	
	void menuItemIcon(final int id, final int icon){
		runOnUiThread(new Runnable() {
			public void run() {
				for(int i=0;i<menu.size();i++){
					MenuItem item = menu.getItem(i);
					if( item.getItemId() == id ){
						item.setIcon(icon);
					}
				}
			}
		});		
	}
	
	public void broadcastMenuEnable(boolean enable){
		if(menu!=null)menuItemEnable(R.id.broadcast_item, enable);
	}
	
	void commentMenuIconEnable(){
		if(menu!=null)menuItemIcon(R.id.comment_item, R.drawable.ic_menu_start_conversation);
	}

	void commentMenuIconDisable(){
		if(menu!=null)menuItemIcon(R.id.comment_item, R.drawable.ic_menu_start_conversation_disable);
	}

	void broadcastMenuIconToStart(){
		if(menu!=null)menuItemIcon(R.id.broadcast_item, android.R.drawable.ic_menu_upload);
	}

	void broadcastMenuIconToStop(){
		if(menu!=null)menuItemIcon(R.id.broadcast_item, R.drawable.ic_menu_stop);
	}
	
	public void commentMenuEnable(boolean enable){
		if(menu!=null)menuItemEnable(R.id.comment_item, enable);
	}
		
	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		setIntent(intent);
	}

	void startEncode(){
		if( !pref.loadEncodeState() ){
			pref.saveEncodeState(true);
			wakeLock();

			final Point p = EncodeType.getSize(false, pref.loadEncodeTypeNum());
			camera.changePreviewSize(p.x,p.y);
			
			try {
				controller.getService().setCamera( camera.getCamera() );
			} catch (Exception e) {}
			
			Thread t = new Thread( new Runnable() {
				public void run() {
					Encoder recoder = controller.getService().getEncoder();
					if( recoder!=null && !recoder.isRecording() ){
						EncodeParam ep = camera.getParam();
						// portrait is sent as 1 or 0 from the current configuration, not from the
						// orientation preference.
						ep.portrait =  isPortrait() ? 1 : 0 ;
						ep.framerate = EncodeType.getFramerate( isPortrait(), pref.loadEncodeTypeNum() );
						ep.bitrate = EncodeType.getBitrate( pref.loadEncodeTypeNum() );
						ep.format = pref.loadEncodeFormat();
						ep.framerate = pref.loadEncodeFps();
						
						String url = "http://"+pref.loadStreamingServerDefaultPort()+"/peercast.wmv";
						if( ep.format.equals("flv") ){
							url = "rtmp://"+pref.loadStreamingServer()+"/"+ pref.loadEncodePlayPath();
						}
						
						if( !recoder.startRec(url,ep) ){
							pref.saveEncodeRetry(0);
							mainHandler.onEncodeError();
						} else {
							controller.getService().startForeground();
							gui.startDisplayThread();
							mainHandler.onEncodeStart();
						}
					} else {
						recoder.stopRec();
						pref.saveEncodeRetry(0);
						mainHandler.onEncodeError();
					}
				}
			});
			t.start();
		}
	}
	
	/**
	 * Disables the encode button at once and cancels any waiting retry. The blocking stop runs on
	 * a worker thread. The screen flag, display thread, foreground state and menus are then reset,
	 * and the encode-state preference is cleared last.
	 */
	void stopEncode(){
		gui.setButtonEnable( gui.encodeButton, false);
		stopRetryThread();
		Thread t = new Thread( new Runnable() {
			public void run() {
				Encoder recoder = controller.getService().getEncoder();
				if( recoder!=null && recoder.isRecording() ){
					recoder.stopRec();
				}

				wakeUnlock();
				gui.stopDisplayThread();
				controller.getService().stopForeground();
				mainHandler.onEncodeStop();
				pref.saveEncodeState(false);
			}
		});
		t.start();
	}
	
	/**
	 * Interrupting the previous thread cancels its sleep, so at most one retry is pending. After
	 * 10000 ms it calls restartRec; a failure zeroes retries and calls onEncodeError, which then
	 * stops the encode. An interrupt during the wait exits without retrying.
	 */
	void startRetryThread(){
		if(waitRetryThread!=null){
			waitRetryThread.interrupt();
		}
		waitRetryThread = new Thread( new Runnable() {
			public void run() {
				try {
					Thread.sleep(10000);
					Encoder recoder = controller.getService().getEncoder();
					if( !recoder.restartRec() ){
						pref.saveEncodeRetry(0);
						mainHandler.onEncodeError();
					}
					waitRetryThread=null;
				} catch (InterruptedException e) {}
			}
		});
		waitRetryThread.start();
	}
	
	void stopRetryThread(){
		if(waitRetryThread!=null){
			waitRetryThread.interrupt();
		}	
	}
	
	private void previewDisable(boolean disable){
		camera.setPreviewDisable(disable);		
	}
		
	// 回転やおしたときなど
	// レイアウトとの位置関係を再設定
	private void resetCameraView(){
		try {
			SurfaceView view = gui.getSurfaceView(R.id.cameraView);
			
			
			ViewGroup parent = gui.getViewGroup(R.id.cameraLayout);
			gui.cameraViewLayout = parent;
			EncodeType.getSize(false,pref.loadEncodeTypeNum());
			camera.setSize(640, 480);
			for(int i=0;i<gui.cameraViewLayout.getChildCount();i++){
				View v = gui.cameraViewLayout.getChildAt(i);
				if(v==view){
					gui.cameraViewLayout.removeViewAt(i);
					gui.cameraViewLayout.addView(camera,i);	
					break;
				}
			}
			
			ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
			ViewGroup.LayoutParams params = camera.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			camera.setLayoutParams(params);
			imageView1.setVisibility(View.INVISIBLE);

		} catch (Exception e) {
			Log.e(LOG_TAG,"replace layout error", e);
		}
					
		previewDisable(false);
	}
			
	/**
	 * Runs once, triggered by whichever comes last: the first focus or the service connection. It
	 * trusts the encoder over the preference. If the service is still recording, for example when
	 * the activity was recreated during a broadcast, the encode state is set true and the live UI
	 * restored; otherwise the state is set false. Mute comes from the saved preference, Bluetooth
	 * follows its setting, and the board list is cleared and reloaded on the GUI handler.
	 */
	private void onStateLoaded(){
		if( initCameraView && initService && !initState ){
			initState = true;
			
			Encoder recoder = controller.getService().getEncoder();
			recoder.addListener(mainHandler);
			
			if(recoder.isRecording()){
				// encoding
				Log.i(LOG_TAG,"now recoding...");				
				wakeLock();
				pref.saveEncodeState(true);
				broadcastMenuIconToStop();
				broadcastMenuEnable(true);
				commentMenuIconEnable();
				commentMenuEnable(true);
				gui.liveTextView.setVisibility(View.VISIBLE);
				gui.startDisplayThread();
				camera.setPreviewDisable(false);
			} else {
				// stopping
				Log.i(LOG_TAG,"recodable");
				wakeUnlock();
				pref.saveEncodeState(false);
				broadcastMenuIconToStart();
				broadcastMenuEnable(true);
				commentMenuIconEnable();
				commentMenuEnable(true);
				gui.liveTextView.setVisibility(View.GONE);
				gui.stopDisplayThread();
			}
			
			if( pref.loadMuteState() ){
				recoder.setAudioMute();
				gui.setMute();
			} else {
				recoder.setAudioUnMute();
				gui.setUnMute();
			}
			
			if(pref.loadUseBluetooth()){
				controller.getService().startBluetooth();
			} else {
				controller.getService().stopBluetooth();
			}
			
			gui.handler.post(new Runnable() {
				public void run() {
					bbsResList.clear();
					bbsDefaultMessage();
					bbs.loadAllRes();
				}
			});			
		}
	}

	// 画面を点けたままにする
	private void wakeLock(){
		// Sets the window's keep-screen-on flag through gui.handler so worker threads can call it.
		// wakeUnlock clears the flag the same way.
		gui.handler.post(new Runnable() {
			public void run() {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	private void wakeUnlock(){
		gui.handler.post(new Runnable() {
			public void run() {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}
		
	/**
	 * One object receives camera, service, encoder and settings callbacks, so each can reach the
	 * activity's state directly. Some of its methods are called from the worker threads above,
	 * which is why UI changes go through gui.handler or runOnUiThread.
	 */
	class MainHandler
		implements OnCameraListener, OnServiceListener, OnMMServerListener, OnSettingChangeListener, OnEncodeListener{

		/**
		 * Frames reach the encoder only after onStateLoaded has run and while the encoder is
		 * recording; otherwise they are dropped.
		 */
		public void onCameraPreview(byte[] data) {
			BackgroundService service = controller.getService();
			if(service!=null && initState){
				Encoder recoder = service.getEncoder();
				if(recoder.isRecording ()){
					recoder.onCameraPreview(data);		
				}
			}
		}

		/**
		 * Sizes the camera layout from imageView1's drawable bounds, then adjusts it to a 4:3
		 * frame. In portrait, a parent wider than the image sets the width to the parent's and the
		 * height to width*4/3, so 720 gives 720x960. In landscape the width is the container's and
		 * the height is width*3/4; if that overflows, the height is clamped and the width becomes
		 * height*4/3. A 1280x720 container gives 1280x960, then 960x720.
		 */
		public void onCameraPreviewSizeChanged( int w, int h ) {
			ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
			Drawable drawable = imageView1.getDrawable();
			Rect imageBounds = drawable.getBounds();
			   
			Log.i(LOG_TAG,"rect "+imageBounds.width()+","+imageBounds.height());

			WindowManager wm = getWindowManager();
			Display disp = wm.getDefaultDisplay();
			ViewGroup parent = (ViewGroup) gui.cameraViewLayout.getParent();
			Log.i(LOG_TAG,"display "+disp.getWidth()+","+disp.getHeight());
			Log.i(LOG_TAG,"view "+parent.getWidth()+","+parent.getHeight());
			
			FrameLayout fl = (FrameLayout)findViewById(R.id.cameraContainerLayout);

			ViewGroup.LayoutParams params = gui.cameraViewLayout.getLayoutParams();
			params.width = imageBounds.width();
			params.height = imageBounds.height();
			if( isPortrait() ){
				if( parent.getWidth() > imageBounds.width() ){
					params.width = parent.getWidth();
					params.height = parent.getWidth() * 4/3;
				}
			} else {
				params.width = fl.getWidth();
				params.height = fl.getWidth() * 3/4;
				if( params.height > fl.getHeight() ){
					params.height = fl.getHeight();
					params.width = fl.getHeight() * 4/3;
				}
			}
			gui.cameraViewLayout.setLayoutParams(params);
			
			Log.i(LOG_TAG,"layout "+params.width+","+params.height);
			
			previewDisable(false);
		}

		public void onCameraAutoFocus(boolean autofocus) {
			if( autofocus ){	
				gui.setAutoFocus();
			} else {
				gui.setManualFocus();
			}
		}

		/**
		 * Toggles audio mute in the encoder and sets the GUI icon from the encoder's resulting
		 * state. It is ignored before setup finishes.
		 */
		public void onCameraDoubleTapEvent(){
			BackgroundService service = controller.getService();
			if(service!=null && initState){
				Encoder recoder = service.getEncoder();
				recoder.onAudioMuteStateChanged();
				if( recoder.isMute() ){
					gui.setMute();
				} else {
					gui.setUnMute();
				}
			}		
		}
		
		/**
		 * Registers for service events, then tries the one-time setup, which also needs the first
		 * window focus.
		 */
		public void onServiceConnected() {
			initService = true;
			controller.setServiceListener(mainHandler);
			onStateLoaded();
		}

		/**
		 * Losing the service ends the encode and closes the screen.
		 */
		public void onServiceDisconnected() {
			stopEncode();
			Log.i(LOG_TAG,"onServiceDisconnected");
			MainActivity.this.finish();
		}

		public void onMmsDirectUrl(String direct) {
		}

		/**
		 * Disables the button and the broadcast menu item before posting the start or stop
		 * confirmation; which one is shown depends on the encode-state preference.
		 */
		void onEncodeButtonClick() {
			try {
				gui.encodeButton.setEnabled(false);
				broadcastMenuEnable(false);
				if( !pref.loadEncodeState() ){
					gui.handler.post( new Runnable() {
						public void run() {
							dialog.showEncodeDialog();
						}
					});
				} else {
					gui.handler.post( new Runnable() {					
						public void run() {
							dialog.showStopEncodeDialog();
						}
					});
				}
			} catch (Exception e) {
				Log.e(LOG_TAG,"encodeButton click error "+e.getMessage());
			}
		}
		
		/**
		 * Re-reads the TTS and Bluetooth settings. Turning TTS off also stops any speech in
		 * progress.
		 */
		public void onSettingChanged() {
			useTts = pref.loadUseTts();
			if( !useTts ){
				tts.stop();
			}
			boolean bt = pref.loadUseBluetooth();
			if(bt){
				controller.getService().startBluetooth();
			} else {
				controller.getService().stopBluetooth();
			}
		}

		public void onEncodeFps(int fps) {
		}

		/**
		 * Counts down the retry preference. With retries left, it decrements the count, shows how
		 * many remain and schedules startRetryThread; at zero it stops the encode and shows two
		 * error toasts. A count of 2, for example, allows two delayed restarts before the encode
		 * stops.
		 */
		public void onEncodeError(){
			if( pref.loadEncodeRetry() > 0 ){
				pref.saveEncodeRetry( pref.loadEncodeRetry() -1 );
				gui.toast( gui.resource2msg( R.string.encode_retry_msg) + pref.loadEncodeRetry() );
				startRetryThread();
			} else {
				stopEncode();
				gui.toast(R.string.encode_error_msg);
				gui.toast(R.string.encode_error_msg2);
			}			
		}

		/**
		 * Turns the broadcast item into a stop button and adds a notice of the stream target to
		 * the board list. The notice has number "0", so it is not spoken.
		 */
		void onEncodeStart(){
			gui.handler.post(new Runnable() {
				public void run() {
					gui.liveTextView.setVisibility(View.VISIBLE);
					broadcastMenuIconToStop();
					broadcastMenuEnable(true);
					
					try {
						ArrayList<JSONObject> res = new ArrayList<JSONObject>();
	
						JSONObject msg = new JSONObject();
						msg.put("num", "0");
						msg.put("name", "");
						if( pref.loadEncodeFormat().equals("flv") ){
							msg.put("message", "flv streaming to rtmp://"+ pref.loadStreamingServer()+"/"+ pref.loadEncodePlayPath() );
						} else {
							msg.put("message", "wmv streaming to http://"+ pref.loadStreamingServerDefaultPort() );
						}
						
						res.add(msg);
						
						bbsHandler.onBbsRes(res);
					} catch (Exception e) {
					}
					
				}
			});
		}
		
		void onEncodeStop(){
			gui.handler.post(new Runnable() {
				public void run() {
					broadcastMenuIconToStart();
					broadcastMenuEnable(true);
					gui.liveTextView.setVisibility(View.GONE);
				}
			});
		}
		
		public void onBluetoothStop() {
			Log.i(LOG_TAG,"bluetooth off");
			gui.setBluetoothOff();
		}

		public void onBluetoothStart() {
			Log.i(LOG_TAG,"bluetooth on");
			gui.setBluetoothOn();
		}
	}

	class BbsHandler implements OnBBSListener {
		public void onBbsPreLoad() {
			gui.setVisibility(gui.loadingBar,true);
		}
		public void onBbsLoaded() {
			gui.setVisibility(gui.loadingBar,false);
		}
		/**
		 * List updates are posted to gui.handler. A message is read aloud only if the batch holds
		 * fewer than 10 messages, TTS is on and its number is not "0", so bulk loads and local
		 * notices stay silent. The list is refreshed once after the whole batch.
		 */
		public void onBbsRes(final ArrayList<JSONObject> list) {
			gui.handler.post(new Runnable() {
				public void run() {
					for(int i=0; i<list.size();i++){
						MessageData m = new MessageData(list.get(i));
						bbsResList.addMessage(m);
						
						if( list.size() <10 && useTts && !m.num.equals("0") ){
							String arg = m.message;
							arg = resourceIDToString(R.string.tts_pre_msg) + m.num + "。。。" + arg;
							tts.speach(arg);
						}
					}
					bbsResList.refresh();
				}
			});
		}
		/**
		 * Announces the limit when TTS is on, then asks the model for the subject list;
		 * onBbsSubject shows such a list in a dialog. Any failure here is reported like a load
		 * error.
		 */
		public void onBbsRes1000() {
			try {
				if( useTts ){
					tts.speach( resourceIDToString(R.string.bbs_1000over_msg) );
				}
				bbs.getSubject();
			} catch (Exception e) {
				onBbsLoadError();
				Log.e(LOG_TAG,"res 1000 error");
			}
		}
		/**
		 * Speech errors are ignored so that the toast still appears.
		 */
		public void onBbsLoadError() {
			try {
				if( useTts ){
					tts.speach( resourceIDToString(R.string.bbs_error_msg) );
				}
			} catch (Exception e) {
			}
			
			gui.handler.post(new Runnable() {
				public void run() {
					gui.toast(R.string.bbs_error_msg);
				}
			});
		}
		public void onBbsSubject(final String[] ids, final String[] subjects) {
			gui.handler.post(new Runnable() {
				public void run() {
					dialog.showBbsNextThreadDialog(ids, subjects);
				}
			});
		}
	}

	BbsModel getBbs() {
		return bbs;
	}

	/**
	 * Replaces the model that the lifecycle methods start, stop and save; the previous model is
	 * not stopped here.
	 */
	void setBbs(BbsModel newbbs) {
		this.bbs = newbbs;
	}

	BbsHandler getBbsHandlr() {
		return bbsHandler;
	}

	Preference getPreference(){
		return pref;
	}
	
	MainHandler getMainHandlr() {
		return mainHandler;
	}

	Gui getGui() {
		return gui;
	}
	
	Dialog getDialog() {
		return dialog;
	}

	/**
	 * Both methods also write the encode-state preference: false when unlocking and true when
	 * locking.
	 */
	void unlockScreenOrientation() {
		pref.saveEncodeState(false);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	void lockScreenOrientation(boolean portraitFlag) {
		pref.saveEncodeState(true);
		if( portraitFlag ){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	boolean isPortrait(){
		Configuration config = getResources().getConfiguration();
		return config.orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Maps display rotation to camera degrees: 1 gives 0, 3 gives 180, 0 gives 90, and any other
	 * value gives 270.
	 */
	int getRotation(){
		WindowManager wm = (WindowManager)MainActivity.this.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		int ro = disp.getRotation();
		
		return ro ==1 ? 0 : (ro ==3 ? 180 : (ro == 0 ? 90 : 270));
	}
	
	/**
	 * Returns 0 whenever the service or encoder cannot be reached; getVolume below does the same.
	 */
	int getFps(){
		int result=0;
		try {
			result =controller.getService().getEncoder().getFps();
		} catch (Exception e) {}
		
		return result;
	}
	
	int getVolume(){
		int result=0;
		try {
			result = controller.getService().getEncoder().getVolume();
		} catch (Exception e) {}
		return result;
	}

	public void bluetoothOn(){
		try {
			controller.getService().startBluetooth();
		} catch (Exception e) {}
	}

	public void bluetoothOff(){
		try {
			controller.getService().stopBluetooth();
		} catch (Exception e) {}
	}

	public String resourceIDToString(int id) {
		return getResources().getString(id);
	}
	
	/**
	 * Relaunches with the current intent, which readIntent replaces after a share so that the
	 * dialog does not reopen. finish is called before startActivity.
	 */
	public void restart(){
		Intent intent = getIntent(); 
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		startActivity(intent);
	}
	
	public void ttsTestSpeak(){
		if( tts!=null){
			tts.speach( resourceIDToString(R.string.tts_ready_msg) );
		}
	}
}
