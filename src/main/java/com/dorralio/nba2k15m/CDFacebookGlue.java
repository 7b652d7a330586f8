/*
 * Connects the Facebook SDK session to native code. The hosting activity forwards its lifecycle
 * calls here. Login, permission, dialog and friend-picker outcomes go back to native code through
 * the CDAndroidNativeCalls deliver methods, while Graph requests block and return their JSON
 * directly. onCreate must run first: it stores the Activity the later calls use and makes sure an
 * active Session exists. onStart and onStop attach and detach the shared status callback, which
 * pushes the access token to native code whenever a session opens.
 */
package com.dorralio.nba2k15m;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/*
 * This class handles all of the facebook integration for android
 */
public class CDFacebookGlue {

	private static final String TAG = "CDFacebookGlue";
	private static final boolean DEBUG = BuildConfig.DEBUG;
	private static final int PERMISSION_REQUEST = 1;
	private static final int PICK_FRIENDS_ACTIVITY = 2;

	private String accessToken;
	private Activity mActivity;

	/**
	 * Friends chosen in the picker. Null means no selection has been recorded since
	 * openFriendPicker last ran.
	 */
	private Collection<GraphUser> selectedUsers;

	/**
	 * A single callback instance is shared, so removeCallback in onStop detaches the same object
	 * that onStart added.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Only the opened states and a failed login reach native code. Other transitions, such
			// as OPENING or CLOSED, are ignored.
			switch (state) {
			case OPENED:
			case OPENED_TOKEN_UPDATED:
				// A token refresh (OPENED_TOKEN_UPDATED) sends the new token and the success flag
				// again, so native code can receive them more than once for the same session.
				accessToken = session.getAccessToken();

				CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ACCESS_TOKEN,
						accessToken);

				CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_SUCCESS, true);

				break;
			case CLOSED_LOGIN_FAILED:
				CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG,
						exception.getMessage());
				break;
			default:
				break;
			}
		}
	}

	public void onCreate(Activity activity, Bundle savedInstanceState, String facebookAppID) {
		mActivity = activity;
		CDFacebookPickFriendsActivity.setFacebookGlue(this);

		Settings.clearLoggingBehaviors();

		// An active session left by an earlier onCreate is kept as it is. Otherwise one is
		// restored from the saved bundle, and a new, unopened Session is the fallback, so an
		// active session is set once this has run.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(mActivity, null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(mActivity);
			}
			Session.setActiveSession(session);
		}
	}

	public void onStart() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.addCallback(statusCallback);
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(statusCallback);
		}
	}

	public void onDestroy() {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// PERMISSION_REQUEST and PICK_FRIENDS_ACTIVITY results are reported to native code first.
		// Every result, including those two, is then handed to the session so the SDK can finish
		// the login or permission flows it started.
		switch (requestCode) {
		case PERMISSION_REQUEST:
			CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_PERMISSION_RESULT,
					resultCode == Activity.RESULT_OK);

			break;
		case PICK_FRIENDS_ACTIVITY:
			// Each picked friend's ID is delivered before the PICK_FRIENDS_RESULT flag, so the
			// flag marks the end of the list. A null selection sends only the flag.
			if (selectedUsers != null) {
				for (GraphUser user : selectedUsers) {
					CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_PICKED_FRIEND,
							user.getId());
				}
			}
			CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_PICK_FRIENDS_RESULT,
					resultCode == Activity.RESULT_OK);
			break;
		default:
			break;
		}

		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.saveSession(session, outState);
		}
	}

	public void authorize(boolean silent) {
		Session session = Session.getActiveSession();
		// An opened or closed session goes through openActiveSession with the login UI allowed,
		// whatever the value of silent.
		if (session != null && (session.isOpened() || session.isClosed())) {
			Session.openActiveSession(mActivity, true, statusCallback);
		} else {

			Session.OpenRequest loginRequest = new Session.OpenRequest(mActivity);

			loginRequest.setCallback(statusCallback);
			// SSO_ONLY never shows the web login dialog. SSO_WITH_FALLBACK falls back to that
			// dialog when single sign-on is unavailable.
			if (silent) {
				loginRequest.setLoginBehavior(SessionLoginBehavior.SSO_ONLY);
			} else {
				loginRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			}

			if (session != null) {
				if (silent) {
					// A silent login goes ahead only when a cached token has already been loaded
					// (CREATED_TOKEN_LOADED). Otherwise the error is reported instead of prompting
					// the user.
					if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
						session.openForRead(loginRequest);
					} else {
						CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG,
								"Unable to log in silently");
					}

				} else {
					session.openForRead(loginRequest);
				}
			} else {
				CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG,
						"session is null");
			}
		}
	}

	public boolean isSessionValid() {
		boolean ret = false;

		Session session = Session.getActiveSession();
		if (session != null) {
			ret = session.isOpened();
		}

		return ret;
	}

	public String request(String graphPath, Bundle params, String httpMethod, byte[] jpegBytes) {
		// The bytes are decoded into a Bitmap and attached as the picture parameter, which needs
		// params to be non-null. If the bytes cannot be decoded, the request is sent without a
		// picture.
		if (jpegBytes != null && jpegBytes.length > 0) {
			Bitmap image = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);

			if (image != null) {
				params.putParcelable("picture", image);
			}
		}

		// httpMethod must match an HttpMethod constant name exactly, such as GET or POST; any
		// other string makes valueOf throw IllegalArgumentException.
		Request request = new Request(Session.getActiveSession(), graphPath, params, HttpMethod.valueOf(httpMethod));
		// executeAndWait blocks until the server replies, so this has to run off the UI thread.
		Response response = request.executeAndWait();
		FacebookRequestError err = response.getError();
		String jsonString;

		if (err == null) {
			jsonString = response.getGraphObject().getInnerJSONObject().toString();
		} else {
			// On failure, the raw error body is returned when there is one; otherwise an error
			// object with an empty body is returned.
			jsonString = (err.getRequestResultBody() != null) ? err.getRequestResultBody().toString() : "{\"error\":{}}";
		}

		return jsonString;
	}

	/**
	 * Same flow as the four-argument form, but with no parameters and the default HTTP method.
	 */
	public String request(String graphPath) {
		Request request = new Request(Session.getActiveSession(), graphPath);
		Response response = request.executeAndWait();
		FacebookRequestError err = response.getError();
		String jsonString;

		if (err == null) {
			jsonString = response.getGraphObject().getInnerJSONObject().toString();
		} else {
			jsonString = (err.getRequestResultBody() != null) ? err.getRequestResultBody().toString() : "{\"error\":{}}";
		}

		return jsonString;
	}

	public String logout() {
		Session session = Session.getActiveSession();
		// Clearing the token as well as closing means a later authorize starts from a closed
		// session and takes the openActiveSession path. The string returned below is "true"
		// whether or not anything was closed.
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}

		String presentationID = "true";
		return presentationID;
	}

	public void joinRequestDialog(String inMessage, String inToID, String inExtra) {
		Bundle paramsBuilder = new Bundle();

		paramsBuilder.putString("message", inMessage);
		paramsBuilder.putString("to", inToID);

		// A null or empty extra is left out, rather than sent as an empty data field.
		if (inExtra != null && inExtra.length() > 0) {
			paramsBuilder.putString("data", inExtra);
		}

		// Tell facebook to go ahead and send the message
		paramsBuilder.putString("frictionless", "1");

		// The Runnable below reads this copy, because an anonymous class can only capture final
		// locals.
		final Bundle params = new Bundle(paramsBuilder);

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Session session = Session.getActiveSession();
				WebDialog.Builder feedDialog = new WebDialog.Builder(mActivity, session, "apprequests", params);
				feedDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// make sure the request was sent
						if (error == null) {
							// With no error, a missing request ID still counts as a cancel,
							// because nothing was sent.
							final String appRequestID = values.getString("request");

							if (appRequestID != null) {
								CDAndroidNativeCalls.deliverBoolean(
										CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_JOIN_SUCCESS, true);
							} else {
								Log.i("DorraLio", "joinRequestDialog() Cancelled");
								CDAndroidNativeCalls.deliverBoolean(
										CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_JOIN_CANCELED, true);
							}
						} else {
							if (error instanceof FacebookOperationCanceledException) {
								Log.i("DorraLio", "joinRequestDialog() Cancelled");
								CDAndroidNativeCalls.deliverBoolean(
										CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_JOIN_CANCELED, true);
							} else {
								Log.e("DorraLio", "joinRequestDialog() error!");

								CDAndroidNativeCalls.deliverString(
										CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG, error.getMessage());
							}
						}
					}
				});

				WebDialog dialog = feedDialog.build();
				dialog.show();
			}
		});
	}

	public boolean hasPermission(String inPermission) {
		boolean ret = false;

		Session session = Session.getActiveSession();
		if (session != null) {

			List<String> permissions = session.getPermissions();

			// The loop keeps going after a match. Comparison ignores case, so "Email" matches a
			// granted "email".
			for (Iterator<String> iterator = permissions.iterator(); iterator.hasNext();) {
				String curPermission = iterator.next();

				if (curPermission.compareToIgnoreCase(inPermission) == 0) {
					ret = true;
				}
			}
		}

		return ret;
	}

	public void requestPermissions(String[] argPermissions, boolean forPublish) {
		// Copied into an ArrayList so the request holds its own list, rather than a fixed-size
		// view backed by the caller's array.
		final List<String> newPermissions = new ArrayList<String>(Arrays.asList(argPermissions));
		final boolean fForPublish = forPublish;

		// The PERMISSION_REQUEST request code sends the resulting activity result to the
		// permission branch of onActivityResult.
		final Session.NewPermissionsRequest fPermissions = (new Session.NewPermissionsRequest(mActivity,
				newPermissions)).setCallback(statusCallback).setRequestCode(PERMISSION_REQUEST);

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Session session = Session.getActiveSession();
				if (session != null) {
					if (fForPublish) {
						session.requestNewPublishPermissions(fPermissions);
					} else {
						session.requestNewReadPermissions(fPermissions);
					}
				} else {
					// With no session, native code gets the error text and also a false permission
					// result, the same flag a refused request would produce.
					CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_ERROR_MSG,
							"requestPermissions: no session");

					CDAndroidNativeCalls.deliverBoolean(
							CDAndroidNativeCalls.ANDROID_DELIVER_FACEBOOK_PERMISSION_RESULT, false);
				}
			}
		});
	}

	// This allows another thread to access the selections
	// Normally the method you call receives this data from the onActivityResult
	public Collection<GraphUser> getSelectedUsers() {
		return selectedUsers;
	}

	// This allows another thread to override our cached data
	// Normally the method you call receives this data from the onActivityResult
	public void setSelectedUsers(Collection<GraphUser> inData) {
		selectedUsers = inData;
	}

	public void openFriendPicker(String title, boolean multiSelect) {
		// Clearing first means onActivityResult reports no stale friends from an earlier pick if
		// no new selection is set.
		setSelectedUsers(null);

		final String fTitle = title;
		final boolean fMultiSelect = multiSelect;

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(mActivity, CDFacebookPickFriendsActivity.class);

				try {
					// Set the parameters for the friend picker
					CDFacebookPickFriendsActivity.populateParameters(intent, null, fMultiSelect, fTitle);
					mActivity.startActivityForResult(intent, PICK_FRIENDS_ACTIVITY);
				} catch (ActivityNotFoundException e) {
					// If the picker activity cannot be started, only a toast appears and native
					// code receives no pick result.
					Toast.makeText(mActivity, "No Facebook friends picker activity!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
