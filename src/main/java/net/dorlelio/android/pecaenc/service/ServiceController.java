/*
 * Lets an activity start, stop, bind to and unbind from BackgroundService, and keeps the bound
 * instance. Binding goes through one ServiceConnection built in the constructor. That connection
 * stores the service taken from its local binder and reports connect and disconnect events to the
 * listener. mIsBound tracks the bind request, while mBoundService is set only after the connection
 * callback fires, so getService can return null right after doBindService.
 */
package net.dorlelio.android.pecaenc.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import net.dorlelio.android.pecaenc.listener.OnServiceListener;

public class ServiceController {
	private ServiceConnection mConnection = null;
	private BackgroundService mBoundService;
	private boolean mIsBound;
	private OnServiceListener listener;
	private Activity activity;
	static final String LOG_TAG = "PecaEncServiceController";

	/**
	 * コンストラクタ
	 * @param activity
	 * @param listener
	 */
	public ServiceController(Activity activity, OnServiceListener listener) {
		super();
		// メンバのセットと初期化
		this.activity = activity;
		this.listener = listener;
		// サービスコントローラの初期化
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				Log.i(LOG_TAG, "onServiceConnected");
				// The cast holds only for a binder from the same process, since the service hands
				// out its local binder object.
				mBoundService = ((BackgroundService.MMServiceLocalBinder)service).getService();
				if( ServiceController.this.listener != null ) ServiceController.this.listener.onServiceConnected();
			}
			@Override
			public void onServiceDisconnected(ComponentName className) {
				Log.i(LOG_TAG, "onServiceDisconnected");
				// The platform calls this when the service's process is lost, not on a normal
				// unbind, so mIsBound stays true here.
				mBoundService = null;
				if( ServiceController.this.listener != null ) ServiceController.this.listener.onServiceDisconnected();
			}
		};
	}
	
	public void setServiceListener(OnServiceListener listener) {
		// With no bound service yet the call does nothing, and the stored listener is left
		// unchanged.
		if( mBoundService != null ) {
			this.listener = listener;
			mBoundService.setServiceListener(listener);
		}
	}
	/**
	 * サービスをスタートする
	 */
	public void startService() {
		activity.startService(new Intent(activity, BackgroundService.class));		
	}
	/**
	 * サービスを終了する
	 */
	public void stopService() {
		activity.stopService(new Intent(activity, BackgroundService.class));
	}
	/**
	 * サービスにバインドする
	 */
	public boolean doBindService() {
		// BIND_AUTO_CREATE creates the service if needed, so binding alone runs its onCreate even
		// without startService.
		boolean ret = activity.bindService(new Intent(activity, BackgroundService.class), mConnection, Context.BIND_AUTO_CREATE);
		Log.i(LOG_TAG, "doBindService " + ret);
		if( ret == true) mIsBound = true;
		return ret;
	}
	/**
	 * サービスからアンバインドする
	 */
	public void doUnbindService() {
		if(mIsBound == true) {
			if(mBoundService != null) {
				// Clearing the listener first means the service and its Bluetooth handler keep no
				// reference to this client's listener after unbinding.
				mBoundService.setServiceListener(null);
			}
			// unbindService does not trigger onServiceDisconnected, so mBoundService still holds
			// the last service after this call.
			activity.unbindService(mConnection);
			mIsBound = false;
		}
		Log.i(LOG_TAG, "doUnbindService");
	}
	/**
	 * サービスとバインドしているか否か
	 * @return
	 */
	public boolean isBind() {
		return mIsBound;
	}
	
	/**
	 * サービスの取得
	 * @return バインドしているサービス
	 */
	public BackgroundService getService() {
		return mBoundService;
	}
}
