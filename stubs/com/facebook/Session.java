/*
 * Stand-in for the Facebook SDK 3 session (com.facebook.Session), a sign-in service. Logging in and
 * asking for more permissions go through the stand-in's LoginActivity for a result, as in the SDK;
 * the result comes back through onActivityResult. The token and its permissions are cached in the
 * app's preferences, so a later session starts as CREATED_TOKEN_LOADED and opens without the screen.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	private static final String CACHE = "com.facebook.Session";
	private static Session sActiveSession;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		final Activity mActivity;
		StatusCallback mCallback;

		public OpenRequest(Activity activity) {
			mActivity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final Activity mActivity;
		final List<String> mPermissions;
		StatusCallback mCallback;
		int mRequestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mActivity = activity;
			mPermissions = permissions;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			mRequestCode = requestCode;
			return this;
		}
	}

	private final SharedPreferences mCache;
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private SessionState mState;
	private String mToken;
	private List<String> mPermissions = new ArrayList<String>();
	private int mPendingRequestCode = -1;

	public Session(Context context) {
		mCache = context.getApplicationContext().getSharedPreferences(CACHE, Context.MODE_PRIVATE);
		mToken = mCache.getString("token", null);
		mState = mToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
		if (mToken != null) {
			mPermissions.addAll(Arrays.asList(mCache.getString("permissions", "").split(",")));
		}
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI || session.mState == SessionState.CREATED_TOKEN_LOADED) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		}
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putString(CACHE + ".state", session.mState.name());
		bundle.putString(CACHE + ".token", session.mToken);
		bundle.putStringArrayList(CACHE + ".permissions", new ArrayList<String>(session.mPermissions));
	}

	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback,
			Bundle bundle) {
		if (!bundle.containsKey(CACHE + ".state")) {
			return null;
		}
		Session session = new Session(context);
		session.mState = SessionState.valueOf(bundle.getString(CACHE + ".state"));
		session.mToken = bundle.getString(CACHE + ".token");
		session.mPermissions = bundle.getStringArrayList(CACHE + ".permissions");
		session.addCallback(callback);
		return session;
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return mState == SessionState.CLOSED_LOGIN_FAILED || mState == SessionState.CLOSED;
	}

	public String getAccessToken() {
		return mToken;
	}

	public List<String> getPermissions() {
		return mPermissions;
	}

	private void setState(SessionState state, final Exception exception) {
		mState = state;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.call(Session.this, mState, exception);
				}
			});
		}
	}

	private void startLogin(Activity activity, int requestCode, List<String> permissions) {
		mPendingRequestCode = requestCode;
		Intent login = new Intent(activity, LoginActivity.class);
		login.putStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		activity.startActivityForResult(login, requestCode);
	}

	public void openForRead(OpenRequest openRequest) {
		addCallback(openRequest.mCallback);
		if (mState == SessionState.CREATED_TOKEN_LOADED) {
			setState(SessionState.OPENED, null);
		} else {
			mState = SessionState.OPENING;
			startLogin(openRequest.mActivity, DEFAULT_AUTHORIZE_ACTIVITY_CODE, Arrays.asList("basic_info"));
		}
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		requestNewPermissions(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		requestNewPermissions(request);
	}

	private void requestNewPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
		}
		addCallback(request.mCallback);
		startLogin(request.mActivity, request.mRequestCode, request.mPermissions);
	}

	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if (requestCode != mPendingRequestCode) {
			return false;
		}
		mPendingRequestCode = -1;
		if (resultCode != Activity.RESULT_OK) {
			setState(isOpened() ? mState : SessionState.CLOSED_LOGIN_FAILED,
					new FacebookOperationCanceledException("Log in attempt aborted."));
			return true;
		}
		SessionState state = isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED;
		mToken = data.getStringExtra(LoginActivity.EXTRA_TOKEN);
		for (String permission : data.getStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS)) {
			if (!mPermissions.contains(permission)) {
				mPermissions.add(permission);
			}
		}
		mCache.edit().putString("token", mToken).putString("permissions", TextUtils.join(",", mPermissions)).commit();
		setState(state, null);
		return true;
	}

	public void closeAndClearTokenInformation() {
		mCache.edit().clear().commit();
		mToken = null;
		mPermissions = new ArrayList<String>();
		setState(SessionState.CLOSED, null);
	}
}
