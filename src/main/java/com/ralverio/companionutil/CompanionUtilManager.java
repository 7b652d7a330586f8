/*
 * Front end through which an app drives the companion session service. It binds to
 * CompanionUtilSessionService, forwards commands through the ICompanionUtilSessionService
 * interface and reports outcomes back to the host activity. Most operations throw unless the
 * service is bound, and several also need stored initial info, so setInitialInfo must follow a
 * completed bind and precede signin, connectAndStartGame and discovery. Bind, unbind, connect,
 * disconnect, sign-in and OSK results come back through onActivityResult with requestCode = offset
 * + REQUEST_*, and the app hands those values to getResult. Disconnect and discovery events arrive
 * separately as Handler messages.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ralverio.companionutil.web.CompanionUtilBaseUrl;
import com.ralverio.companionutil.web.CompanionUtilBaseUrlClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

/**
 * マネージャークラス.<br>
 * アプリ側でコンパニオンサービスの操作はここより行う.
 *
 */
public class CompanionUtilManager {

	/** CONST LOG_TAG. */
	private static final String TAG = "CompanionUtilCompanionManager";

	static final String INTENT_CANCEL_ACTION = "com.ralverio.companionutil.CANCEL_ACTION";

	/**
	 * Intent extra keys placed on the helper-activity intent. Each request stores its REQUEST_* id
	 * under KEY_REQUEST_CODE and its outcome under KEY_RESULT_CODE.
	 */
	static final String KEY_REQUEST_CODE = "request_code";
	static final String KEY_RESULT_CODE = "result_code";

	/** connectAndStartGame()に渡せるタイトルIDの最大数. */
	public static final int MAX_NUMBER_GAME_TITLE_ID = 10;


	/** request bindService(). */
	public static final int REQUEST_BIND_SERVICE = 0x103;
	/** request unbindService(). */
	public static final int REQUEST_UNBIND_SERVICE = 0x104;
	/** request connect and startgame. */
	public static final int REQUEST_CONNECT_AND_START_GAME = 0x100;
	/** request disconnect. */
	public static final int REQUEST_DISCONNECT = 0x102;
	/** request openRemoteOsk. */
	public static final int REQUEST_OPEN_REMOTE_OSK = 0x101;
	/** request signin . */
	public static final int REQUEST_SIGNIN = 0x105;
	/** request signinAsAnotherUser. */
	public static final int REQUEST_SIGNIN_AS_ANOTHER_USER = 0x106;
	/** notify network disconnected. */
	public static final int NOTIFY_NETWORK_DISCONNECT = 0x200;
	/** notify discovery result. */
	public static final int NOTIFY_DISCOVERY = 0x201;

	/** ブロードキャストアドレス. */
	public static String mBroadCastAddress = "";

	/** サービス.ICompanionUtilSessionService インタフェース. */
	private ICompanionUtilSessionService mSessionServiceIf = null;

	/** ホストアクティビティ。サービスのライフサイクルに合わせる. */
	private Activity mHostActivity;
	/** 通知用ハンドラ. */
	private Handler mHandler;

	/** offset. */
	private int mOffset = 0;
	/** httpリクエストのキャンセル用配列. */
	private List<HttpRequestBase> mRequestArray = new ArrayList<HttpRequestBase>();

	/**
	 * CompanionService コンストラクタ.<br>
	 * @param requestCodeBaseOffset リクエストコードのオフセット
	 */
	public CompanionUtilManager(final int requestCodeBaseOffset) {
		// Added to every REQUEST_* value passed to startActivityForResult and subtracted again in
		// getResult, keeping these codes clear of the host's own. For example, offset 0x1000 makes
		// a sign-in result arrive as 0x1105.
		mOffset = requestCodeBaseOffset;
	}

	/**
	 * サービスバインド. startService()と違い、アクティビティ/アプリのライフサイクルに合わせて自動的にサービスの停止が行われる.
	 *
	 * @param hostActivity
	 *            ホストアクティビティ
	 * @param handler
	 *            通知を受けるハンドラ
	 */
	public void bindService(final Activity hostActivity, final Handler handler) {
		CompanionUtilLogUtil.i(TAG, "bindService call");

		int error = CompanionUtilResult.RESULT_OK;

		mHostActivity = hostActivity;
		mHandler = handler;

		// A second bind is skipped if the interface already exists. mSessionServiceIf is filled
		// only later, in onServiceConnected, so bound-only methods called before that callback
		// still throw even when this method reported success.
		if (mSessionServiceIf == null) {
			final Intent intent = new Intent(hostActivity,
					CompanionUtilSessionService.class);
			final boolean result = hostActivity.bindService(intent,
					mServiceConnection, Context.BIND_AUTO_CREATE);

			// Only a false return from Context.bindService is reported. A connection lost later is
			// seen through onServiceDisconnected instead.
			if (result == false) {
				error = CompanionUtilResult.ERROR_BIND_FAILED;
			}
		}

		// onActivityResultで受け取るためのダミーアクティビティを起動
		final Intent intent = new Intent(hostActivity,
				CompanionUtilDummyActivity.class);
		// The helper activity is started in every case, so the host always receives requestCode
		// offset + REQUEST_BIND_SERVICE carrying either ERROR_BIND_FAILED or RESULT_OK.
		intent.putExtra(KEY_REQUEST_CODE, REQUEST_BIND_SERVICE);
		intent.putExtra(KEY_RESULT_CODE, error);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		hostActivity.startActivityForResult(intent, mOffset
				+ REQUEST_BIND_SERVICE);
	}

	/**
	 * サービスアンバインド.
	 */
	public void unbindService() {
		CompanionUtilLogUtil.i(TAG, "unbindService call");

		if (mSessionServiceIf == null) {
			throw new CompanionUtilException("not exist bind service");
		}
		// Held in a local because mHostActivity is cleared below but is still needed to launch the
		// helper activity afterwards.
		final Activity activity = mHostActivity;

		activity.unbindService(this.mServiceConnection);
		// The callback is removed through the interface before the reference is dropped. Once
		// mHandler is null, no further disconnect or discovery messages are delivered.
		this.mSessionServiceIf.unregisterCallback(this.mCallback);
		mSessionServiceIf = null;
		mHostActivity = null;
		mHandler = null;

		// onActivityResultで受け取るためのダミーアクティビティを起動
		final Intent intent = new Intent(activity,
				CompanionUtilDummyActivity.class);
		intent.putExtra(KEY_REQUEST_CODE, REQUEST_UNBIND_SERVICE);
		intent.putExtra(KEY_RESULT_CODE, CompanionUtilResult.RESULT_OK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivityForResult(intent, mOffset
				+ REQUEST_UNBIND_SERVICE);
	}

	/**
	 * サービスに接続と、ゲーム起動をリクエストする.
	 *
	 * 詳細なエラー情報については、onActivityResultのrequestCodeが
	 * CompanionUtilManager.REQUEST_CONNECT_AND_START_GAMEの場合、
	 * CompanionUtilServerDataクラスにて取得可能.
	 *
	 * @param npTitleId
	 *            タイトルIDのリスト(1件以上MAX_NUMBER_GAME_TITLE_ID件以下)
	 */
	public void connectAndStartGame(
			final ArrayList<String> npTitleId) {
		CompanionUtilLogUtil.i(TAG, "connectAndStartGame call");

		// The list must hold 1 to MAX_NUMBER_GAME_TITLE_ID (10) entries, so an empty or 11-entry
		// list throws before any service command is sent. A null list throws NullPointerException
		// from size().
		if (npTitleId.size() == 0 || npTitleId.size() > MAX_NUMBER_GAME_TITLE_ID) {
			throw new IllegalArgumentException("titleIdList is bad size");
		} else if (mSessionServiceIf == null) {
			throw new CompanionUtilException("not exist bind service");
		}
		final CompanionUtilStoreInitialInfo storeInfo = CompanionUtilStoreInitialInfo
				.getInstance();

		if (storeInfo.hasInitialData() == false) {
			// Error number 2 marks missing initial data, as in signin and the discovery methods,
			// while setInitialInfo uses 1 for a repeated call.
			throw new CompanionUtilInitialInfoException("not set initial data",
					2);
		}

		// CompanionService
		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_TITLE_ID, npTitleId);

		// onActivityResultで受け取るためのダミーアクティビティを起動
		final Intent intent = new Intent(mHostActivity,
				CompanionUtilDummyActivity.class);
		// The title IDs are handed to the service before the helper activity starts. The connect
		// outcome arrives later in onActivityResult, where getResult turns it into
		// CompanionUtilServerData.
		intent.putExtra(KEY_REQUEST_CODE, REQUEST_CONNECT_AND_START_GAME);
		intent.putExtra(KEY_RESULT_CODE, CompanionUtilResult.RESULT_OK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		mHostActivity.startActivityForResult(intent, mOffset
				+ REQUEST_CONNECT_AND_START_GAME);
	}

	/**
	 * サービス切断.
	 */
	public void disconnect() {
		CompanionUtilLogUtil.i(TAG, "disconnect call");

		if (this.mSessionServiceIf == null) {
			throw new CompanionUtilException("not exist bind service");
		}

		// CompanionService
		this.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_CLOSE, null);

		// onActivityResultで受け取るためのダミーアクティビティを起動
		final Intent intent = new Intent(this.mHostActivity,
				CompanionUtilDummyActivity.class);
		// The close command has already been sent by this point. The result code placed on the
		// intent here is always RESULT_OK, whatever the close did.
		intent.putExtra(KEY_REQUEST_CODE, REQUEST_DISCONNECT);
		intent.putExtra(KEY_RESULT_CODE, CompanionUtilResult.RESULT_OK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		this.mHostActivity.startActivityForResult(intent, mOffset
				+ REQUEST_DISCONNECT);
	}

	/**
	 * システムソフトキーボード(リモートOSK)を起動する.
	 *
	 * 詳細なエラー情報については、onActivityResultのrequestCodeが
	 * CompanionUtilManager.REQUEST_OPEN_REMOTE_OSKの場合、 CompanionUtilRemoteOskDataクラスにて取得可能.
	 *
	 */
	public void openRemoteOsk() {
		CompanionUtilLogUtil.i(TAG, "openRemoteOsk call");

		if (this.mSessionServiceIf == null) {
			throw new CompanionUtilException("not exist bind service");
		}

		// RemoteOskActivity
		final Intent intent = new Intent(mHostActivity,
				CompanionUtilRemoteOskActivity.class);
		// Unlike the other requests, this launches the OSK activity directly, without
		// FLAG_ACTIVITY_NO_ANIMATION. Its outcome is read in getResult as
		// CompanionUtilRemoteOskData.
		intent.putExtra(KEY_REQUEST_CODE, REQUEST_OPEN_REMOTE_OSK);
		intent.putExtra(KEY_RESULT_CODE, CompanionUtilResult.RESULT_OK);
		mHostActivity.startActivityForResult(intent, mOffset
				+ REQUEST_OPEN_REMOTE_OSK);
	}

	/**
	 * ライブラリ設定用初期情報を設定する.
	 *
	 * サーバ種別が0、1以外の場合は0に設定される.<br>
	 * 設定後、保存されているリフレッシュトークンを読み込む.
	 *
	 * @param initialInfo
	 *            初期情報
	 */
	public void setInitialInfo(final CompanionUtilInitialInfo initialInfo) {
		CompanionUtilLogUtil.i(TAG, "setInitialInfo call");

		if (this.mSessionServiceIf == null) {
			throw new CompanionUtilException("not exist bind service");
		}
		final CompanionUtilStoreInitialInfo store = CompanionUtilStoreInitialInfo
				.getInstance();

		// Initial info can be stored only once, and a second call throws with error number 1. Only
		// a clone of the caller's object is kept.
		if (store.hasInitialData()) {
			throw new CompanionUtilInitialInfoException(
					"already set initial Info", 1);
		}
		// 呼び出し元での変更の影響を受けないようにコピーを生成
		final CompanionUtilInitialInfo info = initialInfo.clone();

		// サーバ種別(0/1)
		if (info.getServer() != 0
				&& info.getServer() != 1) {
			// 入力値が異常な場合は上書き
			info.setServer(0);
		}

		// 設定
		store.setInitialInfo(info);

		// By this point an out-of-range server value, such as 5, has been replaced with 0 and the
		// info stored. mHostActivity serves as the Context for loading the refresh token, so a
		// bind must have set it.
		final CompanionUtilTokenUtil tokenUtil = new CompanionUtilTokenUtil(
				mHostActivity);
		final CompanionUtilStoreToken storeToken = CompanionUtilStoreToken
				.getInstance();

		// リフレッシュトークン読み込み
		final String refreshToken = tokenUtil.loadRefreshToken();
		// リフレッシュトークン設定
		storeToken.setRefreshToken(refreshToken);
	}

	/**
	 * サインイン処理を開始する.<br>
	 *
	 * 結果はonActivityResultで返ってくるまで待つ.<br>
	 *
	 */
	public void signin() {
		CompanionUtilLogUtil.i(TAG, "signin call");

		if (this.mSessionServiceIf == null) {
			throw new CompanionUtilException("not exist bind service");
		}

		final CompanionUtilStoreInitialInfo storeInfo = CompanionUtilStoreInitialInfo
				.getInstance();
		// Sign-in runs behind the helper activity, and the SigninData extra it returns is read by
		// getResult.
		if (storeInfo.hasInitialData() == false) {
			throw new CompanionUtilInitialInfoException("not set initial data",
					2);
		}
		// onActivityResultで受け取るためのダミーアクティビティを起動
		final Intent intent = new Intent(this.mHostActivity,
				CompanionUtilDummyActivity.class);
		intent.putExtra(KEY_REQUEST_CODE, REQUEST_SIGNIN);
		intent.putExtra(KEY_RESULT_CODE, CompanionUtilResult.RESULT_OK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		this.mHostActivity.startActivityForResult(intent, mOffset
				+ REQUEST_SIGNIN);
	}

	/**
	 * 別のユーザでサインインを開始する.<br>
	 *
	 * 結果はonActivityResultで返ってくるまで待つ.<br>
	 *
	 */
	public void signinAsAnotherUser() {
		CompanionUtilLogUtil.i(TAG, "signinAsAnotherUser call");

		if (this.mSessionServiceIf == null) {
			throw new CompanionUtilException("not exist bind service");
		}

		final CompanionUtilStoreInitialInfo storeInfo = CompanionUtilStoreInitialInfo
				.getInstance();

		// Same checks and flow as signin. Only the request code differs, and getResult treats both
		// codes the same way.
		if (storeInfo.hasInitialData() == false) {
			throw new CompanionUtilInitialInfoException("not set initial data",
					2);
		}
		// onActivityResultで受け取るためのダミーアクティビティを起動
		final Intent intent = new Intent(this.mHostActivity,
				CompanionUtilDummyActivity.class);
		intent.putExtra(KEY_REQUEST_CODE, REQUEST_SIGNIN_AS_ANOTHER_USER);
		intent.putExtra(KEY_RESULT_CODE, CompanionUtilResult.RESULT_OK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		this.mHostActivity.startActivityForResult(intent, mOffset
				+ REQUEST_SIGNIN_AS_ANOTHER_USER);
	}

	/**
	 * サインインしているか否か.<br>
	 *
	 * アクセストークンがあるか否かで判別
	 *
	 *
	 * @return 既にサインインしているユーザーはtrue
	 *
	 */
	public boolean isSignin() {
		CompanionUtilLogUtil.i(TAG, "signin call");

		if (this.mSessionServiceIf == null) {
			throw new CompanionUtilException("not exist bind service");
		}
		// Sign-in status is taken solely from whether CompanionUtilStoreToken holds an access
		// token.
		final CompanionUtilStoreToken storeToken = CompanionUtilStoreToken
				.getInstance();
		// アクセストークンありか チェック
		return storeToken.hasAccessToken();
	}

	/**
	 * オンラインIDを取得<br>
	 *
	 * サインイン済みのみ取得可能.
	 *
	 * @return
	 * 						オンラインID
	 */
	public String getOnlineId() {
		CompanionUtilLogUtil.i(TAG, "getOnlineId call");

		if (this.mSessionServiceIf == null) {
			throw new CompanionUtilException("not exist bind service");
		}
		final CompanionUtilStoreToken storeToken = CompanionUtilStoreToken
				.getInstance();
		// アクセストークンが登録されていない場合はエラー
		if (storeToken.hasAccessToken() == false) {
			// The online ID comes from a separate account store but is returned only while an
			// access token exists.
			throw new CompanionUtilNotSigninException("not exist access token");
		}

		final CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount
				.getInstance();

		return storeAccount.getOnlineId();
	}

	/**
	 * アクセストークンを取得<br>
	 *
	 * サインイン済みのみ取得可能.
	 *
	 * @return
	 * 						アクセストークン
	 */
	public String getAccessToken() {
		CompanionUtilLogUtil.i(TAG, "getAccessToken call");

		if (this.mSessionServiceIf == null) {
			throw new CompanionUtilException("not exist bind service");
		}
		final CompanionUtilStoreToken storeToken = CompanionUtilStoreToken
				.getInstance();
		// アクセストークンが登録されていない場合はエラー
		if (storeToken.hasAccessToken() == false) {
			throw new CompanionUtilNotSigninException("not exist access token");
		}

		return storeToken.getAccessToken();
	}

	/**
	 * PSN Web APIのHttpRequest を実行する.<br>
	 * サインイン済みのみ可能
	 *
	 * <pre>
	 * 引数
	 * apiGroup:PSN APIグループ名
	 * client:実行時に利用するHttpClient。本処理で利用する
	 * request:HttpRequest
	 * responseHandler:レスポンスハンドラ
	 * 戻り値
	 * レスポンスハンドラの処理結果
	 * </pre>
	 *
	 * BaseURLについて：<br>
	 * 第一引数のapiGroupに対応するBaseURLを取得し、第三引数requestのURIの前に付加して実行する。
	 * BaseURLが取得できない場合はnullを返す。
	 *
	 *
	 * @param apiGroup
	 *            ApiGroup
	 * @param client
	 *            実行時に利用するHttpClient
	 * @param request
	 *            HttpRequest
	 * @param responseHandler
	 *            レスポンスハンドラ
	 *
	 * @return レスポンスハンドラの処理結果
	 * @throws CompanionUtilWebApiException
	 *            サーバ通信エラー
	 * @throws ClientProtocolException
	 *             プロトコルエラー
	 * @throws IOException
	 *             IO処理失敗
	 * @throws URISyntaxException
	 *             URI情報がおかしい（パース失敗）
	 */
	public <T> T psnWebApiSendRequest(final String apiGroup,
			final HttpClient client, final HttpRequestBase request,
			final ResponseHandler<T> responseHandler)
			throws CompanionUtilWebApiException, ClientProtocolException,
			IOException, URISyntaxException {
		CompanionUtilLogUtil.i(TAG, "psnWebApiSendRequest call");
		T result;

		if (this.mSessionServiceIf == null) {
			throw new CompanionUtilException("not exist bind service");
		}
		final CompanionUtilStoreToken storeToken = CompanionUtilStoreToken
				.getInstance();

		// アクセストークンが登録されていない場合はエラー
		if (storeToken.hasAccessToken() == false) {
			throw new CompanionUtilNotSigninException("not exist access token");
		}

		// A separate GET used only for the base-URL lookup. It is registered with the caller's
		// request so psnWebApiCancelRequest can abort whichever one is in flight.
		final HttpGet requestGet = new HttpGet();

		try {
			synchronized (this.mRequestArray) {
				this.mRequestArray.add(requestGet);
				this.mRequestArray.add(request);
			}

			// get Base URL
			boolean flg = false;

			// The caller's URI is treated as a path relative to the base URL and saved so it can
			// be restored afterwards. For example, base "B" and URI "users/me" give "B/users/me"
			// for this call only.
			final String beforeUrl = request.getURI().toString();

			final CompanionUtilStoreBaseUrl storeBaseUrl = CompanionUtilStoreBaseUrl
					.getInstance();
			// Base URLs are cached per apiGroup, so the lookup request runs only while a group has
			// no cache entry.
			final String cacheBaseUrl = storeBaseUrl.getCache(apiGroup);

			if (cacheBaseUrl != null) {
				// マッチしたBaseURLを設定
				request.setURI(new URI(cacheBaseUrl + "/" + beforeUrl));
				flg = true;
			} else {
				final CompanionUtilBaseUrlClient baseUrlClient = new CompanionUtilBaseUrlClient(
						new CompanionUtilNpConfig().getNpName(this.mHostActivity));
				final CompanionUtilBaseUrl baseUrl = baseUrlClient.getBaseUrl(
						client, requestGet, storeToken.getAccessToken(), apiGroup);

				// A null lookup leaves flg false, and the method returns null without sending the
				// caller's request or caching anything.
				if (baseUrl != null) {
					// マッチしたBaseURLを設定
					request.setURI(new URI(baseUrl.url + "/" + beforeUrl));
					storeBaseUrl.setCache(apiGroup, baseUrl.url);
					flg = true;
				}
			}

			if (flg == false) {
				result = null;
			} else {
				// 発行済みのAccessTokenをAuthorizationヘッダに設定する
				final Header bearer = new BasicHeader("Authorization",
						"Bearer " + storeToken.getAccessToken());
				try {
					// The header and the prefixed URI last only for this execution. Both are
					// undone in finally, even if execute throws, so the caller's request object
					// comes back unchanged and can be reused.
					request.addHeader(bearer);
					// excute request
					result = client.execute(request, responseHandler);
				} finally {
					request.removeHeader(bearer);
					// BaseURLを元に戻す
					request.setURI(new URI(beforeUrl));
				}
			}
		} finally {
			// Both entries are removed whether the call succeeded, threw or was aborted, so the
			// cancel list holds only requests still in progress.
			synchronized (this.mRequestArray) {
				this.mRequestArray.remove(requestGet);
				this.mRequestArray.remove(request);
			}
		}

		return result;
	}

	/**
	 * PSN Web APIのリクエストをキャンセルする.
	 */
	public void psnWebApiCancelRequest() {
		// Aborts every listed request under the same lock used for adding and removing, skipping
		// any already aborted. This method does not require a bound service.
		synchronized (this.mRequestArray) {
			for (HttpRequestBase request : this.mRequestArray) {
				if (request.isAborted() == false) {
					request.abort();
				}

			}
		}
		return;
	}

	/**
	 * Discovery開始.
	 * 結果はハンドラにCompanionUtilManager.NOTIFY_DISCOVERYで通知される.
	 *
	 */
	public void startDiscovery(final ArrayList<String> npTitleIdList) {
		CompanionUtilLogUtil.i(TAG, "startDiscovery call");

		if (this.mSessionServiceIf == null) {
			throw new CompanionUtilException("not exist bind service");
		}

		final CompanionUtilStoreInitialInfo storeInfo = CompanionUtilStoreInitialInfo
				.getInstance();

		if (storeInfo.hasInitialData() == false) {
			throw new CompanionUtilInitialInfoException("not set initial data",
					2);
		}

		// The service replies with a String array whose first element is searched for "true" to
		// detect a discovery already running. A second start throws with error number 1.
		final String[] command = this.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY,
				null);

		// Discoveryが既に開始されているかチェック
		if (command[0].contains("true")) {
			throw new CompanionUtilDiscoveryException(
					"already running.", 1);
		}

		// Discovery開始要求
		this.mSessionServiceIf
				.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY, npTitleIdList);
	}

	/**
	 * Discovery を終了.
	 */
	public void cancelDiscovery() {
		CompanionUtilLogUtil.i(TAG, "cancelDiscovery call");

		if (this.mSessionServiceIf == null) {
			throw new CompanionUtilException("not exist bind service");
		}

		final CompanionUtilStoreInitialInfo storeInfo = CompanionUtilStoreInitialInfo
				.getInstance();

		if (!storeInfo.hasInitialData()) {
			throw new CompanionUtilInitialInfoException("not set initial data",
					2);
		}

		// Cancel does not check whether discovery is running; once the service is bound and
		// initialized, the command is always sent.
		this.mSessionServiceIf
				.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY, null);
	}

	/**
	 * AndroidUtilのActivity結果を取得する.
	 *
	 *
	 * @param requestCode
	 *            .
	 *
	 * @param resultCode
	 *            .
	 *
	 * @param data
	 *            .
	 *
	 * @return 結果
	 *
	 */
	public Object getResult(final int requestCode, final int resultCode,
			final Intent data) {
		CompanionUtilLogUtil.i(TAG, "getResult requestCode[" + requestCode
				+ "]");

		Object result;
		// Removing the offset recovers the REQUEST_* id. Codes sent with another offset, or the
		// host's own requests, fall to default.
		switch (requestCode - mOffset) {

		// サインイン
		case REQUEST_SIGNIN:
		case REQUEST_SIGNIN_AS_ANOTHER_USER:
			CompanionUtilSigninData signinData;
			// Result objects travel as Serializable extras. A null Intent, such as when the
			// activity finishes without result data, yields an object marked ERROR_UNKNOWN rather
			// than null.
			if (data != null) {
				// アプリ側で結果を参照する為にActivityの情報を取得
				signinData = (CompanionUtilSigninData) data.getExtras()
						.getSerializable("SigninData");
			} else {
				// intentがnullの場合はエラー
				signinData = new CompanionUtilSigninData();
				signinData.setError(CompanionUtilResult.ERROR_UNKNOWN);
			}
			result = signinData;
			break;
		case REQUEST_CONNECT_AND_START_GAME:
			// アプリ側で結果を参照する為にActivityの情報を取得
			CompanionUtilServerData compData;
			if (data != null) {
				compData = (CompanionUtilServerData) data.getExtras()
						.getSerializable("ServerData");
			} else {
				// Without an Intent, a CompanionUtilServerData holding placeholder text is
				// returned, so this branch never yields null.
				compData = new CompanionUtilServerData("unkown", "unkown",
						"unkown", 100);
			}

			result = compData;
			break;

		case REQUEST_OPEN_REMOTE_OSK:
			CompanionUtilRemoteOskData remoteOskData;
			if (data != null) {
				// アプリ側で結果を参照する為にActivityの情報を取得
				remoteOskData = (CompanionUtilRemoteOskData) data.getExtras()
						.getSerializable("RemoteOskData");
			} else {
				remoteOskData = new CompanionUtilRemoteOskData();
				remoteOskData.setError(CompanionUtilResult.ERROR_UNKNOWN);
			}
			result = remoteOskData;
			break;

		default:
			// Bind, unbind, disconnect and unrecognised codes land here and return the result code
			// boxed as an Integer. Values at or below ERROR_UNKNOWN, including negatives, pass
			// through unchanged.
			if (resultCode > CompanionUtilResult.ERROR_UNKNOWN) {
				// 100より大きい値は100に丸める
				result = CompanionUtilResult.ERROR_UNKNOWN;
			} else {
				result = resultCode;
			}
			break;
		}

		return result;
	}

	/**
	 * ServiceConnection.<br>
	 * サービスとの接続イベント.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		// インタフェースの取得
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder service) {
			CompanionUtilLogUtil.i(TAG, "onServiceConnected");

			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service)
					.getService();
			// Registering the callback here is what enables Handler notifications; no disconnect
			// or discovery event reaches the app before this point.
			mSessionServiceIf.registerCallback(mCallback);

		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			CompanionUtilLogUtil.i(TAG, "onServiceDisconnected");

			// Guarded because unbindService may already have cleared the interface. Afterwards,
			// every bound-only method throws until a new connection arrives.
			if (mSessionServiceIf != null) {
				mSessionServiceIf.unregisterCallback(mCallback);
				mSessionServiceIf = null;
			}
		}
	};

	/**
	 * サービス側からの状態変化通知受け取り.
	 */
	private ICompanionUtilSessionServiceCallback mCallback = new ICompanionUtilSessionServiceCallback() {
		@Override
		public void onResultReady(final int notifyCode, final Object arg1) {
			CompanionUtilLogUtil.i(TAG,
					"onResultReady recv[" + notifyCode + "]");

			// Only two notify codes are forwarded, and others are ignored. Messages are dropped
			// while mHandler is null, that is, before bindService or after unbindService.
			switch (notifyCode) {
			case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
				// 切断通知
				if (mHandler != null) {
					final Message msg = new Message();
					msg.what = NOTIFY_NETWORK_DISCONNECT;
					msg.obj = null;
					mHandler.sendMessage(msg);
				}
				break;

			case CompanionUtilSessionService.CALLBACK_RESULT_ANONYMOUS_DISCOVERY:
				// Discovery結果通知
				if (mHandler != null) {
					final Message msg = new Message();
					msg.what = NOTIFY_DISCOVERY;
					// The discovery payload arg1 is passed on unchanged as msg.obj, whereas the
					// disconnect message carries no object.
					msg.obj = arg1;
					mHandler.sendMessage(msg);
				}

				break;

			default:
				break;
			}
		}
	};

}
