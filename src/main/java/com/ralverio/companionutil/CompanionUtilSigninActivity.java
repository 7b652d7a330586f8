/*
 * Runs the sign-in screen: it binds to the session service, and once connected it either refreshes
 * a stored refresh token on a background task or hands off to the OAuth client's interactive
 * sign-in. That sign-in returns an authorization code through onNewIntent. The code is traded for
 * a token by AccessTokenLoadTask, which then chains AccountLoadTask. A successful account load
 * stores the token and account in the process-wide stores and persists the refresh token. While
 * the screen is resumed, a Handler timer spins a progress image. Results leave through
 * finishResult, which packs a CompanionUtilSigninData into the result intent.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ralverio.companionutil.web.CompanionUtilAccount;
import com.ralverio.companionutil.web.CompanionUtilAccountClient;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;

/**
 * Activity for sign in.
 *
 */
public class CompanionUtilSigninActivity extends Activity implements ICompanionUtilSessionServiceCallback {

	private static final String TAG = "CompanionUtilSignInActivity";

	private CompanionUtilOAuthClient mOAuthClient;
	private CompanionUtilAccountClient mAccountClient;
	private CompanionUtilOAuthToken mOAuthToken;

	private AccessTokenLoadTask mAccessTokenLoadTask;
	private AccessTokenRefreshTask mAccessTokenRefreshTask;
	private AccountLoadTask mAccountLoadTask;
	private CompanionUtilAlertDialog mFailDialog;
	/**
	 * Starts from the launching intent's request code. It switches to
	 * REQUEST_SIGNIN_AS_ANOTHER_USER when the loaded account id differs from the stored one, which
	 * makes doSignin take its reset branch.
	 */
	private int mRequestCode = 0;

	/**
	 * Non-null only between onServiceConnected and a disconnect or onDestroy, so every use is
	 * null-checked.
	 */
	private ICompanionUtilSessionService mSessionServiceIf;

	/**
	 * Together with PROGRESS_TIMER this gives 12 degrees every 40 ms. That is 30 frames, or 1.2 s,
	 * per full turn.
	 */
	private static final int PROGRESS_ROTATE_DEGREE = 12;
	private static final int PROGRESS_TIMER = 40;
	private static final int MSG_PROGRESS_TIMER = 1;
	/**
	 * The angle accumulates by PROGRESS_ROTATE_DEGREE on each frame.
	 */
	private float mDegree = 0f;
	/**
	 * Drives the progress animation. The handler holds the activity only weakly.
	 */
	private MyHandler mHandler = new MyHandler(this);

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.com_ralverio_companionutil_layout_activity_signin);

		boolean signinType = CompanionUtilStoreInitialInfo.getInstance().getSigninType();
		mOAuthClient = new CompanionUtilOAuthClient(this, new CompanionUtilNpConfig().getNpName(this), signinType);

		mAccountClient = new CompanionUtilAccountClient(new CompanionUtilNpConfig().getNpName(this));

		// Falls back to REQUEST_SIGNIN when the launching intent carries no request code.
		mRequestCode = getIntent().getIntExtra(CompanionUtilManager.KEY_REQUEST_CODE, CompanionUtilManager.REQUEST_SIGNIN);
		String code = getIntent().getStringExtra("authCode");

		// A code is expected only through onNewIntent after the sign-in hand-off. If one is
		// already present at creation, the activity cancels with an internal error and never binds
		// the service.
		if (code == null) {
			Intent intent = new Intent(this, CompanionUtilSessionService.class);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} else {
			finishResult(Activity.RESULT_CANCELED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
		}

	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The cast assumes the service returns its local SessionServiceBinder, so this works
			// only for an in-process bind.
			mSessionServiceIf =
				((CompanionUtilSessionService.SessionServiceBinder) service).getService();
			// Registers for service results. onResultReady here only logs them.
			mSessionServiceIf.registerCallback(CompanionUtilSigninActivity.this);

			CompanionUtilLogUtil.d(TAG, "onServiceConnected");
			// Sign-in waits for the bind so that doSignin can reach the service when it needs to
			// force-close it.
			doSignin();
		}


		@Override
		public void onServiceDisconnected(ComponentName className) {

			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			if (mSessionServiceIf != null) {
				mSessionServiceIf.unregisterCallback(CompanionUtilSigninActivity.this);
				mSessionServiceIf = null;
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Tasks are cancelled only when the activity is really finishing. A pause while the
		// sign-in UI is in front leaves the token request running so its result can still arrive.
		if (isFinishing()) {
			if (mAccessTokenLoadTask != null) {
				mAccessTokenLoadTask.cancel(true);
				mAccessTokenLoadTask = null;
			}

			if (mAccountLoadTask != null) {
				mAccountLoadTask.cancel(true);
				mAccountLoadTask = null;
			}

			if (mAccessTokenRefreshTask != null) {
				mAccessTokenRefreshTask.cancel(true);
				mAccessTokenRefreshTask = null;
			}
		}
		// Stops the animation on every pause. onResume schedules the next frame again.
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only when a connection was made. The early-cancel path in onCreate never bound
		// the service.
		if (mSessionServiceIf != null) {
			mSessionServiceIf.unregisterCallback(this);
			unbindService(mConnection);
			mSessionServiceIf = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		CompanionUtilLogUtil.v(TAG, "onNewIntent called");

		// A redirect with a code starts the token exchange. A redirect without one cancels with an
		// internal error.
		String code = intent.getStringExtra("authCode");
		if (code != null) {
			mAccessTokenLoadTask = new AccessTokenLoadTask();
			mAccessTokenLoadTask.execute(new String[] { code });
		} else {
			finishResult(Activity.RESULT_CANCELED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		// Back on key-down cancels with detail 0 instead of normal back handling. All other key
		// events go to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finishResult(Activity.RESULT_CANCELED, 0);
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/*
	 * handler when Cancel button is clicked
	 * 
	 * @param view View view for button
	 */
	public void onButtonCancelClick(View view) {
		CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
		finishResult(Activity.RESULT_CANCELED, 0);
	}

	@Override
	public void onResultReady(int recv, Object data) {
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + recv + "]");
	}

	/**
	 * The same value is used as the activity result code and as the error in the payload. For
	 * example, back gives RESULT_CANCELED with detail 0, and success gives RESULT_OK with detail
	 * 0.
	 */
	private void finishResult(int result, int detail_error_code) {
		CompanionUtilLogUtil.i(TAG, "finishResult");

		Intent intent = new Intent();

		CompanionUtilSigninData data = new CompanionUtilSigninData();
		data.setError(result);
		data.setDetailError(detail_error_code);

		intent.putExtra("SigninData", data);

		setResult(result, intent);

		finish();
	}

	private void rotateProgressImage() {
		// The bitmap is decoded again on every frame.
		ImageView imageView = (ImageView) findViewById(R.id.com_ralverio_companionutil_id_phone_loading_image_view);
		Bitmap rotateImage =
			BitmapFactory.decodeResource(getResources(),
				R.drawable.com_ralverio_companionutil_drawable_phone_loading);
		int w = rotateImage.getWidth();
		int h = rotateImage.getHeight();

		float iw = imageView.getWidth();
		float ih = imageView.getHeight();

		Matrix mtx = new Matrix();
		// Rotates about the bitmap centre, using integer halves (a 101-px width pivots at 50),
		// then scales to the view size. A 100x100 bitmap in a 200x200 view gets a scale of 2.
		mtx.postRotate(mDegree, w / 2, h / 2);
		mtx.postScale(iw / w, ih / h);

		mDegree += (float) PROGRESS_ROTATE_DEGREE;

		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setImageMatrix(mtx);

		// The method reschedules itself, so the rotation continues until onPause removes the
		// pending message.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
	}

	/**
	 * Account load task.
	 * 
	 */
	class AccountLoadTask extends AsyncTask<Void, Void, CompanionUtilAccount> {
		private static final String TAG = "AccountLoadTask";

		@Override
		protected CompanionUtilAccount doInBackground(Void... args) {
			CompanionUtilLogUtil.i(TAG, "doInBackground");

			CompanionUtilAccount account = null;

			try {
				// Relies on mOAuthToken having been set by a token task before this task was
				// started. Network failures are logged and return null, which leads to the error
				// dialog.
				account = mAccountClient.getAccount(mOAuthToken.accessToken);
			} catch (ClientProtocolException e) {
				CompanionUtilLogUtil.w(TAG, "failed to request:" + e);
			} catch (IOException e) {
				CompanionUtilLogUtil.w(TAG, "IOException:" + e);
			}

			return account;
		}

		@Override
		protected void onCancelled() {
			CompanionUtilLogUtil.i(TAG, "onCancelled");
		}

		@Override
		protected void onPostExecute(CompanionUtilAccount result) {
			CompanionUtilLogUtil.i(TAG, "onPostExecute:" + result);
			if (result == null) {
				showErrorDialog();
			} else {

				CompanionUtilStoreToken companionUtilStoreToken = CompanionUtilStoreToken.getInstance();
				CompanionUtilStoreAccount companionUtilStoreAccount = CompanionUtilStoreAccount.getInstance();

				// a different account signed in: redo the sign-in as another user
				if ((companionUtilStoreAccount.getmAccountId() != null)
						&& !(companionUtilStoreAccount.getmAccountId().equals(result.mAccountId))) {

					mRequestCode = CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER;
					doSignin();
				} else {
					// The token and account must both be set before saving the refresh token,
					// because that token is read back from the store.
					companionUtilStoreToken.setToken(mOAuthToken);
					companionUtilStoreAccount.setAccount(result);

					CompanionUtilTokenUtil companionUtilTokenUtil = new CompanionUtilTokenUtil(
							CompanionUtilSigninActivity.this);
					companionUtilTokenUtil.saveRefreshToken(companionUtilStoreToken.getRefreshToken());

					finishResult(Activity.RESULT_OK, 0);
				}
			}
		}
	}

	/**
	 * AccessToken load task.
	 * 
	 */
	class AccessTokenLoadTask extends AsyncTask<String, Void, CompanionUtilOAuthToken> {
		private static final String TAG = "AccessTokenLoadTask";

		@Override
		protected CompanionUtilOAuthToken doInBackground(String... args) {
			CompanionUtilLogUtil.i(TAG, "doInBackground");

			CompanionUtilOAuthToken oAuthToken = null;
			if (args != null) {
				String code = args[0];

				try {
					final CompanionUtilStoreInitialInfo initialInfo = CompanionUtilStoreInitialInfo.getInstance();
					// Exchanges the code using the client id and secret held in the initial-info
					// store.
					oAuthToken =
						mOAuthClient.getTokenFromAuthorizationCode(code, initialInfo.getClientId(),
							initialInfo.getClientSecret());
				} catch (ClientProtocolException e) {
					CompanionUtilLogUtil.w(TAG, "failed to request:" + e);
				} catch (IOException e) {
					CompanionUtilLogUtil.w(TAG, "IOException:" + e);
				}
			}

			return oAuthToken;
		}

		@Override
		protected void onCancelled() {
			CompanionUtilLogUtil.i(TAG, "onCancelled");
		}

		@Override
		protected void onPostExecute(CompanionUtilOAuthToken result) {
			CompanionUtilLogUtil.i(TAG, "onPostExecute:" + result);

			if (result == null) {
				showErrorDialog();
			} else {
				// The token is kept in the field for AccountLoadTask to read. The account task is
				// started only after this succeeds.
				mOAuthToken = result;

				mAccountLoadTask = new AccountLoadTask();
				mAccountLoadTask.execute(new Void[] {});
			}
		}
	}

	/**
	 * AccessToken refresh task.
	 * 
	 */
	class AccessTokenRefreshTask extends AsyncTask<String, Void, CompanionUtilOAuthToken> {
		private static final String TAG = "AccessTokenRefreshTask";

		@Override
		protected CompanionUtilOAuthToken doInBackground(String... args) {
			CompanionUtilLogUtil.i(TAG, "doInBackground");

			CompanionUtilOAuthToken oAuthToken = null;
			if (args != null) {
				String refreshToken = args[0];

				try {
					CompanionUtilStoreInitialInfo initialInfo = CompanionUtilStoreInitialInfo.getInstance();
					String id = initialInfo.getClientId();
					String secret = initialInfo.getClientSecret();
					oAuthToken = mOAuthClient.getTokenFromRefreshToken(refreshToken, id, secret);
				} catch (ClientProtocolException e) {
					CompanionUtilLogUtil.w(TAG, "failed to request:" + e);
				} catch (IOException e) {
					CompanionUtilLogUtil.w(TAG, "IOException:" + e);
				}
			}

			return oAuthToken;
		}

		@Override
		protected void onCancelled() {
			CompanionUtilLogUtil.i(TAG, "onCancelled");
		}

		@Override
		protected void onPostExecute(CompanionUtilOAuthToken result) {
			CompanionUtilLogUtil.i(TAG, "onPostExecute:" + result);

			// A refreshed token finishes at once when an account id is already stored. Otherwise
			// the account is loaded first.
			if (result != null) {
				mOAuthToken = result;

				CompanionUtilStoreAccount companionUtilStoreAccount = CompanionUtilStoreAccount.getInstance();
				if (companionUtilStoreAccount.getmAccountId() != null) {
					CompanionUtilStoreToken companionUtilStoreToken = CompanionUtilStoreToken.getInstance();
					companionUtilStoreToken.setToken(mOAuthToken);

					CompanionUtilTokenUtil companionUtilTokenUtil = new CompanionUtilTokenUtil(
							CompanionUtilSigninActivity.this);
					companionUtilTokenUtil.saveRefreshToken(companionUtilStoreToken.getRefreshToken());

					finishResult(Activity.RESULT_OK, 0);
				} else {

					mAccountLoadTask = new AccountLoadTask();
					mAccountLoadTask.execute(new Void[] {});
				}

			} else {
				// token error, start the sign-in process
				mOAuthClient.doSigninProcess(CompanionUtilStoreInitialInfo.getInstance().getClientId(),
					CompanionUtilStoreInitialInfo.getInstance().getClientSecret());
			}
		}
	}

	private void showErrorDialog() {
		// Shown at most once, because mFailDialog is never reset. A later failure in the same
		// activity shows no new dialog.
		if (mFailDialog == null) {
			String msg = getResources().getString(R.string.com_ralverio_companionutil_msg_error_occurred);

			// get the detail error code and display it on the screen.
			int detailError =
				(mAccountLoadTask == null) ? CompanionUtilResult.ERROR_DETAIL_SIGNIN_OAUTH_GENERIC
						: CompanionUtilResult.ERROR_DETAIL_SIGNIN_LOGIN_GENERIC;

			msg += "\n";
			// Integer.toHexString treats the code as unsigned. A detail code of 255 would be shown
			// as "(C-FF)".
			msg += "(C-" + Integer.toHexString(detailError).toUpperCase(Locale.ENGLISH) + ")";

			mFailDialog = new CompanionUtilAlertDialog(this);
			mFailDialog.setMessage(msg);
			mFailDialog.setPositiveButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
				new View.OnClickListener() {
					public void onClick(View v) {

						int detailError =
							(mAccountLoadTask == null) ? CompanionUtilResult.ERROR_DETAIL_SIGNIN_OAUTH_GENERIC
									: CompanionUtilResult.ERROR_DETAIL_SIGNIN_LOGIN_GENERIC;
						// Dismissing by OK or by cancel both finish with ERROR_SESSION_FAILED as
						// the result code and the error value.
						finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, detailError);
					}
				});
			mFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {

					int detailError =
						(mAccountLoadTask == null) ? CompanionUtilResult.ERROR_DETAIL_SIGNIN_OAUTH_GENERIC
								: CompanionUtilResult.ERROR_DETAIL_SIGNIN_LOGIN_GENERIC;
					finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, detailError);
				}
			});
			mFailDialog.show();
		}
	}

	private void doSignin() {
		try {
			// if the service is running, force it to close
			if (mRequestCode == CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER) {
				if (mSessionServiceIf != null) {
					CompanionUtilLogUtil.d(TAG, "doSignin SERVICE_COMMAND_FORCE_CLOSE");
					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
				}
				// clear ID and PASS
				CompanionUtilStoreToken.getInstance().clear();
				CompanionUtilStoreAccount.getInstance().clear();

				final CompanionUtilTokenUtil tU = new CompanionUtilTokenUtil(CompanionUtilSigninActivity.this);
				tU.clearRefreshToken();

				mOAuthClient.doSigninAsAnotherUserinProcess(CompanionUtilStoreInitialInfo.getInstance().getClientId(),
					CompanionUtilStoreInitialInfo.getInstance().getClientSecret());
			} else {
				// A stored refresh token is tried first. Only without one does the interactive
				// sign-in start.
				if (CompanionUtilStoreToken.getInstance().hasRefreshToken()) {
					mAccessTokenRefreshTask = new AccessTokenRefreshTask();
					mAccessTokenRefreshTask.execute(new String[] { CompanionUtilStoreToken.getInstance()
						.getRefreshToken() });
				} else {
					mOAuthClient.doSigninProcess(CompanionUtilStoreInitialInfo.getInstance().getClientId(),
						CompanionUtilStoreInitialInfo.getInstance().getClientSecret());
				}
			}

		} catch (ActivityNotFoundException e) {
			// If no activity can handle the sign-in launch, it is only logged and the screen stays
			// open.
			CompanionUtilLogUtil.e(TAG, "doSignin: No Activity");
		}
	}

	/**
	 * Static, with a weak reference, so queued timer messages do not keep a destroyed activity
	 * alive. Messages that arrive after collection are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<CompanionUtilSigninActivity> mActivity;

		public MyHandler(CompanionUtilSigninActivity activity) {
			mActivity = new WeakReference<CompanionUtilSigninActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CompanionUtilSigninActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case MSG_PROGRESS_TIMER:
					activity.rotateProgressImage();
					break;

				default:
					break;
				}
			}
		}
	}
}
