package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The console's on-screen keyboard on the phone (remote OSK). It opens the console's keyboard,
 * shows its text, sends each change of the text to the console, and closes it: with Done the text
 * is entered (RETURN), with Back it is abandoned (CLOSE). The result is a CompanionUtilRemoteOskData
 * under "RemoteOskData".
 */
public class CompanionUtilRemoteOskActivity extends Activity implements ICompanionUtilSessionServiceCallback {
	private static final String TAG = "CompanionUtilRemoteOskActivity";

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ICompanionUtilSessionService mSessionServiceIf;
	private EditText mEditText;
	private boolean mSyncing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEditText = new EditText(this);
		mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mEditText.setSingleLine(true);
		mEditText.setEnabled(false);
		mEditText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!mSyncing && mSessionServiceIf != null) {
					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_CHANGE_STRING, new CompanionUtilPacketOSKChangeStrings(0, 0, start + count,
							start, count - before, s.subSequence(start, start + count).toString()));
				}
			}

			public void afterTextChanged(Editable s) {
			}
		});
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				finishOsk(CompanionUtilPacketOSKControl.RETURN, Activity.RESULT_OK, 0);
				return true;
			}
		});
		setContentView(mEditText);
		bindService(new Intent(this, CompanionUtilSessionService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onBackPressed() {
		finishOsk(CompanionUtilPacketOSKControl.CLOSE, Activity.RESULT_CANCELED, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSessionServiceIf != null) {
			mSessionServiceIf.unregisterCallback(this);
			mSessionServiceIf = null;
		}
		unbindService(mConnection);
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
			mSessionServiceIf.registerCallback(CompanionUtilRemoteOskActivity.this);
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_START, null);
		}

		public void onServiceDisconnected(ComponentName className) {
			mSessionServiceIf = null;
		}
	};

	/** Called by the service, on its threads: the console's answers. */
	public void onResultReady(final int code, final Object data) {
		mHandler.post(new Runnable() {
			public void run() {
				switch (code) {
				case CompanionUtilSessionService.CALLBACK_RESULT_OSK_INIT_STRING: // start result: the console's keyboard and its text
					CompanionUtilPacketOSKStartResult start = (CompanionUtilPacketOSKStartResult) data;
					if (start.getResult() != CompanionUtilPacket.OCCP_OK) {
						finishOsk(-1, CompanionUtilResult.ERROR_SESSION_FAILED, CompanionUtilResult.convertErrorCode(start.getResult()));
					} else {
						setText(start.getInitialStr());
						mEditText.setEnabled(true);
					}
					break;
				case CompanionUtilSessionService.CALLBACK_RESULT_OSK_CHANGE_STRING: // the console changed the text
					CompanionUtilPacketOSKChangeStrings change = (CompanionUtilPacketOSKChangeStrings) data;
					Editable text = mEditText.getText();
					int end = change.getEditIndex() + change.getChangeStr().length() - change.getEditLengthChange();
					mSyncing = true;
					text.replace(change.getEditIndex(), end, change.getChangeStr());
					mSyncing = false;
					break;
				case CompanionUtilSessionService.CALLBACK_RESULT_OSK_CONTROL: // the console closed its keyboard
					finishOsk(-1, Activity.RESULT_OK, 0);
					break;
				case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE: // the connection closed
					finishOsk(-1, CompanionUtilResult.ERROR_SESSION_FAILED, CompanionUtilResult.ERROR_DETAIL_NETWORK_DISCONNECTED);
					break;
				default:
					break;
				}
			}
		});
	}

	private void setText(String text) {
		mSyncing = true;
		mEditText.setText(text);
		mEditText.setSelection(text.length());
		mSyncing = false;
	}

	/** Sends the control (when not -1) and finishes with the result. */
	private void finishOsk(int control, int error, int detailError) {
		if (isFinishing()) {
			return;
		}
		if (control != -1 && mSessionServiceIf != null) {
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_CONTROL, control);
		}
		CompanionUtilLogUtil.d(TAG, "finish error[" + error + "]");
		CompanionUtilRemoteOskData data = new CompanionUtilRemoteOskData();
		data.setError(error);
		data.setDetailError(detailError);
		setResult(error, new Intent().putExtra("RemoteOskData", data));
		finish();
	}
}
