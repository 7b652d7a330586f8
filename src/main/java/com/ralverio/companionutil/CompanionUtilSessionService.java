/*
 * Bound Android service that owns one console session, two discovery runs and a wakeup run, and
 * passes their results to registered listeners. Clients bind, register an
 * ICompanionUtilSessionServiceCallback, then drive everything through serviceCommand with a
 * command code and an optional payload. SET_SERVERDATA must come before LOGIN and GET_SERVERDATA,
 * which read mServerData. SET_TITLE_ID must come before GET_TITLE_ID, START_DISCOVERY and
 * GAME_BOOT, which read the title list. Session and discovery objects call back into this class,
 * which stores some results and relays them through broadCast with a CALLBACK_RESULT code. Two
 * AlarmManager alarms close the session once the app has stayed out of the foreground, and a
 * connectivity receiver force-closes it on Wi-Fi loss.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/** サービス本体 */
public class CompanionUtilSessionService extends Service implements ICompanionUtilSessionCallback,
															  ICompanionUtilSessionService,
															  ICompanionUtilDiscoveryCallback
{
	/**
	 * ICompanionUtilSessionServiceCallbackから呼び出されたときのコマンドパラメータ
	 * コマンドパラメータごとにObjectを渡すことが可能
	 */
	static final int SERVICE_COMMAND_SESSION_ALIVE = 0;
	/**
	 * This code's payload is a ConcurrentHashMap whose "ServerData" key holds the
	 * CompanionUtilServerData. Among the other codes that take a payload, SET_GAME_STATUS takes an
	 * Integer, and SET_TITLE_ID and START_ANONYMOUS_DISCOVERY take an ArrayList of String.
	 */
	static final int SERVICE_COMMAND_SET_SERVERDATA = 1;
	static final int SERVICE_COMMAND_GET_SERVERDATA = 2;
	static final int SERVICE_COMMAND_LOGIN = 3;
	static final int SERVICE_COMMAND_CLOSE = 4;
	static final int SERVICE_COMMAND_FORCE_CLOSE = 5;
	static final int SERVICE_COMMAND_BUFFER_SIZE_REQUEST = 6;
	static final int SERVICE_COMMAND_PHOTO_SHOT = 7;
	static final int SERVICE_COMMAND_GAME_BOOT = 8;
	static final int SERVICE_COMMAND_SET_GAME_STATUS = 9;
	static final int SERVICE_COMMAND_GET_GAME_STATUS = 10;
	static final int SERVICE_COMMAND_OSK_START = 11;
	static final int SERVICE_COMMAND_OSK_CHANGE_STRING = 12;
	static final int SERVICE_COMMAND_OSK_CONTROL = 13;
	static final int SERVICE_COMMAND_OSK_SYNC = 14;
	static final int SERVICE_COMMAND_SET_TITLE_ID = 15;
	static final int SERVICE_COMMAND_GAME_BOOT_RESET = 16;
	static final int SERVICE_COMMAND_STANDBY = 17;
	static final int SERVICE_COMMAND_STANDBY_RESET = 18;
	static final int SERVICE_COMMAND_RC_STATUS = 19;
	static final int SERVICE_COMMAND_RETRY_LOGIN = 20;
	static final int SERVICE_COMMAND_START_DISCOVERY = 21;
	static final int SERVICE_COMMAND_STOP_DISCOVERY = 22;
	static final int SERVICE_COMMAND_LOGOUT = 23;
	static final int SERVICE_COMMAND_GAME_BOOT2 = 24;
	static final int SERVICE_COMMAND_GET_TITLE_ID = 25;
	static final int SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY = 26;
	static final int SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY = 27;
	static final int SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY = 28;
	static final int SERVICE_COMMAND_BOOT_DIALOG_CANCEL2 = 29;
	
	/**
	 * ICompanionUtilSessionServiceCallbackのコールバック種別
	 * コールバック時にコード値とともにObjectを渡すことが可能
	 */
	static final int CALLBACK_RESULT_LOGIN = 0;
	/**
	 * These codes are the first argument of onResultReady. The object sent with each is the packet
	 * or CompanionUtilServerData from the matching callback, null for SOCKET_CLOSE, and a
	 * CompanionUtilDiscoveryResult for ANONYMOUS_DISCOVERY.
	 */
	static final int CALLBACK_RESULT_BOOT = 1;
	static final int CALLBACK_RESULT_OSK_INIT_STRING = 2;
	static final int CALLBACK_RESULT_OSK_CHANGE_STRING = 3;
	static final int CALLBACK_RESULT_OSK_CONTROL = 4;
	static final int CALLBACK_RESULT_STANDBY = 5;
	static final int CALLBACK_RESULT_HTTPD_STATUS = 6;
	static final int CALLBACK_RESULT_SCREEN_STATUS = 7;
	static final int CALLBACK_RESULT_SOCKET_CLOSE = 8;
	static final int CALLBACK_RESULT_ADD_SERVER = 9;
	static final int CALLBACK_RESULT_DELETE_SERVER = 10;
	static final int CALLBACK_RESULT_CHANGE_SERVER = 11;
	static final int CALLBACK_RESULT_LOGOUT = 12;
	static final int CALLBACK_RESULT_BOOT2 = 13;
	static final int CALLBACK_RESULT_ANONYMOUS_DISCOVERY = 14;
	
	/**
	 * serviceCommand関数の実行結果
	 */
	static final int SERVICE_RESULT_OK = 0;
	static final int SERVICE_RESULT_NG = 1;
	
	/**
	 * ゲームのBOOT状態
	 */
	static final int STATUS_GAME_NO_BOOT = 0;
	/**
	 * mGameBootStatus is reset to STATUS_GAME_NO_BOOT on bind, on unbind with a session, and on
	 * session close. Only SET_GAME_STATUS can store another value such as this one.
	 */
	static final int STATUS_GAME_ALREADY_BOOT = 1;
	
    /**
     * This is the what code of the only message MyHandler handles. Every send is preceded by
     * removeMessages for it, so at most one timeout is ever pending.
     */
    static final int MSG_ANONYMOUS_DISCOVERY_TIMER = 768;
	
	/** バインドサービスID */
	public class SessionServiceBinder extends Binder {
		/** Getter */
		ICompanionUtilSessionService getService() {
			// Returns the outer service instance itself, so a client holding this binder calls the
			// service's methods directly.
			return CompanionUtilSessionService.this;
		}
	}
	
    private static final String TAG = "CompanionUtilSessionService";
    
    /** ハンドラ */
    private MyHandler mMyHandler;
    
    /** callbackリスト */
    private final ArrayList<ICompanionUtilSessionServiceCallback> mCallbackList = new ArrayList<ICompanionUtilSessionServiceCallback>();
    /** seesionクラス */
    private CompanionUtilSession mSession = null;
    /** 発見クラス */
    private CompanionUtilDiscovery mDiscovery = null;
    /** 発見クラス（網羅） */
    private CompanionUtilDiscovery mAnonymousDiscovery = null;
    /** 起動クラス */
    private CompanionUtilWakeup mWakeup = null;
    
    /** 選択サーバデータ */
    private CompanionUtilServerData mServerData;
    
    /** データストア類 */
    private CompanionUtilStoreToken        mStoreToken;
    /**
     * All seven stores are singletons fetched in onCreate. onDestroy clears all of them, while
     * socketCloseCallback clears only the httpd and screen stores.
     */
    private CompanionUtilStoreAccount      mStoreAccount;
    private CompanionUtilStoreInitialInfo  mStoreInitialInfo;
    private CompanionUtilStoreBaseUrl      mStoreBaseUrl;
    private CompanionUtilStoreAplicationInfo mAplicationInfo;
    
    /**
     * Filled field by field from each httpd status packet in httpdStatusCallback.
     */
    private CompanionUtilStoreHttpdStatus mHttpdStatus;
    
    /**
     * Holds the latest screen status from screenStatusCallback.
     */
    private CompanionUtilStoreScreenStatus mScreenStatus;
    
    /** サーバ発見モードフラグ */
    private boolean mIsGameCompanion = false;
    /** サーバWakeupフラグ */
    private boolean mIsWakeup = false;
    /** ゲーム起動状態フラグ */
    private int mGameBootStatus;

    /** ゲームタイトルID保存用リスト */
    private ArrayList<String> mTitleIdList = null;
    
    /** Wi-Fi接続状態フラグ */
    private boolean mWifiConnected = false;
    
    /** 網羅処理時のコールバック */
    private AnonymousDiscoveryCallback mAnonymousDiscoveryCallback;
    /** 網羅処理結果 */
    private CompanionUtilDiscoveryResult mAnonymousDiscoveryResult;
    
    /** リモート起動無効時間 */
    private static final int DISCONNECT_ALARM_TIME = 10 * 60; //[sec]
    /** リモート起動繰り返し時間 */
    private static final int REPEAT_ALARM_TIME = 30; //[sec]
    /** アラームブロードキャスト */
    private static final String ACTION_DISCONNECT_ALARM		= "com.ralverio.companionutil.ACTION_DISCONNECT_ALARM";
    /** アラームブロードキャスト */
    private static final String ACTION_REPEAT_ALARM		= "com.ralverio.companionutil.ACTION_REPEAT_ALARM";
    
    /** タイマー監視 */
    private static final int ANONYMOUS_DISCOVERY_TIMER = 5 * 1000; //[msec]
    
    /** タイマー監視ハンドラ */
    private static class MyHandler extends Handler {
        /**
         * Held weakly so a pending delayed message does not keep the service reachable. If the
         * service has been collected, the message is dropped.
         */
        private final WeakReference<CompanionUtilSessionService> mService; 
        public MyHandler(CompanionUtilSessionService service) { 
            mService = new WeakReference<CompanionUtilSessionService>(service); 
        }
        @Override 
        public void handleMessage(Message msg) {
        	// Runs on the thread whose Looper created the handler, which is the thread that ran
        	// onCreate. The timeout ends the anonymous discovery and reports what was gathered in
        	// mAnonymousDiscoveryResult, or the no-network error set by a failed start.
        	CompanionUtilLogUtil.d(TAG, "what[" + msg.what + "]");
            CompanionUtilSessionService service = mService.get();
            if (service != null) {
                switch(msg.what) {
                case MSG_ANONYMOUS_DISCOVERY_TIMER:
                	// 開始失敗時は発見クラスが破棄済み
                	if (service.mAnonymousDiscovery != null) {
                		service.mAnonymousDiscovery.stopDiscovery();
                	}
                	// The broadcast happens even when no stop was needed. A start therefore ends
                	// with one CALLBACK_RESULT_ANONYMOUS_DISCOVERY, unless a later start, a cancel
                	// or an unbind removes the pending message first.
                	service.broadCast(CALLBACK_RESULT_ANONYMOUS_DISCOVERY, service.mAnonymousDiscoveryResult);
                	break;
                }
            }
        }
    }
    
    /**
     * サービス生成
     */
    @SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
    @Override
	public void onCreate()
    {
    	super.onCreate();
    	CompanionUtilLogUtil.d(TAG, "onCreate");
    	
    	// Wi-Fi状態
    	mWifiConnected = false;
    	// Seeds mWifiConnected from the current active network so the connectivity receiver reacts
    	// only to real transitions. Wi-Fi counts only when the active network is of Wi-Fi type and
    	// connected.
    	ConnectivityManager connService = (ConnectivityManager)getApplicationContext().getSystemService(Service.CONNECTIVITY_SERVICE);
    	NetworkInfo info = connService.getActiveNetworkInfo();
    	if (info != null) {
    		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
    			if (info.isConnected()) {
    				mWifiConnected = true;
    			}
    		}
    	}
    	
    	// 監視開始
    	registerReceiver(mConnectivityActionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    	
    	// BroadcastReceiver
    	IntentFilter filter = new IntentFilter();
    	// One receiver serves both alarm actions. It stays registered for the service's lifetime
    	// and is unregistered in onDestroy.
    	filter.addAction(ACTION_REPEAT_ALARM);
    	filter.addAction(ACTION_DISCONNECT_ALARM);
    	registerReceiver(mAlarmReceiver, filter);
    	
    	// データストア取得
		mStoreToken = CompanionUtilStoreToken.getInstance();
		mStoreAccount = CompanionUtilStoreAccount.getInstance();
		mStoreInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
		mStoreBaseUrl = CompanionUtilStoreBaseUrl.getInstance();
		mAplicationInfo = CompanionUtilStoreAplicationInfo.getInstance();
		mHttpdStatus = CompanionUtilStoreHttpdStatus.getInstance();
		mScreenStatus = CompanionUtilStoreScreenStatus.getInstance();
		
		// 発見処理時コールバック
		mAnonymousDiscoveryCallback = new CompanionUtilSessionService.AnonymousDiscoveryCallback();
		
		// ハンドラ取得
		mMyHandler = new MyHandler(this);
    }
    
    /**
     * サービス開始
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
    	CompanionUtilLogUtil.d(TAG, "onStartCommand");
    	// Adds nothing to the base behaviour; the service is driven through binding, and the
    	// platform default return value is kept.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Activityからのバインド
     * @param intent Intent
     * @return iBinder IBinder
     */
    @Override
	public IBinder onBind(Intent intent)
    {
    	// When the system asks for a binder, the boot flag is reset and a new binder wraps this
    	// instance.
    	CompanionUtilLogUtil.d(TAG, "onBind");
    	// ゲーム起動フラグをクリア
    	mGameBootStatus = STATUS_GAME_NO_BOOT;
    	return new SessionServiceBinder();
    }
    
    /**
     * サービス停止
     */
    @Override
	public void onDestroy()
    {
    	// Clears every shared store so a later service instance starts empty, then unregisters the
    	// two receivers from onCreate. Unregistering a receiver that is not registered throws
    	// IllegalArgumentException, so these calls must stay paired with onCreate.
    	super.onDestroy();
    	CompanionUtilLogUtil.d(TAG, "onDestory");
    	
    	// データストア破棄
		mStoreToken.clear();
		mStoreAccount.clear();
		mStoreInitialInfo.clear();
		mStoreBaseUrl.clear();
		mAplicationInfo.clear();
		mHttpdStatus.clear();
		mScreenStatus.clear();
		
		// 監視停止
		unregisterReceiver(mConnectivityActionReceiver);
		// BroadcastReceiver
		unregisterReceiver(mAlarmReceiver);
    }
    
    /**
     * Activityからのバインド解除
     * @param intent Intent
     * @return true
     */
    @Override
	public boolean onUnbind(Intent intent)
    {
    	// Teardown runs only when a session exists. It cancels both alarms, stops both discovery
    	// runs and the anonymous timeout, then closes the session. With no session, discovery and
    	// wakeup are left as they are. Returning true makes the system call onRebind when clients
    	// bind again after all have unbound.
    	super.onUnbind(intent);
    	CompanionUtilLogUtil.d(TAG, "onUnbind");
    	if (mSession != null) {
    		cancelAlarm();
    		
    		if (mDiscovery != null) {
    			mDiscovery.stopDiscovery();
    		}
    		if (mAnonymousDiscovery != null) {
    			mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
    			mAnonymousDiscovery.stopDiscovery();
    		}
			mSession.stopSession();
    		mSession = null;
    		// ゲーム起動フラグをクリア
    		mGameBootStatus = STATUS_GAME_NO_BOOT;
    	}
    	return true;
    }
    
    /**
     * コールバック登録
     * @param callback ICompanionUtilSessionServiceCallback
     */
    @Override
	public void registerCallback(ICompanionUtilSessionServiceCallback callback)
    {
    	// Duplicates are not checked, so a callback registered twice gets every broadCast twice.
    	// The list size also decides whether SERVICE_COMMAND_CLOSE really closes the session.
    	mCallbackList.add(callback);
    	int i = mCallbackList.size();
    	CompanionUtilLogUtil.i(TAG, "ISessionService.Stub registerCallback[" + i + "]");
    }
    
    /**
     * コールバック登録解除
     * @param callback ICompanionUtilSessionServiceCallback
     */
    @Override
	public void unregisterCallback(ICompanionUtilSessionServiceCallback callback)
    {
    	// Removes one occurrence found by equals; a callback that is not in the list is ignored.
    	mCallbackList.remove(callback);
    	int i = mCallbackList.size();
    	CompanionUtilLogUtil.i(TAG, "ISessionService.Stub unregisterCallback[" + i + "]");
    }
    
    /**
     * コマンド実行
     * @param command IN int
     * @param dataObject IN Object
     * @return String[] 結果付帯データ
     */
    @Override
	public String[] serviceCommand(int command, Object dataObject)
    {
    	// Most cases fill this list and fall through to the final toArray, so unknown codes return
    	// an empty array. START_DISCOVERY, STOP_DISCOVERY and LOGOUT return null, except
    	// START_DISCOVERY's failure value {"false"}. GET_TITLE_ID returns the title array
    	// directly.
    	CompanionUtilStringArray result = new CompanionUtilStringArray();
    	
    	CompanionUtilLogUtil.i(TAG, "ISessionService.serviceComand[" + command + "]");
    	
    	switch (command) {
    		
    	case SERVICE_COMMAND_SESSION_ALIVE:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SESSION_ALIVE");
    		if (mSession == null) {
    			// session==null時は、空の配列を返す
    			CompanionUtilLogUtil.d(TAG, "ISessionService.serviceComand session==null");
    			return result.toArray();
    		}
    		if (!mSession.isSocketAlive()) {
    			// Socket接続が切れている場合、空の配列を返す
    			CompanionUtilLogUtil.d(TAG, "ISessionService.serviceComand isSocketAlive==false");
    			return result.toArray();
    		}
    		CompanionUtilLogUtil.d(TAG, "ISessionService.serviceComand isSocketAlive==true");
    		// A live session yields five entries in this order: guid, name, IP address, port,
    		// status. Callers read them by position.
    		result.add(mServerData.getGuid());
    		result.add(mServerData.getName());
    		result.add(mServerData.getIpAddress());
    		result.add(mServerData.getPort());
    		result.add(mServerData.getStatus());
    		break;
    	
    	// サーバ情報設定
    	case SERVICE_COMMAND_SET_SERVERDATA:
    		// Replaces the selected server used by LOGIN, GET_SERVERDATA and SESSION_ALIVE, and
    		// matched by guid in deleteServer and changeServer. A payload of another type throws
    		// ClassCastException.
    		mServerData = (CompanionUtilServerData)((ConcurrentHashMap)dataObject).get("ServerData");
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_SERVERDATA[" + mServerData + "]");
    		break;
    		
    	// サーバ情報取得
    	case SERVICE_COMMAND_GET_SERVERDATA:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GET_SERVERDATA");
    		// Uses the same five-entry order as SESSION_ALIVE but skips the liveness checks.
    		result.add(mServerData.getGuid());
    		result.add(mServerData.getName());
    		result.add(mServerData.getIpAddress());
    		result.add(mServerData.getPort());
    		result.add(mServerData.getStatus());
    		break;
    		
    	// ログイン要求
    	case SERVICE_COMMAND_LOGIN:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_LOGIN");
    		
    		// The wakeup path is taken only after START_DISCOVERY has set mIsGameCompanion, and
    		// only for a server reported as standby. In that path no session opens here;
    		// changeServer opens it once discovery reports the same guid running. Otherwise a
    		// session opens at once to the stored address and port.
    		if (mIsGameCompanion && mServerData.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY) { // スタンバイ状態
				CompanionUtilLogUtil.d(TAG, "STATUS_STANDBY .. start wakeup");
				mIsWakeup = true;
				
				String accountId = CompanionUtilStoreAccount.getInstance().getmAccountId();
				
				// The earlier wakeup run is stopped before the field is replaced, leaving at most
				// one run referenced.
				if (mWakeup != null) {
					mWakeup.stopWakeup();
				}
				mWakeup = new CompanionUtilWakeup(mServerData.getIpAddress(),
											 987,
											 accountId);
				mWakeup.startWakeup();
				
				// 検索モード変更
				if (mDiscovery != null) {
					mDiscovery.setSearchMode(CompanionUtilDiscovery.MODE_WAKEUP);
				}
				
    		} else {
    			// Alarms are armed before startSession, so they cover the connect phase as well.
    			// They are cancelled again by CLOSE, FORCE_CLOSE and socketCloseCallback.
    			mSession = new CompanionUtilSession(mServerData.getIpAddress(), mServerData.getPort());
    			mSession.setCallback(this);
    			
    			// アラーム登録
    			startAlarm();
    			
    			mSession.startSession();
    		}

    		break;
    	
    	// 接続中断要求
    	case SERVICE_COMMAND_CLOSE:
    		// Alarms are cancelled even when the session stays open. The session is stopped only
    		// when at most one callback is registered. For example, with two listeners, CLOSE from
    		// one leaves the link up for the other.
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CLOSE [" + mCallbackList.size() + "]");
    		// アラーム解除
    		cancelAlarm();
    		
    		if (mSession != null) {
    			// コールバックリストが1つの場合のみ接続中断をかける
    			if (mCallbackList.size() <= 1) {
    				mSession.stopSession();
    				mSession = null;
    				// ゲーム起動フラグをクリア
    				mGameBootStatus = STATUS_GAME_NO_BOOT;
    			}
    		}
    		break;
    	// 強制接続中断要求
    	case SERVICE_COMMAND_FORCE_CLOSE:
    		// Closes whatever the listener count. It is also issued internally on Wi-Fi loss and
    		// when the disconnect alarm finds the app in the background.
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_FORCE_CLOSE");
    		// アラーム解除
    		cancelAlarm();
    		
    		if (mSession != null) {
    			mSession.stopSession();
    			mSession = null;
    			// ゲーム起動フラグをクリア
    			mGameBootStatus = STATUS_GAME_NO_BOOT;
    		}
    		break;
    		
    	// ゲーム起動
    	case SERVICE_COMMAND_GAME_BOOT:
    		// RESULT_OK only reports that a session took the title list from SET_TITLE_ID. The
    		// boot outcome is relayed later by bootResultCallback as CALLBACK_RESULT_BOOT.
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT");
    		if (mSession != null) {
    			mSession.gameBoot(mTitleIdList);
    			result.add(CompanionUtilResult.RESULT_OK);
    		} else {
    			result.add(CompanionUtilResult.ERROR_SESSION_FAILED);
    		}
    		break;
    		
    	// ゲーム起動状態設定
    	case SERVICE_COMMAND_SET_GAME_STATUS:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_GAME_STATUS");
    		// Unboxing a null payload throws NullPointerException. The stored value is returned
    		// unchanged by GET_GAME_STATUS.
    		mGameBootStatus = (Integer)dataObject;
    		break;
    		
    	// ゲーム起動状態取得
    	case SERVICE_COMMAND_GET_GAME_STATUS:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GET_GAME_STATUS");
    		result.add(mGameBootStatus);
			break;
			
    	// OSK開始要求
    	case SERVICE_COMMAND_OSK_START:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_START");
    		// This case, and the OSK, boot-reset, standby, remote-control, retry-login, logout and
    		// boot-dialog cases, only forward to an open session. Without a session they do
    		// nothing and return an empty array, or null for LOGOUT.
    		if (mSession != null) {
    			mSession.oskStart();
    		}
    		break;
    		
    	// OSK文字列シンク
    	case SERVICE_COMMAND_OSK_CHANGE_STRING:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_CHANGE_STRING");
    		if (mSession != null) {
    			mSession.oskChgStr(dataObject);
    		}
    		break;
    		
    	// OSK操作
    	case SERVICE_COMMAND_OSK_CONTROL:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_CONTROL");
    		if (mSession != null) {
    			mSession.oskControl(dataObject);
    		}
    		break;
    		
    	// タイトルID設定
    	case SERVICE_COMMAND_SET_TITLE_ID:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_TITLE_ID");
    		// The caller's list is stored by reference, so later changes the caller makes to it
    		// show through here.
    		mTitleIdList = (ArrayList<String>)dataObject;
    		break;

    	// ゲーム起動リセット
    	case SERVICE_COMMAND_GAME_BOOT_RESET:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT_RESET");
    		if (mSession != null) {
    			mSession.gameBootReset();
    		}
    		break;
    		
    	// スタンバイ要求
    	case SERVICE_COMMAND_STANDBY:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STANDBY");
    		if (mSession != null) {
    			mSession.standbyRequest();
    		}
    		break;
    		
    	// スタンバイ解除要求
    	case SERVICE_COMMAND_STANDBY_RESET:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STANDBY_RESET");
    		if (mSession != null) {
    			mSession.standbyResetRequest();
    		}
    		break;
    		
    	// リモートコントロール要求
    	case SERVICE_COMMAND_RC_STATUS:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_RC_STATUS");
    		if (mSession != null) {
    			mSession.remoteControlRequest(dataObject);
    		}
    		break;
    		
    	// スタンバイ解除後のログイン再開要求
    	case SERVICE_COMMAND_RETRY_LOGIN:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_RETRY_LOGIN");
    		if (mSession != null) {
    			mSession.retryLogin();
    		}
    		break;
    		
    	// サーバ発見開始
    	case SERVICE_COMMAND_START_DISCOVERY:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_START_DISCOVERY");
    		
    		// ゲーム起動コンパニオンでモード有効
    		mIsGameCompanion = true;
    		
    		// The discovery object is built once and reused across starts, and it reports to this
    		// service's addServer, deleteServer and changeServer. A failed start drops it so the
    		// next call builds a fresh one, and returns {"false"}. Success returns null.
    		if (mDiscovery == null) {
    			mDiscovery = new CompanionUtilDiscovery(CompanionUtilDummyActivity.isEmulator(),
    													CompanionUtilManager.mBroadCastAddress);
    			mDiscovery.setCallback(this);
    		}
    		if (mDiscovery.startDiscovery(mTitleIdList) == false){
    			mDiscovery = null;
    			return new String[] {"false"};
    		}
    		
    		return null;
    		
    	// サーバ発見停止
    	case SERVICE_COMMAND_STOP_DISCOVERY:
    		// Ends discovery and any wakeup, and clears mIsWakeup so later server events no longer
    		// trigger a login. An open session is left running.
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STOP_DISCOVERY");
    		// サービス発見停止
    		if (mDiscovery != null) {
    			mDiscovery.stopDiscovery();
    		}
    		if (mWakeup != null) {
    			mWakeup.stopWakeup();
    		}
    		mIsWakeup = false;

    		return null;
    		
    	// ログアウト要求
    	case SERVICE_COMMAND_LOGOUT:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_LOGOUT");
    		if (mSession != null) {
    			mSession.logout();
    		}
    		return null;
    		
    	// ゲーム起動2
    	case SERVICE_COMMAND_GAME_BOOT2:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT2");
    		if (mSession != null) {
    			mSession.gameBoot2(dataObject);
    			result.add(CompanionUtilResult.RESULT_OK);
    		} else {
    			result.add(CompanionUtilResult.ERROR_SESSION_FAILED);
    		}
    		break;
    		
        // 起動NPタイトルリスト取得
    	case SERVICE_COMMAND_GET_TITLE_ID:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GET_TITLE_ID");
    		// Requires a prior SET_TITLE_ID. The returned array is a new snapshot of the list
    		// taken at this moment.
    		return mTitleIdList.toArray(new String[0]);
    		
    	// 網羅処理中確認
    	case SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY");
    		
    		// Answers with a one-element array, "true" only while the anonymous discovery object
    		// exists and reports itself running.
    		if (mAnonymousDiscovery != null && mAnonymousDiscovery.isDiscovery()) {
    			result.add("true");
    		} else {
    			result.add("false");
    		}
    		
    		break;
    		
    	// 網羅処理開始
    	case SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY");
    		
    		// Uses its own discovery object and callback, so servers collect in
    		// mAnonymousDiscoveryResult instead of reaching listeners one by one. Listeners get
    		// one combined result from MyHandler.
    		if (mAnonymousDiscovery == null) {
    			mAnonymousDiscovery = new CompanionUtilDiscovery(CompanionUtilDummyActivity.isEmulator(),
				CompanionUtilManager.mBroadCastAddress);
    			mAnonymousDiscovery.setCallback(mAnonymousDiscoveryCallback);
    		}
    		// Starts only with Wi-Fi up or on an emulator. On success the result is reset to OK,
    		// the 5000 ms timeout is armed, and the call returns {"true"}.
    		if (mWifiConnected || CompanionUtilDummyActivity.isEmulator()) {
	    		if (mAnonymousDiscovery.startDiscovery((ArrayList<String>)dataObject) == true) {
	    			mAnonymousDiscoveryResult = new CompanionUtilDiscoveryResult();
	    			mAnonymousDiscoveryResult.setError(CompanionUtilResult.RESULT_OK);
	    			mAnonymousDiscoveryResult.setDetailError(0);
	    			mAnonymousDiscoveryResult.setReason(0);
	    			
	    			mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
	    			mMyHandler.sendEmptyMessageDelayed(MSG_ANONYMOUS_DISCOVERY_TIMER, ANONYMOUS_DISCOVERY_TIMER);
	    			
	    			result.add("true");
	    			break;
	    		}
	    		// Only a refused start drops the object; when Wi-Fi is down, the object is kept
	    		// and reused by the next start.
	    		mAnonymousDiscovery = null;
    		}
    		
    		// Both failure paths, no Wi-Fi and a refused start, report the same no-network error
    		// with reason 1. The message is posted at once instead of after 5 s, so listeners
    		// still get the result through the handler. The call returns {"false"}.
    		mAnonymousDiscoveryResult = new CompanionUtilDiscoveryResult();
    		mAnonymousDiscoveryResult.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
    		mAnonymousDiscoveryResult.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
    		mAnonymousDiscoveryResult.setReason(1);
    		
    		mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
    		mMyHandler.sendEmptyMessage(MSG_ANONYMOUS_DISCOVERY_TIMER);
    		result.add("false");
    		
    		break;
    		
    	// 網羅処理キャンセル
    	case SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY");
    		// Removing the pending timeout means a cancelled run broadcasts no result. Nothing
    		// happens when no run is active.
    		if (mAnonymousDiscovery != null && mAnonymousDiscovery.isDiscovery()) {
    			mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
    			mAnonymousDiscovery.stopDiscovery();
    		}
    		break;
    		
    	// ブートダイアログキャンセル要求2
    	case SERVICE_COMMAND_BOOT_DIALOG_CANCEL2:
    		CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_BOOT_DIALOG_CANCEL2");
    		if (mSession != null) {
    			mSession.bootDialogCancel2(dataObject);
    		}
    		break;
    	}
    	return  result.toArray();
    }
    
    /**
     * ログインパケット結果コールバック
     * @param packet CompanionUtilPacketLoginResult
     */
    @Override
	public void loginResultCallback(CompanionUtilPacketLoginResult packet) {
    	// The login packet reaches listeners first; then game-companion discovery is stopped,
    	// whatever the result.
    	CompanionUtilLogUtil.i(TAG, "loginResultCallback Result" + packet);
    	broadCast(CALLBACK_RESULT_LOGIN, packet);

    	// ログイン結果受信時にサービス発見停止
    	if (mDiscovery != null) {
    		mDiscovery.stopDiscovery();
    	}

    	return;
	}
    
    /**
     * ログアウトパケット結果コールバック
     * @param packet CompanionUtilPacketLogoutResult
     */
    @Override
	public void logoutResultCallback(CompanionUtilPacketLogoutResult packet) {
    	CompanionUtilLogUtil.i(TAG, "logoutResultCallback Result" + packet);
    	broadCast(CALLBACK_RESULT_LOGOUT, packet);
	}
    
    
    /** ゲーム起動パケット結果コールバック
     * @param packet CompanionUtilPacketBootResult
     */
    @Override
	public void bootResultCallback(CompanionUtilPacketBootResult packet)
    {
    	CompanionUtilLogUtil.i(TAG, "PacketBootResult Result " + packet);
    	// Like the other packet callbacks here, this only relays the packet under its
    	// CALLBACK_RESULT code.
    	broadCast(CALLBACK_RESULT_BOOT, packet);
    	
    	return;
    }
    
    /** ゲーム起動パケット結果2コールバック
     * @param packet CompanionUtilPacketBootResult2
     */
    @Override
	public void bootResult2Callback(CompanionUtilPacketBootResult2 packet)
    {
    	CompanionUtilLogUtil.i(TAG, "PacketBootResult2 Result " + packet);
    	broadCast(CALLBACK_RESULT_BOOT2, packet);
    	
    	return;
    }
    
    /**
     * OSK起動結果パケット結果コールバック
     * @param packet CompanionUtilPacketOSKStartResult
     */
    @Override
	public void oskStartResultCallback(CompanionUtilPacketOSKStartResult packet) {
    	CompanionUtilLogUtil.i(TAG, "oskStartResultCallback Result " + packet);
    	broadCast(CALLBACK_RESULT_OSK_INIT_STRING, packet);
	}
    
    /**
     * OSK文字列変更パケットコールバック
     * @param packet PacketOSKChangeStrings CompanionUtilPacketOSKChangeStrings
     */
    @Override
	public void oskChangeStringsCallback(CompanionUtilPacketOSKChangeStrings packet) {
    	CompanionUtilLogUtil.i(TAG, "oskChangeStringsCallback Result " + packet);
    	broadCast(CALLBACK_RESULT_OSK_CHANGE_STRING, packet);
	}
    
    /**
     * OSKコントロールパケットコールバック
     * @param packet PacketOSKControl CompanionUtilPacketOSKControl
     */
    @Override
	public void oskControlCallback(CompanionUtilPacketOSKControl packet) {
    	CompanionUtilLogUtil.i(TAG, "oskControlCallback Option [" + packet.getOption() + "]");
    	broadCast(CALLBACK_RESULT_OSK_CONTROL, packet);
	}
    
    /** スタンバイ要求結果コールバック
     * @param packet CompanionUtilPacketStandbyResult
     */
    @Override
	public void standbyResultCallback(CompanionUtilPacketStandbyResult packet)
    {
    	CompanionUtilLogUtil.i(TAG, "standbyResultCallback Result " + packet);
    	broadCast(CALLBACK_RESULT_STANDBY, packet);
    	
    	return;
    }
    
    /** 内蔵httpdステータス取得コールバック
     * @param packet CompanionUtilPacketHttpdStatus
     */
    @Override
	public void httpdStatusCallback(CompanionUtilPacketHttpdStatus packet) {
    	CompanionUtilLogUtil.i(TAG, "httpdStatusCallback Result " + packet);
    	
    	// ストア
    	mHttpdStatus.setStatus(packet.getStatusHttpd());
    	// Every packet field is copied into the shared store before listeners are told, so a
    	// listener reading the store inside onResultReady sees the new values.
    	mHttpdStatus.setPort(packet.getPort());
    	mHttpdStatus.setOrientation(packet.getOptionOrientation());
    	mHttpdStatus.setSupportHostInfomation(packet.isSupportHostInfomation());
    	mHttpdStatus.setLanguage(packet.getOptionLanguage());
    	mHttpdStatus.setDateFormat(packet.getOptionDateFormat());
    	mHttpdStatus.setTimeFormat(packet.getOptionTimeFormat());
    	mHttpdStatus.setTimeZone(packet.getOptionTimeZoneOffset());
    	mHttpdStatus.setSummertime(packet.getOptionSummertimeSetting());
    	
    	broadCast(CALLBACK_RESULT_HTTPD_STATUS, packet);
    	
    	return;
    }
    
    /** スクリーンステータス取得コールバック
     * @param packet CompanionUtilPacketScreenStatus
     */
    @Override
	public void screenStatusCallback(CompanionUtilPacketScreenStatus packet)
    {
    	CompanionUtilLogUtil.i(TAG, "screenStatusCallback Result " + packet);
    	
    	// ストア
    	mScreenStatus.setStatus(packet.getStatus());
    	
    	// The store is updated before the broadcast, in the same order as httpdStatusCallback.
    	broadCast(CALLBACK_RESULT_SCREEN_STATUS, packet);
    	
    	return;
    }
    
    /** Socketクローズコールバック */
    @Override
	public void socketCloseCallback()
    {
    	// Clears the per-connection stores and cancels the alarms, but keeps mSession.
    	// SESSION_ALIVE then reports the dead socket through isSocketAlive.
    	CompanionUtilLogUtil.i(TAG, "socketCloseCallback");
    	
    	// データストア破棄
		mHttpdStatus.clear();
		mScreenStatus.clear();
    	
		// アラーム解除
		cancelAlarm();
		
    	broadCast(CALLBACK_RESULT_SOCKET_CLOSE, null);
    	
    	return;
    }
    
    /** コールバック送出 */
    private void broadCast(int code, Object data)
    {
    	// Calls each registered callback in registration order, on the caller's thread.
    	Iterator<ICompanionUtilSessionServiceCallback> it = mCallbackList.iterator();
    	while (it.hasNext()) {
    		ICompanionUtilSessionServiceCallback callback = it.next();
    		
    		callback.onResultReady(code, data);
    	}
    }
    
    /**
     * Wifi状態変化時の処理
     * @param connected true に接続、false 切断
     */
    private void onWifiConnectedChanged(boolean connected) {
    	// Acts only on a change of state. Losing Wi-Fi force-closes the session, while regaining
    	// it reopens nothing.
    	if (connected != mWifiConnected) {
    		mWifiConnected = connected;
    		if (!mWifiConnected) {
    			/* 切断された場合は切断要求 */
    			CompanionUtilLogUtil.i(TAG, "Wifi Disconnected!!");
    			serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
    		}
    	}
    }
    
    /** Wi-Fi切り替わり監視 */
    private BroadcastReceiver mConnectivityActionReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// Computes Wi-Fi state the same way as onCreate. Switching the active network to
    		// mobile data therefore counts as a disconnect.
    		ConnectivityManager connService = (ConnectivityManager)getApplicationContext().getSystemService(Service.CONNECTIVITY_SERVICE);
    		NetworkInfo info = connService.getActiveNetworkInfo();
    		
    		boolean connected = false;
    		if (info != null) {
    			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
        			if (info.isConnected()) {
        				connected = true;
        			}
        		}
    		}
    		
    		onWifiConnectedChanged(connected);
    	}
    };
    
    /**
     * ServerData追加.
     * @param serverData OUT CompanionUtilServerData
     * @return なし
     */
    @Override
	public void addServer(CompanionUtilServerData	serverData)
    {
    	// Relays each server found by the game-companion discovery unchanged, with none of the
    	// wakeup handling that deleteServer and changeServer have.
    	CompanionUtilLogUtil.d(TAG + ":addServer", serverData.toString());
    	
    	broadCast(CALLBACK_RESULT_ADD_SERVER, serverData);
    	return;
    }
    
    /**
     * ServerData削除.
     * @param serverData OUT CompanionUtilServerData
     * @return なし
     */
    @Override
	public void deleteServer(CompanionUtilServerData	serverData)
    {
    	CompanionUtilLogUtil.d(TAG + ":deleteServer", serverData.toString());
    	
    	broadCast(CALLBACK_RESULT_DELETE_SERVER, serverData);
    	
    	// Wakeup中に削除を検出したら終了メッセージを送出
		if (mIsWakeup) {
			// Matches by guid against the selected server. On a match, a login result carrying
			// ERR_NO_RESPONSE is built so listeners waiting on CALLBACK_RESULT_LOGIN get a
			// failure. Then discovery and wakeup stop and the mode returns to MODE_DISCOVERY.
			if (serverData.getGuid().equals(mServerData.getGuid())) {
				CompanionUtilPacketLoginResult packet = new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NO_RESPONSE, 0);
				broadCast(CALLBACK_RESULT_LOGIN, packet);
				
				// Wakeup失敗したらサービス発見停止
				mDiscovery.stopDiscovery();
				mWakeup.stopWakeup();
				mIsWakeup = false;
				
				// 検索モードを戻す
				mDiscovery.setSearchMode(CompanionUtilDiscovery.MODE_DISCOVERY);
			}
		}
		
		return;
    }
    
    /**
     * ServerData変更.
     * @param serverData OUT CompanionUtilServerData
     * @return なし
     */
    @Override
	public void changeServer(CompanionUtilServerData	serverData)
    {
    	CompanionUtilLogUtil.d(TAG + ":changeServer", serverData.toString());
    	
    	broadCast(CALLBACK_RESULT_CHANGE_SERVER, serverData);
    	
    	// Wakeup中にWakeupが完了したらログイン処理
    	if (mIsWakeup) {
    		// Any change for the selected guid ends the wakeup. Only STATUS_RUNNING opens a
    		// session, using the fresh server data so a new address or port is picked up, and then
    		// the mode becomes MODE_LAUNCH. Any other status leaves no session.
    		if (serverData.getGuid().equals(mServerData.getGuid())) {
    			mDiscovery.stopDiscovery();
        		mWakeup.stopWakeup();
        		mIsWakeup = false;
        		if (serverData.getStatus() == CompanionUtilDiscovery.STATUS_RUNNING) {
        			mServerData = serverData;
        			mSession = new CompanionUtilSession(mServerData.getIpAddress(), mServerData.getPort());
        			mSession.setCallback(this);
        			// アラーム登録
        			startAlarm();
        			mSession.startSession();
        			
        			// 検索モード変更
        			mDiscovery.setSearchMode(CompanionUtilDiscovery.MODE_LAUNCH);
        		}
        	}
    	}
    	
    	return;
    }
    
    /**
     * Wifi IP取得.
     * @return Wifi IP
     */
    @Override
	public String getWifiIpAddress()
    {
    	return getWifiIp();
    }

    /**
     * Wifi IPとブロードキャストアドレスを取得.
	 * @return "IP,ブロードキャストアドレス" 形式の文字列、取得できない場合はnull
	 */
	public String getWifiIp()
    {
		String wifiIp = null;
		
        if (checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
            CompanionUtilLogUtil.w(TAG, "no permission warning:android.Manifest.permission.ACCESS_WIFI_STATE");
        } else {
	    	WifiManager wifiManager = (WifiManager)getSystemService(Service.WIFI_SERVICE);
	    	WifiInfo info = wifiManager.getConnectionInfo();
	    	if (info != null) {
	    		wifiIp = intToIpString(info.getIpAddress());
	    		
	    		// ブロードキャストアドレス算出
	    		DhcpInfo dhcp = wifiManager.getDhcpInfo();
	    		if (dhcp != null) {
	    			String bAddr = intToIpString((~dhcp.netmask) | info.getIpAddress());
	    			wifiIp += "," + bAddr;
	    		}
	    	}
        }
    	return wifiIp;
    }
    
    private String intToIpString(int ipInt)
    {

        String ipString = String.format(Locale.ENGLISH, "%d.%d.%d.%d",
            (ipInt & 0xff),
            (ipInt >> 8 & 0xff),
            (ipInt >> 16 & 0xff),
            (ipInt >> 24 & 0xff));

        return ipString;
    }
    
    /**
     * デバッグ設定読み込み.
     * @return CompanionUtilDebugSetting
     */
    @Override
    public CompanionUtilDebugSetting loadDebugSettings()
    {
    	// Always returns null; no debug settings are read.
    	return null;
    }
    
    /**
     * タイマー起動
     */
    private void startAlarm()
    {
    	CompanionUtilLogUtil.i(TAG, "startAlarm");
    	
    	// Arms a 30 s repeating check and a 10 min deadline. mAlarmReceiver pushes the deadline
    	// forward while the app is on top, and force-closes the session when the deadline passes
    	// with the app in the background.
    	startRepeatAlarm();
    	startDisconnectAlarm();
    }
    
    /**
     * 繰り返し通知タイマー起動
     */
    private void startRepeatAlarm()
    {
    	CompanionUtilLogUtil.i(TAG, "startRepeatAlarm");
    	
		// アラーム設定
		Intent intent = new Intent();
		intent.setAction(ACTION_REPEAT_ALARM);
		intent.setPackage(getPackageName()); 
	    // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier repeat PendingIntent. The
	    // action alone distinguishes it from the disconnect one, and setPackage limits delivery to
	    // this app.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    
	    // 経過時間ベースのタイマーを設定
	    long firstTime = SystemClock.elapsedRealtime();
	    firstTime += (REPEAT_ALARM_TIME * 1000);
	    
	    AlarmManager am;
	    am = (AlarmManager)getSystemService(ALARM_SERVICE);
	    
		// ELAPSED_REALTIME does not wake the device, so the checks wait while it sleeps. The first
		// check fires 30 000 ms from now, then every 30 000 ms.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime,
					 (REPEAT_ALARM_TIME * 1000),
					 pendingIntent);
    }
    
    /**
     * ゲーム起動無効化タイマー起動
     */
    private void startDisconnectAlarm()
    {
    	CompanionUtilLogUtil.i(TAG, "startDisconnectAlarm");
    	
		// アラーム設定
		Intent intent = new Intent();
		intent.setAction(ACTION_DISCONNECT_ALARM);
		intent.setPackage(getPackageName()); 
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    
	    // 経過時間ベースでスリープ時もCPU起動タイマーを設定
	    long expiredTime = SystemClock.elapsedRealtime();
	    // 600 s * 1000 = 600 000 ms from now. Setting an alarm for an equal intent replaces the
	    // pending one, so each call moves the single deadline. The _WAKEUP type wakes the device
	    // to deliver it.
	    expiredTime += (DISCONNECT_ALARM_TIME * 1000);
	    
	    AlarmManager am;
	    am = (AlarmManager)getSystemService(ALARM_SERVICE);

		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				expiredTime, pendingIntent); // 10分後
    }
    
    /**
     * タイマー解除.
     */
    private void cancelAlarm()
    {
    	CompanionUtilLogUtil.i(TAG, "cancelAlarm");

    	cancelRepeatAlarm();
    	cancelDisconnectAlarm();
    }
    
    /**
     * 繰り返しタイマー解除.
     */
    private void cancelRepeatAlarm()
    {
    	CompanionUtilLogUtil.i(TAG, "cancelRepeatAlarm");
    	
		// アラーム設定
		Intent intent = new Intent();
		intent.setAction(ACTION_REPEAT_ALARM);
		intent.setPackage(getPackageName()); 
	    // A matching intent with the same action and package is rebuilt here because
	    // AlarmManager.cancel finds alarms by intent equality, not by object identity.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

	    AlarmManager am;
	    am = (AlarmManager)getSystemService(ALARM_SERVICE);
	    am.cancel(pendingIntent);
    }

    /**
     * ゲーム起動無効化タイマー解除.
     */
    private void cancelDisconnectAlarm()
    {
    	CompanionUtilLogUtil.i(TAG, "cancelDisconnectAlarm");
    	
		// アラーム設定
		Intent intent = new Intent();
		intent.setAction(ACTION_DISCONNECT_ALARM);
		intent.setPackage(getPackageName()); 
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

	    AlarmManager am;
	    am = (AlarmManager)getSystemService(ALARM_SERVICE);
	    am.cancel(pendingIntent);
    }
    
    /** バックグラウンドチェック用 */
    private boolean isApplicationActive()
    {
    	// Defaults to active, so without GET_TASKS the deadline keeps being renewed and never
    	// closes the session. With GET_TASKS, active means this package owns the top activity of
    	// the most recent task.
    	boolean active = true;
    	
    	if (checkCallingOrSelfPermission("android.permission.GET_TASKS") != PackageManager.PERMISSION_GRANTED) {
            CompanionUtilLogUtil.w(TAG, "no permission warning:android.Manifest.permission.GET_TASKS");
        } else {
			String topPackageName = getTopPackageName();
        	CompanionUtilLogUtil.d(TAG, "isApplicationActive:" + topPackageName);
        	if (!getPackageName().equals(topPackageName)) {
        		// 自パッケージが先頭ではないときには非活動状態にみなす
        		active = false;
        	}
        }
    	
    	return active;
    }
    
    private String getTopPackageName()
    {
    	String topPackageName  = "";
    	try {
            // Any failure, such as an empty task list, is swallowed and the empty default is
            // returned. That default never equals this package's name, so the app counts as
            // inactive.
            ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> task_list = am.getRunningTasks(1);
            ActivityManager.RunningTaskInfo curr_task = task_list.get(0);
            ComponentName cn = curr_task.topActivity;
            topPackageName = cn.getPackageName();
        } catch (Exception e) {
            // nop
        }
        
        return topPackageName;
    }
    
    /** 切断アラームReceiver */
	private BroadcastReceiver mAlarmReceiver = new  BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// When either alarm finds no session or a dead socket, both alarms are cancelled and
			// nothing else happens.
			if (mSession == null || !mSession.isSocketAlive()) {
				cancelAlarm();
				return;
			}

			if (intent.getAction().equals(ACTION_REPEAT_ALARM)) {
				CompanionUtilLogUtil.i(TAG, "ACTION_REPEAT_ALARM" + " time up");
				// 接続維持可能なタイマー再起動
				if (isApplicationActive()) {
					// A repeat tick with the app on top renews the 10 min deadline. Ticks in the
					// background renew nothing, so the deadline falls at most 10 minutes after the
					// last foreground tick.
					startDisconnectAlarm();
				}
			} else if (intent.getAction().equals(ACTION_DISCONNECT_ALARM)) {
				CompanionUtilLogUtil.i(TAG, "ACTION_DISCONNECT_ALARM" + " time up");
				// At the deadline, an app still on top gets a fresh 10 minutes. Otherwise
				// FORCE_CLOSE stops the session and cancels both alarms.
				if (isApplicationActive()) {
					// 接続維持可能なタイマー再起動
					startDisconnectAlarm();
				} else {
					// 切断
					serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
				}
			}
			
			return;
		}
	};
	
	/** 網羅発見時コールバック */
	class AnonymousDiscoveryCallback implements ICompanionUtilDiscoveryCallback
	{

		/**
		 * Called if a new server was discovered.
		 * @param serverData SPS4Kサーバのデータ
		 */
		public void addServer(CompanionUtilServerData serverData) {
			// Each event here only updates mAnonymousDiscoveryResult, the object set by the latest
			// start. Nothing reaches listeners until MyHandler's timeout broadcasts it.
			CompanionUtilLogUtil.d(TAG, "Anonymous:addServer");
			// 網羅処理中は登録のみ行う
			mAnonymousDiscoveryResult.addServer(serverData);
			return;
		}

		/**
		 * Called if a server was removed.
		 * @param serverData SPS4Kサーバのデータ
		 */
		public void deleteServer(CompanionUtilServerData serverData) {
			CompanionUtilLogUtil.d(TAG, "Anonymous:deleteServer");
			// Anonymous処理では削除の影響は考慮しない
			mAnonymousDiscoveryResult.deleteServer(serverData);
			return;
		}

		/**
		 * Called if a server was changed.
		 * @param serverData SPS4Kサーバのデータ
		 */
		@Override
		public void changeServer(CompanionUtilServerData serverData) {
			CompanionUtilLogUtil.d(TAG, "Anonymous:changeServer");
			// Anonymous処理では変更の影響は考慮しない
			mAnonymousDiscoveryResult.changeServer(serverData);
			return;
		}

		/**
		 * Called to get information about the wifi connection.
		 * @return IPv4 address(es)
		 */
		@Override
		public String getWifiIpAddress() {
			// Uses the outer service's lookup, so both discovery runs see the same IP and
			// broadcast string.
			return CompanionUtilSessionService.this.getWifiIp();
		}
	}
}
