/*
 * Runs the connection screen that logs in to a discovered server and then asks it to boot a game,
 * reporting the outcome to the caller through the activity result. Work starts in
 * onServiceConnected once the session service is bound. It either calls login() or, in
 * MODE_START_GAME, goes straight to startGame(). Service callbacks and all timers become messages
 * to MyHandler, which runs them on the main looper. mState moves from STATE_LOGIN, through
 * STATE_LOGIN_PIN_PASS while a code screen is open, to STATE_START_GAME and STATE_START_GAME_DONE.
 * Every exit goes through finishResult, which sets STATE_START_TERMINATE, and from then on
 * MyHandler ignores every message.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered as the service callback in onServiceConnected and unregistered in onDestroy or
 * onServiceDisconnected, so onResultReady only fires while bound.
 */
public class CompanionUtilConnectingActivity extends Activity implements
        ICompanionUtilSessionServiceCallback {

    private static final String TAG = "CompanionUtilConnectingActivity";

    /**
     * Result extra that finishResult fills on success with the matched entry from the title list,
     * or null when nothing matched.
     */
    static final String KEY_CONNECTABLE_NP_TITLE_ID = "connectableGameNpTitleId";
    static final String KEY_RUNNING_APP_NAME = "runningAppName";
    /**
     * Read from the PIN and pass code screens' result data, and written into this activity's own
     * result bundle by finishResult.
     */
    static final String KEY_ERROR_DETAIL ="errorDetail";
    static final String KEY_START_MODE = "start_mode";

    /**
     * Request codes for the PIN and pass code screens; onActivityResult handles both the same way.
     */
    private static final int COMMAND_PINCODE = 0;
    private static final int COMMAND_PASSCODE = 1;

    /**
     * MSG_RESULT_LOGIN and MSG_RESULT_BOOT carry service results in msg.obj; the rest are timers
     * or a status refresh.
     */
    private static final int MSG_RESULT_LOGIN = 1;
    private static final int MSG_RESULT_BOOT = 2;
    private static final int MSG_DISPLAY_TIMER = 3;
    private static final int MSG_PROGRESS_TIMER = 4;
    private static final int MSG_GAME_BOOT_TIMER = 5;
    private static final int MSG_LOGIN_TIMER = 6;
    private static final int MSG_LOGIN_WAKEUP_TIMER = 7;
    private static final int MSG_CHANGE_STATUS = 8;

    /**
     * Frame interval in ms for the spinner; at 12 degrees per frame, one full turn takes 30
     * frames, which is 1.2 s.
     */
    private static final int PROGRESS_TIMER = 40;
    /**
     * Minimum time in ms that the "app starting" text stays up; a boot success that arrives
     * earlier waits for MSG_DISPLAY_TIMER.
     */
    private static final int DISPLAY_TIME = 2000;
    /**
     * Login timeouts in ms: 180000 (3 min) when the server is in standby, 60000 (1 min) otherwise;
     * the game boot timeout is 10000 (10 s).
     */
    private static final int WAKEUP_LOGIN_TIMEOUT = 180000;
    private static final int LOGIN_TIMEOUT = 60000;
    private static final int GAME_BOOT_TIMEOUT = 10000;

    /**
     * STATE_START_TERMINATE is set only by finishResult; after that, finishResult and MyHandler do
     * nothing.
     */
    private static final int STATE_START_TERMINATE = -1;
    private static final int STATE_LOGIN = 0;
    private static final int STATE_LOGIN_PIN_PASS = 1;
    private static final int STATE_START_GAME = 2;
    private static final int STATE_START_GAME_DONE = 3;

    private static final int PROGRESS_ROTATE_DEGREE = 12;

    /**
     * Read from KEY_START_MODE in the starting intent; an absent extra means MODE_LOGIN.
     */
    static final int MODE_LOGIN = 0;
    static final int MODE_START_GAME = 1;
    private int mMode;

    /**
     * Null until onServiceConnected and again after disconnect or destroy; most callers use it
     * without a null check, so they assume it is bound.
     */
    private ICompanionUtilSessionService mSessionServiceIf;

    private Button mButtonCancel;
    private CompanionUtilAlertDialog mLoginFailDialog;
    private CompanionUtilAlertDialog mGameBootFailDialog;
    private CompanionUtilAlertGameConfirmDialog mGameBootConfirmDialog;

    /**
     * Created on the main thread during construction, so its messages run on the main looper.
     */
    private MyHandler mHandler = new MyHandler(this);
    private int mState;
    /**
     * Set when a fail dialog is first built and read by that dialog's button and cancel listeners.
     */
    private int mErrorDetail;
    /**
     * Grows by 12 each frame and is never wrapped; Matrix rotation treats 372 the same as 12.
     */
    private float mDegree = 0.0f;
    private CompanionUtilServerData mServerData = null;
    /**
     * Zero means no obstruction dialog is known; it is sent in every boot request and checked by
     * cancelGameBoot.
     */
    private int mObstructionDialogId = 0;
    private String mObstructionTitleName = null;
    private String mObstructionTitleName2 = null;
    private String mBootTitleId = null;
    private String mBootTitleName = null;
    /**
     * Filled from the service in onServiceConnected, sent with each boot request and searched by
     * searchConnectableGameNpTitleId.
     */
    private ArrayList<String> mTitleIdList = null;
    private int mObstructionType = 0;

    /**
     * Holds a PIN or pass code result that arrived before the service was bound;
     * onServiceConnected replays it instead of starting a new login.
     */
    ActivityResult mActivityResult = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Only the mode is read here; login or boot cannot begin until bindService below connects.
        mMode = intent.getIntExtra(KEY_START_MODE,MODE_LOGIN);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.com_ralverio_companionutil_layout_activity_connecting);

        mButtonCancel = (Button) findViewById(R.id.com_ralverio_companionutil_id_connecting_cancel_button);
        mButtonCancel.setOnClickListener(new onButtonCancelClick());

        intent = new Intent(this,CompanionUtilSessionService.class);
        // BIND_AUTO_CREATE starts the service if needed; the rest of startup continues in
        // mConnection.onServiceConnected.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Back is caught on key down and ends the screen with RESULT_CANCELED; the matching key up and
     * all other keys go to the default dispatch.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                finishResult(Activity.RESULT_CANCELED);
                return true;
            }
        }
        result = super.dispatchKeyEvent(event);
        return result;
    }

    protected void onPause() {
        super.onPause();
        // Stops the spinner while paused; onResume posts one frame, and rotateProgressImage keeps
        // posting after that.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);

    }

    protected void onResume() {
        super.onResume();
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);

    }

    /**
     * Stops discovery and detaches from the service first, then cancels the timers and dismisses
     * any open dialog so none outlives the activity.
     */
    protected void onDestroy() {
        super.onDestroy();

        if(mSessionServiceIf != null) {
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        // Called even when mSessionServiceIf is already null, because the binding made in onCreate
        // still has to be released.
        unbindService(mConnection);

        mHandler.removeMessages(MSG_DISPLAY_TIMER);
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
        mHandler.removeMessages(MSG_LOGIN_TIMER);
        mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);
        dismissLoginFailDialog();
        dismissGameBootFailDialog();
        dismissGameBootConfirmDialog();

    }

    /**
     * Handles the PIN or pass code screen's result. If the service is not bound yet, the result is
     * stored in mActivityResult and replayed from onServiceConnected.
     */
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode[" + requestCode + "],resultCode[" + resultCode
                + "]");

        if(mSessionServiceIf == null) {
            mActivityResult = new ActivityResult(requestCode, resultCode, data);
        } else {
            mActivityResult = null;

            switch (requestCode) {
            case COMMAND_PINCODE:
            case COMMAND_PASSCODE:
                // Going back to STATE_LOGIN means a failure in finishResult clears the connected
                // device and force-closes the session, while success lets startGame move on to
                // STATE_START_GAME.
                mState = STATE_LOGIN;

                /* change the process in the event of connection success and error */
                if (resultCode == Activity.RESULT_OK) {
                    /* connection success */
                    startGame();
                } else {
                    /* connection error */
                    finishResult(resultCode,data.getExtras().getInt(KEY_ERROR_DETAIL));
                }
                break;

            // Other request codes are only logged and change no state.
            default:
                CompanionUtilLogUtil.e(TAG, "onActivityResult default");
                break;
            }
        }
    }

    /**
     * Decodes the loading bitmap every frame, rotates it about its centre by mDegree and then
     * scales it to the view. For example, a 200x200 bitmap in a 100x100 view rotates about
     * (100,100) and then scales by 0.5 on each axis.
     */
    private void rotateProgressImage() {
        ImageView pic = (ImageView) findViewById(R.id.com_ralverio_companionutil_id_phone_loading_image_view);
        Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(),
                R.drawable.com_ralverio_companionutil_drawable_phone_loading);
        int widthOrg = bitmapOrg.getWidth();
        int heightOrg = bitmapOrg.getHeight();
        float picWeight = pic.getWidth();
        float picHeight = pic.getHeight();
        Matrix matrix = new Matrix();

        // The centre uses integer division, so an odd width such as 201 gives a pivot of 100.
        matrix.postRotate(mDegree, widthOrg / 2, heightOrg / 2);

        matrix.postScale(picWeight / widthOrg, picHeight / heightOrg);

        mDegree += PROGRESS_ROTATE_DEGREE;

        pic.setScaleType(ImageView.ScaleType.MATRIX);
        pic.setImageMatrix(matrix);

        // Posts the next frame, which keeps the loop running until onPause or onDestroy removes
        // the pending message.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    /**
     * Needs mServerData to be set. Only the running and standby statuses change the text; any
     * other status leaves the previous text in place.
     */
    private void setStatus() {
        TextView status;
        status = (TextView) findViewById(R.id.com_ralverio_companionutil_id_connecting_status_text);

        switch(mServerData.getStatus()) {
        case CompanionUtilDiscovery.STATUS_RUNNING:
            status.setText(getResources().getString(
                    R.string.com_ralverio_companionutil_msg_comp_running));
            break;
        case CompanionUtilDiscovery.STATUS_STANDBY:
            status.setText(getResources().getString(
                    R.string.com_ralverio_companionutil_msg_comp_standby));
            break;
        default:
            break;
        }
    }

    /**
     * Shows the server name, status and "connecting", then sends the login command with the server
     * data under the key "ServerData". The result comes back through onResultReady as
     * MSG_RESULT_LOGIN. The caller has already scheduled the login timeout.
     */
    private void login() {
        // Drops any earlier dialog reference so a failure on this attempt can show a new dialog.
        mLoginFailDialog = null;

        // Fills the shared application info and empties the stored codes before the login command
        // goes out.
        setAplicationInfo();

        TextView name;
        name = (TextView) findViewById(R.id.com_ralverio_companionutil_id_connecting_name_text);
        name.setText(mServerData.getName());

        setStatus();

        TextView progress;
        progress = (TextView) findViewById(R.id.com_ralverio_companionutil_id_connecting_progress_text);
        progress.setText(getResources().getString(
                R.string.com_ralverio_companionutil_msg_comp_connecting));

        ConcurrentHashMap<String,Object> packet = new ConcurrentHashMap<String,Object>();
        packet.put("ServerData", mServerData);

        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_LOGIN,packet);

        // Because results are queued through mHandler, this state is already set when the login
        // result is handled.
        mState = STATE_LOGIN;
    }

    /**
     * Results are ignored unless the state is STATE_LOGIN, which drops late login results once a
     * code screen or the boot step has started. Both login timeouts are cancelled before the
     * result code is checked.
     */
    private void loginHandler(Object obj) {
        if (mState == STATE_LOGIN) {
            CompanionUtilPacketLoginResult result = (CompanionUtilPacketLoginResult) obj;
            int resultCode = result.getResult();
            mHandler.removeMessages(MSG_LOGIN_TIMER);
            mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);

            switch (resultCode) {
            case CompanionUtilPacket.OCCP_OK:
                // ログイン成功
                CompanionUtilConnectedDevice.set(this, mServerData.getGuid());
                // On success the service is asked whether a game is already running; if the first
                // value is STATUS_GAME_ALREADY_BOOT, the screen finishes OK without sending a boot
                // request.
                String[] returnData = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_GAME_STATUS,null);
                CompanionUtilStringArray stringAry = new CompanionUtilStringArray(returnData);

                if(stringAry.getInt(0) == CompanionUtilSessionService.STATUS_GAME_ALREADY_BOOT) {
                    finishResult(Activity.RESULT_OK);
                } else {
                    /* start game */
                    startGame();
                }
                break;

            case CompanionUtilPacket.OCCP_PIN_IS_NEEDED:
                // ＰＩＮコード入力画面表示。
                Intent pincodeIntent = new Intent(CompanionUtilConnectingActivity.this,
                        CompanionUtilPinCodeActivity.class);
                pincodeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                CompanionUtilConnectingActivity.this.startActivityForResult(pincodeIntent, COMMAND_PINCODE);
                // STATE_LOGIN_PIN_PASS makes later login results and login timers do nothing while
                // the code screen is open; onActivityResult puts the state back to STATE_LOGIN.
                mState = STATE_LOGIN_PIN_PASS;

                break;

            case CompanionUtilPacket.OCCP_PASSCODE_IS_NEEDED:
                // ＰＡＳＳコード入力画面表示。
                Intent passcodeIntent = new Intent(CompanionUtilConnectingActivity.this,
                        CompanionUtilPassCodeActivity.class);
                passcodeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                CompanionUtilConnectingActivity.this.startActivityForResult(passcodeIntent, COMMAND_PASSCODE);
                mState = STATE_LOGIN_PIN_PASS;

                break;

            default:
                // ログイン失敗
                showLoginFailDialog(resultCode);

                break;
            }
        }
    }

    /**
     * Shows "connected" and "app starting", restarts the display and boot timers, and sends a boot
     * request carrying mObstructionDialogId and the title list. The dialog id is 0 on the first
     * call and the id from the last BootResult2 when called again from the confirm dialog.
     */
    private void startGame() {
        TextView name;
        name = (TextView) findViewById(R.id.com_ralverio_companionutil_id_connecting_name_text);
        name.setText(mServerData.getName());

        TextView status;
        status = (TextView) findViewById(R.id.com_ralverio_companionutil_id_connecting_status_text);
        status.setText(getResources().getString(
                R.string.com_ralverio_companionutil_msg_comp_connected));

        TextView progress;
        progress = (TextView) findViewById(R.id.com_ralverio_companionutil_id_connecting_progress_text);
        progress.setText(getResources().getString(
                R.string.com_ralverio_companionutil_msg_comp_app_starting));

        // Removing the timers before posting them stops a repeat call from leaving two of each
        // pending. A pending login wakeup timer does nothing here, because its handler requires
        // STATE_LOGIN.
        mHandler.removeMessages(MSG_DISPLAY_TIMER);
        mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
        mHandler.removeMessages(MSG_LOGIN_TIMER);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DISPLAY_TIMER), DISPLAY_TIME);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_GAME_BOOT_TIMER), GAME_BOOT_TIMEOUT);

        try {
            CompanionUtilPacketBootRequest2 packet = new CompanionUtilPacketBootRequest2(mObstructionDialogId,
                    0, mTitleIdList);
            String[] returnData = mSessionServiceIf.serviceCommand(
                    CompanionUtilSessionService.SERVICE_COMMAND_GAME_BOOT2, packet);
            CompanionUtilStringArray stringAry = new CompanionUtilStringArray(returnData);

            CompanionUtilLogUtil.i(TAG, "serviceCommand(SERVICE_COMMAND_GAME_BOOT2[" + stringAry.getInt(0) + "]");

            // Only ERROR_SESSION_FAILED in the first value counts as a send failure. Any other
            // value moves to STATE_START_GAME, and the real outcome arrives later as
            // MSG_RESULT_BOOT.
            if (stringAry.getInt(0) == CompanionUtilResult.ERROR_SESSION_FAILED) {
                CompanionUtilLogUtil.w(TAG, "ERROR_SESSION_FAILED");
                showGameBootFailDialog(CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
            } else {
                mState = STATE_START_GAME;
            }
        } catch (Exception e) {
            CompanionUtilLogUtil.e(TAG, "Exception:" + String.valueOf(e.getClass()));
            CompanionUtilLogUtil.w(TAG, "ERROR_SESSION_FAILED");
            showGameBootFailDialog(CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
        }
    }

    /**
     * Tells the server to cancel its obstruction dialog, but only when a BootResult2 supplied a
     * non-zero id.
     */
    private void cancelGameBoot() {
        if (mObstructionDialogId != 0) {
            CompanionUtilPacketBootDialogCancel2 packet = new CompanionUtilPacketBootDialogCancel2(
                    mObstructionDialogId);
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_BOOT_DIALOG_CANCEL2, packet);
        }
    }

    /**
     * Ignored unless the state is STATE_START_GAME. A BootResult2 stores the obstruction details
     * and boot title, while a plain BootResult clears them, so a retry or cancel never reuses an
     * id from an earlier answer.
     */
    private void startGameHandler(Object obj) {
        if (mState == STATE_START_GAME) {

            int resultCode;
            if (obj instanceof CompanionUtilPacketBootResult2) {
                // 起動結果
                CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult2");

                CompanionUtilPacketBootResult2 result = (CompanionUtilPacketBootResult2) obj;
                resultCode = result.getResult();
                mObstructionTitleName = result.getObstrunctionTitleName();
                mObstructionTitleName2 = result.getObstrunctionTitleName2();
                mObstructionType = result.getObstructionType();
                mObstructionDialogId = result.getObstructionDialogId();
                mBootTitleId = result.getBootTitleId();
                mBootTitleName = result.getBootTitleName();

            } else {
                // 起動結果
                CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult");
                CompanionUtilPacketBootResult result = (CompanionUtilPacketBootResult) obj;
                resultCode = result.getResult();
                mObstructionTitleName = null;
                mObstructionTitleName2 = null;
                mObstructionType = 0;
                mObstructionDialogId = 0;

                mBootTitleId = null;
                mBootTitleName = null;
            }

            switch (resultCode) {
            // OK and already-running both count as success. If MSG_DISPLAY_TIMER is still pending,
            // finishing waits for it. For example, a result at 800 ms finishes at 2000 ms, while a
            // result at 3000 ms finishes at once.
            case CompanionUtilPacket.OCCP_OK:
            case CompanionUtilPacket.OCCP_ALREADY_RUNNING:
                // 起動成功
                // 画面遷移処理
                mState = STATE_START_GAME_DONE;
                if (!mHandler.hasMessages(MSG_DISPLAY_TIMER)) {
                    finishResult(Activity.RESULT_OK);
                }
                break;

            // The state stays STATE_START_GAME, so a confirmed retry can call startGame again; the
            // dialog removes the boot timeout while it is open.
            case CompanionUtilPacket.OCCP_ANOTHER_GAME_IS_ACTIVE:
                // 二重起動
                showGameBootConfirmDialog();
                break;

            default:
                showGameBootFailDialog(resultCode);
                break;
            }

        }
    }

    /*
     * Displays login failed dialog
     */
    private void showLoginFailDialog(int result) {
        // At most one login fail dialog exists at a time; a second call while it is shown only
        // builds the string. OK and cancel both finish with ERROR_SESSION_FAILED and the converted
        // detail. The state is still STATE_LOGIN, so finishResult also clears the device and
        // force-closes the session.
        String strError = CompanionUtilLogUtilErrorString.getStringForLogin(this, result);
        if (null == mLoginFailDialog) {
            mErrorDetail = CompanionUtilResult.convertErrorCode(result);
            mLoginFailDialog = new CompanionUtilAlertDialog(CompanionUtilConnectingActivity.this);
            mLoginFailDialog.setMessage(strError);
            mLoginFailDialog.setPositiveButton(
                    getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            dismissLoginFailDialog();
                            finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
                        }
                    });
            mLoginFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    dismissLoginFailDialog();
                    finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
                }
            });
            mLoginFailDialog.show();
        }
    }

    /**
     * Can be called with no dialog open, and clears the field so a later show builds a new dialog.
     */
    private void dismissLoginFailDialog() {
        if (null != mLoginFailDialog) {
            mLoginFailDialog.dismiss();
            mLoginFailDialog = null;
        }
    }

    /*
     * Display Game boot failed dialog
     */
    private void showGameBootFailDialog(int result) {
        // Same single-dialog rule as the login dialog. Removing the boot, login and display timers
        // stops a timeout or delayed finish from firing while the user reads the error.
        String strError = CompanionUtilLogUtilErrorString.getStringForGameBoot(this, result);
        if (null == mGameBootFailDialog) {
            mErrorDetail = CompanionUtilResult.convertErrorCode(result);
            mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
            mHandler.removeMessages(MSG_LOGIN_TIMER);
            mHandler.removeMessages(MSG_DISPLAY_TIMER);
            mGameBootFailDialog = new CompanionUtilAlertDialog(CompanionUtilConnectingActivity.this);
            mGameBootFailDialog.setMessage(strError);
            mGameBootFailDialog.setPositiveButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            dismissGameBootFailDialog();
                            finishResult(CompanionUtilResult.ERROR_SESSION_FAILED,mErrorDetail);
                        }
                    });

            mGameBootFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    dismissGameBootFailDialog();
                    finishResult(CompanionUtilResult.ERROR_SESSION_FAILED,mErrorDetail);
                }
            });

            mGameBootFailDialog.show();
        }
    }

    private void dismissGameBootFailDialog() {
        if (null != mGameBootFailDialog) {
            mGameBootFailDialog.dismiss();
            mGameBootFailDialog = null;
        }
    }

    /**
     * Asks whether to close the blocking application. The message depends on mObstructionType;
     * with the default type, the plural text is chosen only when both names are present.
     * Confirming retries startGame with the stored dialog id. Declining or cancelling first
     * cancels the server dialog and then finishes with RESULT_CANCELED.
     */
    private void showGameBootConfirmDialog() {
        String message;
        if (null == mGameBootConfirmDialog) {
            // Timers are removed so the boot timeout cannot turn the wait for the user into a
            // failure.
            mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
            mHandler.removeMessages(MSG_LOGIN_TIMER);
            mHandler.removeMessages(MSG_DISPLAY_TIMER);
            mGameBootConfirmDialog = new CompanionUtilAlertGameConfirmDialog(
                    CompanionUtilConnectingActivity.this);

            switch (mObstructionType) {
            case CompanionUtilPacketBootResult2.OBSTRUCTION_TYPE_REBOOT:
                message = getString(R.string.com_ralverio_companionutil_msg_app_close_and_start_again);
                break;
            case CompanionUtilPacketBootResult2.OBSTRUCTION_TYPE_SUSPEND:
                message = getString(R.string.com_ralverio_companionutil_msg_suspend_application_conf);
                break;
            default:
                if ((mObstructionTitleName != null) && (mObstructionTitleName2 != null)) {
                    message = getString(R.string.com_ralverio_companionutil_msg_close_following_application_plural);
                } else {
                    message = getString(R.string.com_ralverio_companionutil_msg_close_following_application);
                }
                break;
            }

            mGameBootConfirmDialog.setMessage(message);
            // With one name or none, the single-name form is used, even if only the second name is
            // set.
            if ((mObstructionTitleName != null) && (mObstructionTitleName2 != null)) {
                mGameBootConfirmDialog.setGameName(mObstructionTitleName,mObstructionTitleName2);
            } else {
                mGameBootConfirmDialog.setGameName(mObstructionTitleName);
            }

            mGameBootConfirmDialog.setPositiveButton(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissGameBootConfirmDialog();
                    startGame();
                }
            });

            mGameBootConfirmDialog.setNegativeButton(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissGameBootConfirmDialog();
                    cancelGameBoot();
                    finishResult(Activity.RESULT_CANCELED);
                }
            });

            mGameBootConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    dismissGameBootConfirmDialog();
                    cancelGameBoot();
                    finishResult(Activity.RESULT_CANCELED);
                }
            });

            mGameBootConfirmDialog.show();

        }
    }

    /**
     * Clears the button listeners before dropping the reference, so the dismissed dialog no longer
     * holds these callbacks.
     */
    private void dismissGameBootConfirmDialog() {
        if (null != mGameBootConfirmDialog) {
            mGameBootConfirmDialog.dismiss();
            mGameBootConfirmDialog.setPositiveButton(null);
            mGameBootConfirmDialog.setNegativeButton(null);
            mGameBootConfirmDialog = null;
        }
    }

    /**
     * Writes this app's details into the shared application-info singleton: name, OS release,
     * device model, package name and version name. It also empties the stored PIN and pass codes.
     */
    private void setAplicationInfo() {

        CompanionUtilStoreAplicationInfo aplInfo = CompanionUtilStoreAplicationInfo.getInstance();

        /* Sets fixed value */
        aplInfo.setInfo(513);

        /* Sets the application name */
        aplInfo.setName(getApplicationName());

        /* Sets the OS version */
        aplInfo.setOsVersion(Build.VERSION.RELEASE);

        /* Sets the model name */
        aplInfo.setModelName(Build.MODEL);

        /* Sets the package name */
        String packageName = getPackageName();
        aplInfo.setPackageName(packageName);

        /* Sets the application version */
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            aplInfo.setAppVersion(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to do
        }

        CompanionUtilStoreAccount strage = CompanionUtilStoreAccount.getInstance();

        // Both codes are emptied so none remains in the store from an earlier session when this
        // login starts.
        strage.setPinCode("");
        strage.setPassCode("");

    }

    /**
     * Starts with the application label and replaces it with the label of the first launcher
     * activity found in this package. For example, an app labelled "Suite" whose launcher activity
     * is labelled "Remote" returns "Remote"; with no launcher activity, it returns "Suite".
     */
    private String getApplicationName() {

        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();

        String activityName = getApplicationInfo().loadLabel(packageManager).toString();

        List<ResolveInfo> infoList = new ArrayList<ResolveInfo>();

        Intent intent = new Intent(Intent.ACTION_MAIN, null);

        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        intent.setPackage(packageName);

        infoList = getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo info : infoList) {

            if (info.activityInfo.packageName.equals(packageName)) {

                activityName = info.activityInfo.loadLabel(packageManager).toString();

                break;
            }

        }
        return activityName;
    }

    /**
     * Appends "_00" to the given id and returns the equal entry from mTitleIdList, or null. For
     * example, "ABC" matches only "ABC_00". A null id or a null list returns null without any
     * search.
     */
    private String searchConnectableGameNpTitleId(String bootNpTitleId) {
        String connectableGameNpTitleId = bootNpTitleId + "_00";
        String foundTitleId = null;

        if (null != mTitleIdList && null != bootNpTitleId) {
            for (int i = 0; i < mTitleIdList.size(); i++) {
                String NpTitleId = mTitleIdList.get(i);
                if (NpTitleId.equals(connectableGameNpTitleId)) {
                    foundTitleId = NpTitleId;

                    break;
                }
            }
        }
        return foundTitleId;
    }

    /**
     * Finishes with an error detail of 0.
     */
    private void finishResult(int resultCode) {
        finishResult(resultCode,0);
    }

    /**
     * Runs once only; any later call finds STATE_START_TERMINATE and returns. During login, a
     * non-OK result forgets the connected device. The session is force-closed if the state is
     * still login or the result is RETRY_DISCOVERY. On OK, the boot title name and matched id are
     * added and may be null, as on the already-running path.
     */
    private void finishResult(int resultCode,int errorDetail) {
        if (mState != STATE_START_TERMINATE) {
            if(mState == STATE_LOGIN && resultCode != Activity.RESULT_OK) {
                CompanionUtilConnectedDevice.clear(this);
            }

            if(((mState == STATE_LOGIN)||(resultCode == CompanionUtilResult.RETRY_DISCOVERY)) && mSessionServiceIf != null) {
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
            }

            // Set before finish() so that timers and results still queued in mHandler are dropped.
            mState = STATE_START_TERMINATE;
            CompanionUtilLogUtil.i(TAG, "finishResult");
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putInt(KEY_ERROR_DETAIL,errorDetail);

            if(resultCode == Activity.RESULT_OK) {
                bundle.putString(KEY_RUNNING_APP_NAME, mBootTitleName);
                bundle.putString(KEY_CONNECTABLE_NP_TITLE_ID, searchConnectableGameNpTitleId(mBootTitleId));
            }

            intent.putExtras(bundle);
            setResult(resultCode, intent);
            finish();
        }
    }

    /**
     * All startup work happens here, because the service interface is needed for every command.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast works because the service hands back its local binder class.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();

            mSessionServiceIf.registerCallback(CompanionUtilConnectingActivity.this);
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");

            /* Get server data from Service */
            String[] returnData = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_SERVERDATA,null);
            // An empty answer means the service has no server data, and the screen finishes with
            // an internal error.
            CompanionUtilStringArray stringAry = new CompanionUtilStringArray(returnData);

            if(!stringAry.isEmpty()) {
                mServerData = stringAry.getServerData();

                CompanionUtilLogUtil.v(TAG, "guid = " + mServerData.getGuid());
                CompanionUtilLogUtil.v(TAG, "addr = " + mServerData.getName());
                CompanionUtilLogUtil.v(TAG, "name = " + mServerData.getIpAddress());
                CompanionUtilLogUtil.v(TAG, "port = " + mServerData.getPort());
                CompanionUtilLogUtil.v(TAG, "status = " + mServerData.getStatus());

                /* Get the title ID list from Service */
                String[] titleList = mSessionServiceIf.serviceCommand(
                        CompanionUtilSessionService.SERVICE_COMMAND_GET_TITLE_ID, null);
                // The title list is loaded before login or boot, because startGame and
                // finishResult read it.
                mTitleIdList = new CompanionUtilStringArray(titleList).get();

                // A code-screen result received before binding is replayed here, which continues
                // the login rather than starting a new one.
                if(mActivityResult != null) {
                    onActivityResult(mActivityResult.requestCode, mActivityResult.resultCode, mActivityResult.data);
                } else {
                    if(mMode == MODE_LOGIN) {

                        // A server in standby gets the longer 180 s limit, which allows time for
                        // it to wake.
                        if(mServerData.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY) {
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), WAKEUP_LOGIN_TIMEOUT);
                        } else {
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT);
                        }

                        login();
                    } else {
                        // MODE_START_GAME skips login completely, so no login timer is scheduled.
                        startGame();
                    }
                }
            } else {
                CompanionUtilLogUtil.e(TAG, "fail to get ServerData");

                finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
            }
        }

        // Only detaches the callback; the screen stays open, and commands that need the service
        // find it null.
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");

            if(mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilConnectingActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    /**
     * Turns service callbacks into handler messages so the state machine runs on the main looper.
     * Login and both boot result types carry the packet in msg.obj. A server-change callback for
     * the same guid replaces mServerData and refreshes the status text. Other commands are
     * ignored.
     */
    public void onResultReady(int command, Object obj) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + command + "]");
        Message msg = new Message();
        switch (command) {
        case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN:
            msg.what = MSG_RESULT_LOGIN;
            msg.obj = obj;
            mHandler.sendMessage(msg);
            break;

        case CompanionUtilSessionService.CALLBACK_RESULT_BOOT:
        case CompanionUtilSessionService.CALLBACK_RESULT_BOOT2:
            msg.what = MSG_RESULT_BOOT;
            msg.obj = obj;
            mHandler.sendMessage(msg);
            break;

        case CompanionUtilSessionService.CALLBACK_RESULT_CHANGE_SERVER:
            CompanionUtilServerData serverData = (CompanionUtilServerData)obj;
            if (mServerData.getGuid().equals(serverData.getGuid())) {
                mServerData = serverData;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_STATUS));
                // If that server goes to standby, the login timer is swapped for an immediate
                // MSG_LOGIN_WAKEUP_TIMER. Still in STATE_LOGIN, this ends the attempt with
                // ERR_NO_RESPONSE.
                if(mServerData.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY) {
                    mHandler.removeMessages(MSG_LOGIN_TIMER);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_LOGIN_WAKEUP_TIMER));
                }
            }
            break;
        }
    }

    /**
     * Holds the activity weakly, so delayed messages of up to 180 s do not keep a destroyed
     * activity reachable. Every message is dropped once the activity is gone or terminated.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<CompanionUtilConnectingActivity> mActivity;

        public MyHandler(CompanionUtilConnectingActivity activity) {
            mActivity = new WeakReference<CompanionUtilConnectingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // Spinner frames fire every 40 ms and are left out of the log.
            if (msg.what != MSG_PROGRESS_TIMER) {
                CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");
            }
            CompanionUtilConnectingActivity activity = mActivity.get();
            if(activity != null) {
                if(activity.mState != STATE_START_TERMINATE) {
                    switch (msg.what) {
                        case MSG_RESULT_LOGIN:
                            activity.loginHandler(msg.obj);
                            break;

                        case MSG_RESULT_BOOT:
                            activity.startGameHandler(msg.obj);
                            break;

                        case MSG_DISPLAY_TIMER:
                            if(activity.mState == STATE_START_GAME_DONE) {
                                activity.finishResult(Activity.RESULT_OK);
                            }
                            break;

                        case MSG_PROGRESS_TIMER:
                            activity.rotateProgressImage();
                            break;

                        // On boot timeout, the service's boot is reset, queued boot results are
                        // dropped, and a BootResult2 carrying ERR_NO_RESPONSE goes through
                        // startGameHandler like a real answer.
                        case MSG_GAME_BOOT_TIMER:
                            if(activity.mState == STATE_START_GAME) {
                                activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GAME_BOOT_RESET, null);
                                activity.mHandler.removeMessages(MSG_RESULT_BOOT);
                                msg.obj = new CompanionUtilPacketBootResult2(CompanionUtilPacket.ERR_NO_RESPONSE);
                                activity.startGameHandler(msg.obj);
                            }
                            break;

                        // On login timeout, the session is force-closed, queued login results are
                        // dropped, and ERR_NETWORK_DISCONNECTED goes through loginHandler like a
                        // real answer.
                        case MSG_LOGIN_TIMER:
                            if(activity.mState == STATE_LOGIN) {
                                activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
                                activity.mHandler.removeMessages(MSG_RESULT_LOGIN);
                                msg.obj = new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED, 0);
                                activity.loginHandler(msg.obj);
                            }
                            break;

                        // Same as the login timeout but reports ERR_NO_RESPONSE; it is posted from
                        // onResultReady when the server goes to standby.
                        case MSG_LOGIN_WAKEUP_TIMER:
                            if(activity.mState == STATE_LOGIN) {
                                activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
                                activity.mHandler.removeMessages(MSG_RESULT_LOGIN);
                                msg.obj = new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NO_RESPONSE, 0);
                                activity.loginHandler(msg.obj);
                            }
                            break;

                        case MSG_CHANGE_STATUS:
                            activity.setStatus();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Holds the three onActivityResult arguments until onServiceConnected can replay them.
     */
    private class ActivityResult {
        int requestCode;
        int resultCode;
        Intent data;

        ActivityResult(int _requestCode, int _resultCode, Intent data) {
            requestCode = _requestCode;
            resultCode = _resultCode;
            this.data = data;
        }
    }

    /**
     * Cancel button; it leaves through finishResult, so a login in progress is force-closed and
     * the device cleared.
     */
    class onButtonCancelClick implements View.OnClickListener {
        public void onClick(View v) {
            finishResult(Activity.RESULT_CANCELED);
        }
    }
}
