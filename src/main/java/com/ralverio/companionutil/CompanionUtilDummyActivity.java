/*
 * Drives sign-in, discovery, connection and game start by chaining child screens through
 * startActivityForResult and a bound session service, then hands a CompanionUtilServerData back to
 * its caller under the "ServerData" extra. onCreate picks a path from the request code in the
 * launching intent: connect-and-start-game binds the service, sign-in forwards to the sign-in
 * screen, and disconnect or bind or unbind only echo a result code. Once the service is bound,
 * onServiceConnected either replays a buffered result or starts the flow, using a stored access
 * token to skip sign-in. Each child result then lands in onActivityResult, which moves on to the
 * next screen or finishes. mServerData carries the chosen server and its error state from step to
 * step.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The Activity class to perform following<br>
 * - SIGN IN<br>
 * - DISCOVERY<br>
 * - CONNECT<br>
 * - STARTGAME<br>
 * 
 * @hide
 */
public class CompanionUtilDummyActivity extends Activity 
                        implements ICompanionUtilSessionServiceCallback{
	/// Intent_request_code:Sign-in
    private final static int COMMAND_SIGNIN   = 1;
	/// Intent_request_code:Discovery
    private final static int COMMAND_DISCOVERY= 2;
	/// Intent_request_code:Connect
    private final static int COMMAND_CONNECT  = 3;
    /// Intent_request_code:GameStart
    private final static int COMMAND_START_GAME = 4;
    /// The log tag
    private final static String TAG = "CompanionUtilDummyActivity";

    /// The interface to service
    private ICompanionUtilSessionService mSessionServiceIf = null;

    /// The ServerData class instance
    private CompanionUtilServerData mServerData = null;

    /// The result of startActivityForResult()
    ActivityResult mActivityResult = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        CompanionUtilLogUtil.d(TAG, "onCreate start");

        // A null bundle means a fresh launch. On recreation only the binding is set up again,
        // because onDestroy unbound the previous instance, while the network checks and the
        // sign-in forward are not repeated.
        if(savedInstanceState == null) {
            Intent intent;
            // A missing extra reads as 0. A code that matches no case starts nothing and leaves
            // the activity open.
            int requestCode = getIntent().getIntExtra(CompanionUtilManager.KEY_REQUEST_CODE, 0);
            int resultCode = getIntent().getIntExtra(CompanionUtilManager.KEY_RESULT_CODE, 0);
            switch (requestCode) {
                case CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME:
                    // Connecting needs Wi-Fi, or an emulator, while sign-in below accepts any
                    // connected network.
                    if (!isWifiConnected()) {
                        showConnectAndStartGameNetworkErrorDialog();
                    } else {
                        intent = new Intent(this, CompanionUtilSessionService.class);
                        // Binding is asynchronous, so the flow continues in
                        // mConnection.onServiceConnected.
                        bindService(intent, mConnection, BIND_AUTO_CREATE);
                    }
                    break;
                case CompanionUtilManager.REQUEST_SIGNIN:
                case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER:
                    {
                        if (!isNetworkConnected(this)) {
                            showSigninNetworkErrorDialog();
                        } else {
                            intent = new Intent(this, CompanionUtilSigninActivity.class);
                            // With FLAG_ACTIVITY_FORWARD_RESULT the sign-in screen's result goes
                            // straight to this activity's caller, so this activity can finish at
                            // once instead of waiting for a result.
                            intent.addFlags( Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            intent.putExtra(CompanionUtilManager.KEY_REQUEST_CODE, requestCode);
                            startActivity(intent);
                            finish();
                        }
                        break;
                    }
                case CompanionUtilManager.REQUEST_DISCONNECT:
                case CompanionUtilManager.REQUEST_BIND_SERVICE:
                case CompanionUtilManager.REQUEST_UNBIND_SERVICE:
                    // These requests need no screen. The caller's result code is echoed back, and
                    // overridePendingTransition(0, 0) after finish suppresses the exit animation.
                    setResult(resultCode);
                    finish();
                    overridePendingTransition(0, 0);
                    break;
                default:
                    break;
            }
        } else {
            int requestCode = getIntent().getIntExtra(CompanionUtilManager.KEY_REQUEST_CODE, 0);
            switch (requestCode) {
                case CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME:
                    {
                        Intent intent = new Intent(this, CompanionUtilSessionService.class);
                        bindService(intent, mConnection, BIND_AUTO_CREATE);
                        break;
                    }
                default:
                    break;
            }
        }

        return;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean res;
    	// Only BACK key-down is consumed. Returning true stops the default handling that would
    	// finish the activity, so the user cannot leave mid-flow, while other keys and all key-up
    	// events pass through.
    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
    		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
        	    CompanionUtilLogUtil.d(TAG, "dispatchKeyEvent KEYCODE_BACK canceled");
        	    res = true;
        	} else {
        		res = super.dispatchKeyEvent(event);
        	}
    	} else {
    		res = super.dispatchKeyEvent(event);
    	}
    	return res;
   	}

    @Override
    protected void onResume() {
        super.onResume();
        CompanionUtilLogUtil.d(TAG, "onResume()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CompanionUtilLogUtil.d(TAG, "onDestroy()");
        // Unregistering and unbinding happen only while a service reference is held, since
        // unbindService throws IllegalArgumentException for a connection that is not bound.
        if (mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);
            unbindService(mConnection);
            mSessionServiceIf = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode[" + requestCode + "],resultCode[" + resultCode + "]");
        // A child result can arrive before the new binding connects, for example after recreation.
        // It is kept here and replayed by onServiceConnected, and only the latest such result is
        // held.
        if (mSessionServiceIf == null) {
            mActivityResult = new ActivityResult(requestCode, resultCode, data);
        } else {
            // Cleared so onServiceConnected does not replay a result that has already been
            // handled.
            mActivityResult = null;
            switch (requestCode) {
                case COMMAND_SIGNIN:
                    // On success the flow goes on. On any other code an empty server object is
                    // built that carries only the error.
                    if (resultCode == Activity.RESULT_OK) {
                        doConnectAndStartGame();
                        break;
                    }

                    mServerData = new CompanionUtilServerData("", "", "", 0);
                    CompanionUtilSigninData signinData = null;
                    if (data != null) {
                        Bundle extra = data.getExtras();
                        if (extra != null) {
                            // "SigninData" is the same key that showSigninNetworkErrorDialog fills
                            // when it reports no network.
                            signinData = (CompanionUtilSigninData) extra.getSerializable("SigninData");
                        }
                    }
                    if (signinData != null) {
                        mServerData.setError(signinData.getError());
                        mServerData.setDetailError(signinData.getDetailError());
                    } else {
                        // With no SigninData the raw result code becomes the error, e.g.
                        // Activity.RESULT_CANCELED when the sign-in screen finishes without
                        // setting a result.
                        mServerData.setError(resultCode);
                        mServerData.setDetailError(0);
                    }
                    setResultAndFinish();
                    break;
                case COMMAND_DISCOVERY:
                    // isDiscoverySuccess also replaces mServerData with the discovered server, so
                    // the map passed to the service holds that server before the connecting screen
                    // opens.
                    if( isDiscoverySuccess(data) == true ) {
                        ConcurrentHashMap<String,Object> serverDataList = new ConcurrentHashMap<String,Object>();
                        serverDataList.put("ServerData", mServerData);

                        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_SERVERDATA,serverDataList);

                        /*=== Launches the Connecting screen ===*/
                        Intent intent = new Intent(this, CompanionUtilConnectingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // 0 is sent after a fresh discovery, while doConnectAndStartGame sends 1
                        // when the service reports a live session.
                        intent.putExtra("start_mode", 0);
                        startActivityForResult(intent, COMMAND_CONNECT);
                    } else {
                        // On failure or cancel, discovery is stopped and the mServerData that
                        // isDiscoverySuccess built or read is returned.
                        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
                        setResultAndFinish();
                    }
                    break;
                case COMMAND_CONNECT:
                    // Fields are not saved across recreation, so a new instance reaches this point
                    // with mServerData still null.
                    if (mServerData == null) {
                        mServerData = new CompanionUtilServerData("", "", "", 0);
                    }
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            Bundle extra = data.getExtras();
                            if (extra != null) {
                                // Missing keys yield null, so values left over from an earlier
                                // step are overwritten, not kept.
                                String runningAppName = extra.getString("runningAppName", null);
                                mServerData.setRunningAppName(runningAppName);
                                String connectableGameNpTitleId = extra.getString("connectableGameNpTitleId", null);
                                mServerData.setConnectableGameNpTitleId(connectableGameNpTitleId);
                            }
                        }
                        mServerData.setError(Activity.RESULT_OK);
                        mServerData.setDetailError(0);
                        setResultAndFinish();
                    } else if (resultCode == CompanionUtilResult.ERROR_SESSION_FAILED) {
                        CompanionUtilLogUtil.d(TAG, "onActivityResult ERROR_SESSION_FAILED");
                        mServerData.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
                        mServerData.setDetailError(data.getExtras().getInt("errorDetail"));
                        setResultAndFinish();
                    } else if (resultCode == CompanionUtilResult.RETRY_DISCOVERY) {
                        mServerData.setError(Activity.RESULT_CANCELED);
                        mServerData.setDetailError(0);
                        CompanionUtilLogUtil.d(TAG, "onActivityResult RESULT_RETRY_DISCOVERY");
                        // Retry DISCOVERY
                        Intent intent = new Intent(this, CompanionUtilDiscoveryActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivityForResult(intent, COMMAND_DISCOVERY);
                    } else {
                        // Every other code, including Activity.RESULT_CANCELED, is reported to the
                        // caller as canceled with detail 0.
                        mServerData.setError(Activity.RESULT_CANCELED);
                        mServerData.setDetailError(0);
                        setResultAndFinish();
                    }
                    break;
                case COMMAND_START_GAME:
                    // The same handling as COMMAND_CONNECT, applied to the screen launched with
                    // start_mode 1 for an existing session.
                    if (mServerData == null) {
                        mServerData = new CompanionUtilServerData("", "", "", 0);
                    }
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            Bundle extra = data.getExtras();
                            if (extra != null) {
                                String runningAppName = extra.getString("runningAppName", null);
                                mServerData.setRunningAppName(runningAppName);
                                String connectableGameNpTitleId = extra.getString("connectableGameNpTitleId", null);
                                mServerData.setConnectableGameNpTitleId(connectableGameNpTitleId);
                            }
                        }
                        mServerData.setError(Activity.RESULT_OK);
                        mServerData.setDetailError(0);
                        setResultAndFinish();
                    } else if (resultCode == CompanionUtilResult.ERROR_SESSION_FAILED) {
                        CompanionUtilLogUtil.d(TAG, "onActivityResult ERROR_SESSION_FAILED");
                        mServerData.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
                        mServerData.setDetailError(data.getExtras().getInt("errorDetail"));
                        setResultAndFinish();
                    } else if (resultCode == CompanionUtilResult.RETRY_DISCOVERY) {
                        mServerData.setError(Activity.RESULT_CANCELED);
                        mServerData.setDetailError(0);
                        CompanionUtilLogUtil.d(TAG, "onActivityResult RESULT_RETRY_DISCOVERY");
                        // Retry DISCOVERY
                        Intent intent = new Intent(this, CompanionUtilDiscoveryActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivityForResult(intent, COMMAND_DISCOVERY);
                    } else {
                        mServerData.setError(Activity.RESULT_CANCELED);
                        mServerData.setDetailError(0);
                        setResultAndFinish();
                    }
                    break;
                default:
                    // An unknown request code only logs. No result is set and the activity stays
                    // open.
                    CompanionUtilLogUtil.e(TAG, "onActivityResult default");
                    break;
            }
        }
    }

    /************************************************************************************************************************/
    /* Connection to the library service                                                                                    */
    /************************************************************************************************************************/
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected()");
            // The cast holds only for an in-process binding whose binder is the service's
            // SessionServiceBinder.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
            // Registration lets the service call onResultReady. It is undone in onDestroy and in
            // onServiceDisconnected.
            mSessionServiceIf.registerCallback(CompanionUtilDummyActivity.this);
            // A buffered result means a child screen already finished, so handling resumes from it
            // instead of starting over.
            if (mActivityResult != null) {
                onActivityResult(mActivityResult.requestCode, mActivityResult.resultCode, mActivityResult.data);
            } else {
                CompanionUtilStoreToken store = CompanionUtilStoreToken.getInstance();
                // A stored access token skips sign-in and goes straight to session or discovery.
                if (store.hasAccessToken() == true) {
                    doConnectAndStartGame();
                } else {
                    if (isNetworkConnected(CompanionUtilDummyActivity.this)) {
                        // Unlike the forward in onCreate, sign-in is started for a result here, so
                        // success continues under COMMAND_SIGNIN into doConnectAndStartGame.
                        Intent intent = new Intent(CompanionUtilDummyActivity.this, CompanionUtilSigninActivity.class);
                        startActivityForResult(intent, COMMAND_SIGNIN);
                    } else {
                        showConnectAndStartGameNetworkErrorDialog();
                    }
                }
            }
        }
    
        @Override
        public void onServiceDisconnected(ComponentName className) {
            //the processing of abnormality end.
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // Clearing the reference makes onActivityResult buffer results until
            // onServiceConnected sets it again.
            if ( mSessionServiceIf != null ) {
                mSessionServiceIf.unregisterCallback(CompanionUtilDummyActivity.this);
                mSessionServiceIf = null;
                return;
            }
            return;
        }
    };

    /*
     * (Non Javadoc)
     * @see com.ralverio.companionutil.ICompanionUtilSessionServiceCallback#onResultReady(int, java.lang.Object)
     */
    @Override
    public void onResultReady(int recv, Object object) {
        // Only logs. The flow is driven by activity results, not by this callback.
        CompanionUtilLogUtil.d(TAG, "onResultReady recv[" + recv + "]");

        return;
    }

    /***************************************************************************************************************************/
    /* Various common functions                                                                                                */
    /***************************************************************************************************************************/
    private void setResultAndFinish() {
        Intent intent = new Intent();
        // The activity result is always RESULT_OK, even on failure. The real outcome is in the
        // error and detailError of the ServerData extra.
        intent.putExtra("ServerData", mServerData);
        setResult(RESULT_OK, intent);
        // mServerData must be non-null here, and each caller assigns it before calling.
        CompanionUtilLogUtil.d(TAG, "setResult ServerData[" + mServerData.getName() + "]");
        finish();
    }

    /**
     * Determines whether a device to be the emulator or not
     *
     * @return the true:Emulator, false:not Emulator
     */
    static boolean isEmulator() {
        // Emulator builds are found from Build.PRODUCT, and isWifiConnected treats them as
        // connected.
        return Build.PRODUCT.contains("google_sdk")
            || Build.PRODUCT.startsWith("sdk");
    }

    /**
     * Obtains the result data of Discovery activity and determine its result,
     *
     * @param data the result data of Discovery activity
     * @return Returns true, if the result is successful. <br>
     *         Returns false, otherwise.<br>
     */
    private boolean isDiscoverySuccess(Intent data) {
        boolean result = false;
        try {
            // Null data, null extras or a missing key all end in an exception, at the latest from
            // getName on a null object, and go to the catch below.
            mServerData = (CompanionUtilServerData) data.getExtras().getSerializable("ServerData");

            CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getName());
            CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getIpAddress());
            CompanionUtilLogUtil.v(TAG, "getResult=" + mServerData.getPort());

            // Success needs both an OK error and a bound service, because the caller sends a
            // command through the service next.
            if (mServerData.getError() == Activity.RESULT_OK) {
                if ( mSessionServiceIf != null ) {
                    result = true;
                }
            }
        } catch (Exception e) {
            // Any failure is reported as an empty, canceled server so that setResultAndFinish
            // still has an object to return.
            mServerData = new CompanionUtilServerData("","","",0);
            mServerData.setError(Activity.RESULT_CANCELED);
            mServerData.setDetailError(0);
        }
        return result;
    }

    private void doConnectAndStartGame() {
        // The service answers with a string array. A non-empty array means a session already
        // exists, and CompanionUtilStringArray turns it into the ServerData.
        String[] parameters = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SESSION_ALIVE, null);
        CompanionUtilStringArray strData = new CompanionUtilStringArray(parameters);
        if(strData.isEmpty() == false) {
            /***************************************************************************************/
            // Already connect the remote device data
            /***************************************************************************************/
            // Obtains the ServerData
            mServerData = strData.getServerData();
            CompanionUtilLogUtil.v(TAG,"Already Connect");
            CompanionUtilLogUtil.v(TAG,"guid = " + mServerData.getGuid());
            CompanionUtilLogUtil.v(TAG,"addr = " + mServerData.getName());
            CompanionUtilLogUtil.v(TAG,"name = " + mServerData.getIpAddress());
            CompanionUtilLogUtil.v(TAG,"port = " + mServerData.getPort());
            CompanionUtilLogUtil.v(TAG,"status = " + mServerData.getStatus());

            // Launches the GameStart screen
            Intent intent = new Intent(CompanionUtilDummyActivity.this, CompanionUtilConnectingActivity.class);
            intent.putExtra("start_mode", 1);
            // An existing session skips discovery and opens the connecting screen in start mode 1.
            startActivityForResult(intent, COMMAND_START_GAME);

        } else {
            /***************************************************************************************/
            // There is no Discovery data
            /***************************************************************************************/
            // Launches the Discovery screen
            CompanionUtilLogUtil.d(TAG, "startActivity(Discovery)");
            Intent intent = new Intent(this, CompanionUtilDiscoveryActivity.class);
            // With no session data, discovery runs first and its result comes back under
            // COMMAND_DISCOVERY.
            startActivityForResult(intent, COMMAND_DISCOVERY);
        }
    }

    /**
     * True for any active, connected network of any type. It is static so it can be called with
     * any Context.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isWifiConnected() {
        ConnectivityManager conMan = (ConnectivityManager) getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        // The active network must be Wi-Fi and connected. On an emulator the result is true
        // whatever the network state.
        if ((netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected())
            || isEmulator()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both OK and cancel report ERROR_SESSION_FAILED with ERROR_DETAIL_NO_NETWORK, using the
     * SigninData shape that the sign-in path returns.
     */
    private void showSigninNetworkErrorDialog() {
        String errString = getResources()
                .getString(R.string.com_ralverio_companionutil_msg_error_network_connection);

        CompanionUtilAlertDialog alertDialog = new CompanionUtilAlertDialog(this);
        alertDialog.setMessage(errString);
        alertDialog.setPositiveButton(
                getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        CompanionUtilSigninData signinData = new CompanionUtilSigninData();
                        signinData.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
                        signinData.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
                        intent.putExtra("SigninData", signinData);
                        // Here the activity result code is the error itself, unlike
                        // setResultAndFinish, which always sets RESULT_OK.
                        setResult(CompanionUtilResult.ERROR_SESSION_FAILED, intent);
                        finish();
                    }
                });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Intent intent = new Intent();
                CompanionUtilSigninData signinData = new CompanionUtilSigninData();
                signinData.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
                signinData.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
                intent.putExtra("SigninData", signinData);
                setResult(CompanionUtilResult.ERROR_SESSION_FAILED, intent);
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * This is the connect-path version of the dialog. Its answer goes through setResultAndFinish
     * as an empty server that carries the no-network error.
     */
    private void showConnectAndStartGameNetworkErrorDialog() {
        String errString = getResources()
                .getString(R.string.com_ralverio_companionutil_msg_error_network_connection);

        CompanionUtilAlertDialog alertDialog = new CompanionUtilAlertDialog(this);
        alertDialog.setMessage(errString);
        alertDialog.setPositiveButton(
                getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mServerData = new CompanionUtilServerData("", "", "", 0);
                        mServerData.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
                        mServerData.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
                        setResultAndFinish();
                    }
                });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mServerData = new CompanionUtilServerData("", "", "", 0);
                mServerData.setError(CompanionUtilResult.ERROR_SESSION_FAILED);
                mServerData.setDetailError(CompanionUtilResult.ERROR_DETAIL_NO_NETWORK);
                setResultAndFinish();
            }
        });
        alertDialog.show();
    }

    /**
     * Holds the arguments of an onActivityResult call made while no service was bound, so
     * onServiceConnected can replay them unchanged.
     */
    private class ActivityResult {
        int requestCode;
        int resultCode;
        Intent data;

        ActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }
}
