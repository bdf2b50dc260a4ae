/*
 * Holds the app's long-lived broadcast parts outside any activity. On creation it starts a TCP
 * server, builds an encoder and registers a Bluetooth headset receiver. On destruction it tears
 * these down in turn, along with any camera handed to it. Activities reach it through a local
 * binder that returns the service object itself, then call its getters and setters directly. The
 * notification is hidden at creation and is shown or hidden by startForeground and stopForeground
 * to switch foreground status.
 */
package net.dorlelio.android.pecaenc.service;

import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import net.dorlelio.android.pecaenc.Bluetooth;
import net.dorlelio.android.pecaenc.listener.OnServiceListener;
import net.dorlelio.android.pecaenc.media.Encoder;

public class BackgroundService extends Service {
	static final String LOG_TAG = "PecaEncMMService";
	/**
	 * Binder objectの作成
	 */
	private final IBinder mBinder = new MMServiceLocalBinder();
	
	//TCPサーバー
	private MMServer server = null;
	//映像・音声エンコーダ
	private Encoder recoder = null;
	//イベントリスナー
	private OnServiceListener listener = null;
	//通知オブジェクト
	private Notification notification = null;
	//放送中か否か
	private boolean broadcast = false;
	//カメラのインスタンス
	private Camera camera = null;
	/**
	 * Created once in onCreate and registered as a receiver for headset connection changes; this
	 * same object is the receiver that onDestroy unregisters.
	 */
	private Bluetooth bluetooth = null;
	
	/**
	 * Binderクラス一番簡単なverです。
	 */
	public class MMServiceLocalBinder extends Binder {
		/**
		 * Returns the enclosing instance so a client in the same process can call the service
		 * directly; the cast in ServiceController depends on this binder type.
		 */
		BackgroundService getService() {
			return BackgroundService.this;
		}
	}

	/*
	 * サービスへのバインドリクエストを返す
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG_TAG, "onBind: " + intent);
    	return mBinder;
    }
	/*
	 * サービスが既にバインドされているので、すぐに新しいクライアントがバイントできるようにする
	 * @see android.app.Service#onRebind(android.content.Intent)
	 */
	@Override
    public void onRebind(Intent intent) {
        Log.i(LOG_TAG, "onRebind: " + intent);
    }
	/*
	 * サービスとのバインドをはずす
	 * (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(LOG_TAG, "onUnbind: " + intent);
        // Returning true asks the system to call onRebind, not onBind, when a client binds again
        // after all clients had unbound.
        return true;
    }
	/*
	 * サービス初回起動時に呼び出される
	 * @see android.app.Service#onCreate()
	 */
    @Override
	public void onCreate() {
		super.onCreate();
        Log.d(LOG_TAG, "onCreate");

        notification = new Notification(this);
        // Hidden right away so the service runs without foreground status until startForeground is
        // called.
        this.notification.hide();
		//TCPサーバの起動
		if( server == null ) {
			this.server = new MMServer();
			this.server.start();
		}
		//エンコーダの初期化
		if( recoder == null ) {
			this.recoder = new Encoder(this);
		}
		//Bluetooth Headsetへの対応
		if( bluetooth == null ) {
			bluetooth = new Bluetooth(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			// The receiver gets only headset connection state broadcasts and is unregistered again
			// in onDestroy.
			registerReceiver(bluetooth, filter);
		}
	}
	/*
	 * サービスが開始したタイミングで呼び出される
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, so the server,
        // encoder and receiver are rebuilt by a fresh onCreate.
        return START_STICKY;
	}
	/*
	 * サービス終了時に呼び出される
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
        //サーバの終了
        if( server != null ) {
        	server.kill();
        	server = null;
        }
        //映像・音声エンコーダの終了
        if( recoder != null ) {
        	// An encoder that is still recording is stopped first, so recording ends before its
        	// resources are released.
        	if(recoder.isRecording()) recoder.stopRec();
        	recoder.release();
        }
        //Bluetooth Headsetへの対応
        if(bluetooth != null) {
        	bluetooth.fin();
        	unregisterReceiver(bluetooth);
        }
        if( camera != null ) {
        	// A camera passed to setCamera is released with the service.
        	camera.release();
        }
	}
	/**
	 * フォアグランドとして実行を開始する
	 */
	public void startForeground() {
        Log.d(LOG_TAG, "startForeground");
        // The notification ID is fixed at 1, so repeated calls update the same ongoing
        // notification instead of adding new ones.
        this.notification.show(1);		
	}
	/**
	 * バックグランドとして実行を開始する
	 */
	public void stopForeground() {
        Log.d(LOG_TAG, "stopForeground");
		this.notification.hide();
	}
	/**
	 * 放送中かどうか
	 * @return
	 */
	public boolean isBroadcast() {
		return this.broadcast;
	}
	/**
	 * 放送状態を設定する
	 * @param bc
	 */
	public void setBroadcast(boolean bc) {
		this.broadcast = bc;
	}
	/**
	 * 映像・音声エンコーダを取得する
	 * @return
	 */
	public Encoder getEncoder() {
		return this.recoder;
	}
	/**
	 * カメラを設定する
	 * @param camera
	 */
	public void setCamera(Camera camera) {
		// Replaces any camera set before without releasing it; only the last one set is released
		// in onDestroy.
		this.camera = camera;
	}
	/**
	 * Start Bluetooth
	 */
    public void startBluetooth() {
    	if(bluetooth != null) {
    		bluetooth.start();
    	}
    }
	/**
	 * Stop Bluetooth
	 */
    public void stopBluetooth() {
    	if(bluetooth != null) {
    		bluetooth.stop();
    	}
    }
	/**
	 * Bluetoothインスタンスの取得
	 * @return
	 */
	public Bluetooth getBluetooth() {
		return bluetooth;
	}
	/**
	 * MMServerのインスタンスを取得する
	 * @return
	 */
	public MMServer getServer() {
		return this.server;
	}
	/**
	 * サービスのイベントリスナーを設定する
	 * @param listener
	 */
	public void setServiceListener(OnServiceListener listener) {
		this.listener = listener;
		// Also forwards the listener to the Bluetooth handler. This needs onCreate to have run,
		// since bluetooth is only created there. ServiceController passes null here on unbind to
		// clear it.
		bluetooth.setServiceListener(listener);
	}
}
