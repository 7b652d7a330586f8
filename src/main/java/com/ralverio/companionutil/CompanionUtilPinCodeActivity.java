/*
 * Runs the PIN-entry step of a login session: once bound to CompanionUtilSessionService it fetches
 * the server data, shows an input screen, and on an 8-character entry stores the PIN and asks the
 * service to retry login. mState selects which layout stateTansition builds, and most callbacks
 * check it before acting. Service results come in through onResultReady and are posted to
 * mHandler, which also drives the 60-second login timeout and the progress-image animation.
 * Success, a passcode request, retryable errors and fatal errors each end in a different way,
 * mostly through finishResult, which returns the error detail to the caller.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CompanionUtilPinCodeActivity extends Activity implements ICompanionUtilSessionServiceCallback {
    private static final String		TAG					= "CompanionUtilPinCodeActivity";

    static final String	KEY_ERROR_DETAIL	= "errorDetail";
    /**
     * Held as a float, so the int length in isValidInputText is widened to 8.0 for the comparison.
     * Only an exact length of 8 passes.
     */
    private static final float VALID_PINCODE_LENGTH = 8;
    private final static float ALPHA_DISABLE = 0.4f;
    private final static float ALPHA_ENABLE = 1.0f;

    /**
     * The image turns 12 degrees every 40 ms, which is 30 ticks or 1.2 s for a full turn.
     */
    private static final int		PROGRESS_ROTATE_DEGREE	= 12;
    private static final int		PROGRESS_TIMER			= 40;		//msec
    private static final int		LOGIN_TIMEOUT			= 60000;	// msec
    /**
     * What codes for mHandler; the timeout and the service callbacks both end up in onLoginResult.
     */
    private static final int		MSG_PROGRESS_TIMER		= 0;
    private static final int		MSG_RESULT_LOGIN		= 1;
    private static final int		MSG_LOGIN_TIMER			= 2;
    private static final int		MSG_SOCKET_CLOSE		= 3;

    /**
     * mState starts at -1, so until the service connects no state-specific layout is shown.
     */
    private static final int		STATE_ENTER_PINCODE			= 0;
    private static final int		STATE_LOGIN_PROCESSING		= 1;
    private static final int		STATE_LOGIN_ERROR			= 2;
    private static final int		STATE_TERMINATE			= 3;

    /**
     * Chooses how unlisted login errors end: finish at once with the raw code (true) or show a
     * dialog first (false).
     */
    private boolean					isSystemCompanion = false;
    /**
     * Non-null only while an error dialog is up; this stops a second result from stacking another
     * dialog.
     */
    private CompanionUtilAlertDialog		mLoginFailDialog;

    private CompanionUtilServerData	mServerData = null;

    private ICompanionUtilSessionService		mSessionServiceIf;
    /**
     * Grows by 12 on every tick and is never reset, so the spinner resumes from its last angle.
     */
    private float						mDegree		= 0;

    private int							mState		= -1;

    /**
     * Created with the activity, so messages run on the thread that constructs it and are handled
     * one at a time.
     */
    private MyHandler					mHandler	= new MyHandler(this);

    /**
     * Holds the error detail that the error dialogs pass to finishResult.
     */
    private int							mErrorDetail;

    private CompanionUtilSoftKeyListenerLinearLayout mPinCodeInputLinearLayout;
    private EditText mEditText;
    private Button mButtonDone;
    /**
     * Mirrors the typed text so the entry layout can restore it after a rebuild. It is cleared
     * after a retryable error.
     */
    private String mInputPincode = "";
    private boolean mHasFocus = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int appInfo = CompanionUtilStoreAplicationInfo.getInstance().getInfo();
        // the low four bits hold the application type; 0 is the system companion
        if ((appInfo & 0xf) == 0) {
            isSystemCompanion = true;
        } else {
            isSystemCompanion = false;
        }

        Intent serviceIntent = new Intent(this, CompanionUtilSessionService.class);
        // No layout is set here; the first screen is built in mConnection once the binding
        // completes.
        this.bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Hide the keyboard before the layout is rebuilt for the new configuration.
        if (mState == STATE_ENTER_PINCODE) {
            InputMethodManager immService = (InputMethodManager)this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            immService.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

        // Rebuilds the current state's layout. For the entry state the previous state equals the
        // new one, so the keyboard is not forced here and onWindowFocusChanged shows it instead.
        // Before the service connects, -1 falls to the default branch and becomes STATE_TERMINATE
        // until onServiceConnected sets the entry state.
        stateTansition(this.mState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;

        // The keyboard request is posted rather than run inline, so it runs after the current
        // focus dispatch. mHasFocus and mState are read again when it runs, so a focus loss in
        // between cancels it.
        Handler handler = new Handler();
        Message msg = Message.obtain(handler, new Runnable() {

            @Override
            public void run() {
                // show keyboard for pincode input state.
                if (mHasFocus && mState == STATE_ENTER_PINCODE) {
                   InputMethodManager immService = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                   immService.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
                }
            }
        });
        handler.sendMessage(msg);
    }

    /**
     * Cancelling goes through finishResult, which also force-closes the session because the result
     * is not RESULT_OK.
     */
    public void onButtonCancelClick(View view) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        finishResult(RESULT_CANCELED);
    }

    public void onButtonSendClick(View view) {
        CompanionUtilLogUtil.d(TAG, "onButtonSendClick");
        // Does nothing unless the entry screen is showing and exactly 8 characters are typed.
        onInputTextDone();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Back is consumed on key-down and cancels the whole step; the matching key-up
                // still goes to super.
                case KeyEvent.KEYCODE_BACK: {
                    finishResult(RESULT_CANCELED);
                    ret = true;
                }
                    break;
                default: {
                    ret = super.dispatchKeyEvent(event);
                }
                    break;
            }
        } else {
            ret = super.dispatchKeyEvent(event);
        }

        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mEditText != null) {
            InputMethodManager immService = (InputMethodManager)this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            immService.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

        // The login timeout survives a plain pause, so it can still fire while the activity is in
        // the background. It is removed only when the activity is finishing. The progress tick
        // always stops here and onResume restarts it.
        if (isFinishing() == true) {
            mHandler.removeMessages(MSG_LOGIN_TIMER);
        }
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Has no effect unless the state is login processing or login error.
        rotateProgressImage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister the callback before unbinding so the service can no longer call into this
        // activity.
        if (mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);
            mSessionServiceIf = null;
        }
        unbindService(mConnection);
        mHandler.removeMessages(MSG_LOGIN_TIMER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CompanionUtilLogUtil.i(TAG, "X:" + event.getX() + ",Y:" + event.getY());
        // A touch outside the views hides the keyboard on the entry screen. Returning false leaves
        // the event unconsumed.
        if (mState == STATE_ENTER_PINCODE) {
            InputMethodManager immService = (InputMethodManager)this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            immService.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
        return false;
    }

    // interface of ICompanionUtilSessionServiceCallback
    @Override
    public void onResultReady(int commandType, Object obj) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + commandType + "]");
        // A new Message is built on each call. Unknown command types build one but never send it.
        Message nmsg = new Message();
        switch (commandType) {
            case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN: {
                // login result
                nmsg.what = MSG_RESULT_LOGIN;
                nmsg.obj = obj;
                mHandler.sendMessage(nmsg);
            }
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE: {
                //socket disconnect
                nmsg.what = MSG_SOCKET_CLOSE;
                nmsg.obj = obj;
                mHandler.sendMessage(nmsg);
            }
                break;
            default:
                // nothing
        }
    }

    /**
     * WeakRefarenceを使ったHanderです。
     * メモリリークの可能性をつぶします。
     *
     */
    private static class MyHandler extends Handler {
        /**
         * A weak reference, so queued timer messages do not keep a destroyed activity reachable.
         */
        private final WeakReference<CompanionUtilPinCodeActivity> mActivity;

        public MyHandler(CompanionUtilPinCodeActivity activity) {
            mActivity = new WeakReference<CompanionUtilPinCodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");
            CompanionUtilPinCodeActivity activity = mActivity.get();
            // Messages are dropped once the activity is gone or the service is unbound, including
            // timeout and spinner ticks.
            if (activity != null && activity.mSessionServiceIf != null) {
                switch (msg.what) {
                    case MSG_PROGRESS_TIMER: {
                        activity.rotateProgressImage();
                    }
                        break;
                    case MSG_LOGIN_TIMER: {
                        activity.onLoginTimeout();
                    }
                        break;
                    case MSG_RESULT_LOGIN: {
                        activity.onLoginResult(msg.obj);
                    }
                        break;
                    case MSG_SOCKET_CLOSE: {
                        activity.onSocketDisconected();
                    }
                        break;
                    default: {
                        //nothing
                    }
                        break;
                }
            }
        }
    }

    private ServiceConnection	mConnection	= new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");

            // The binder is cast to the service's own binder class, so the service must run in
            // this process.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
            mSessionServiceIf.registerCallback(CompanionUtilPinCodeActivity.this);
            // request the server data
            String[] result = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_SERVERDATA, null);

            CompanionUtilStringArray ret = new CompanionUtilStringArray(result);
            // An empty reply ends the step with an internal-error detail and force-closes the
            // session.
            if (!ret.isEmpty()) {
                CompanionUtilPinCodeActivity.this.mServerData = ret.getServerData();
                // First real transition, from -1, so the entry case also forces the keyboard open.
                stateTansition(STATE_ENTER_PINCODE);
            } else {
                CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
                finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");

            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilPinCodeActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener mListner = new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener(){
        // Pixel margin above which the space left by the layout is read as the keyboard being
        // shown.
        private final static int  KEYBORD_HEIGHT_MINIMUM = 120;

        @Override
        public void onSoftKeyShown(int height){
            boolean isKeyboardVisible = false;

            if(mState == STATE_ENTER_PINCODE){
                final float scale = getResources().getDisplayMetrics().density;

                WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                Display disp = wm.getDefaultDisplay();
                Point p = new Point();
                disp.getSize(p);
                int screenHeight = p.y;

                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                int statusBarHeight = rect.top;

                // The top bar is taken as 44 dp; at density 2.0 that is 88 px.
                int topBarHeight = (int) (44*scale);
                // Example: screen 1920, status bar 50, layout height 1000, top bar 88 gives
                // 1920-50-1000-88 = 782, which is more than 120, so the keyboard counts as
                // visible.
                if((screenHeight - statusBarHeight - height - topBarHeight) > KEYBORD_HEIGHT_MINIMUM){
                    isKeyboardVisible = true;
                }

                if(isKeyboardVisible){
                    LinearLayout messageLinearLayout = (LinearLayout)findViewById(R.id.com_ralverio_companionutil_id_pincode_message_linear_layout);

                    int messageHeight =  messageLinearLayout.getHeight();

                    // A message area taller than the visible height gets a negative top padding
                    // equal to the overflow, which shifts it up. For example, height 300 and
                    // message 400 give -100. Otherwise every padding is reset to 0, including
                    // left, right and bottom.
                    if(messageHeight > height){
                        messageLinearLayout.setPadding(messageLinearLayout.getPaddingLeft(), height - messageHeight, messageLinearLayout.getPaddingRight(),messageLinearLayout.getPaddingBottom());
                    }else{
                        messageLinearLayout.setPadding(0,0,0,0);
                    }
                }
            }
        }
    };

    private class PincodeTextWatcher implements TextWatcher {

        public  void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public  void  afterTextChanged(Editable s) {
            CompanionUtilLogUtil.d(TAG, "afterTextChanged:" + s.toString());
            // Kept in step with the field so that stateTansition can put the text back after a
            // layout rebuild.
            mInputPincode = s.toString();

            // Done is usable only at exactly 8 characters. The dimmed alpha shows that it is
            // disabled.
            if (isValidInputText(mInputPincode)) {
                mButtonDone.setAlpha(ALPHA_ENABLE);
                mButtonDone.setEnabled(true);
            } else {
                mButtonDone.setAlpha(ALPHA_DISABLE);
                mButtonDone.setEnabled(false);
            }
        }
    }

    private class PincodeEditorAction implements TextView.OnEditorActionListener {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            CompanionUtilLogUtil.d(TAG, "onEditorAction:actionId = " + actionId
                    + " event = " + (event == null ? "null" : event));
            boolean result = false;

            // Any IME action other than IME_NULL, or an Enter key event, counts as submit. It is
            // consumed even when the PIN is too short, in which case onInputTextDone ignores it.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || actionId != EditorInfo.IME_NULL) {
                CompanionUtilLogUtil.d(TAG, "onEditorAction check");

                onInputTextDone();
                result = true;
            }
            return result;
        }
    }

    private void stateTansition(int toState) {
        int currState = mState;
        // mState is set before the layout is built, so callbacks that run during setup already see
        // the new state. Every transition cancels the pending spinner tick.
        mState = toState;
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        switch (mState) {
            case STATE_ENTER_PINCODE: {
                // Each entry inflates a new layout with a new EditText, so the text and listeners
                // are attached again every time.
                setContentView(R.layout.com_ralverio_companionutil_layout_activity_pincode_input);

                TextView titleText = (TextView)findViewById(R.id.com_ralverio_companionutil_id_pincode_input_title_text);
                titleText.setText(mServerData.getName());

                mEditText = (EditText) findViewById(R.id.com_ralverio_companionutil_id_pincode_edit_text);
                mEditText.setText(mInputPincode);
                // Puts back the saved text with the cursor at its end.
                mEditText.setSelection(mInputPincode.length());

                mEditText.setOnEditorActionListener(new PincodeEditorAction());
                mEditText.addTextChangedListener(new PincodeTextWatcher());

                mButtonDone = (Button) findViewById(R.id.com_ralverio_companionutil_id_send_button);

                if (isValidInputText(mInputPincode)) {
                    mButtonDone.setAlpha(ALPHA_ENABLE);
                    mButtonDone.setEnabled(true);
                } else {
                    mButtonDone.setAlpha(ALPHA_DISABLE);
                    mButtonDone.setEnabled(false);
                }

                mEditText.requestFocus();
                mPinCodeInputLinearLayout = (CompanionUtilSoftKeyListenerLinearLayout)findViewById(R.id.com_ralverio_companionutil_id_pincode_linear_layout);
                mPinCodeInputLinearLayout.setListener(mListner);

                // The keyboard is forced only when arriving from another state, such as the first
                // connect or a dismissed error dialog.
                if (currState != STATE_ENTER_PINCODE) {
                    InputMethodManager immService = (InputMethodManager)this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    immService.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
                }

            }
                break;
            case STATE_LOGIN_PROCESSING: {

                InputMethodManager immService = (InputMethodManager)this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Uses mEditText from the entry layout, which was always shown before processing
                // can start.
                immService.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                setContentView(R.layout.com_ralverio_companionutil_layout_activity_login_processing);

                TextView titleText = (TextView)findViewById(R.id.com_ralverio_companionutil_id_login_processing_title_text);
                titleText.setText(mServerData.getName());

                // Starts the 40 ms tick chain for the spinner.
                rotateProgressImage();
            }
                break;
            case STATE_LOGIN_ERROR: {
            }
                break;
            case STATE_TERMINATE: {
            }
                break;
            default: {
                // Any unknown state, including the initial -1, becomes STATE_TERMINATE.
                mState = STATE_TERMINATE;
            }
        }

        return;
    }

    private boolean isValidInputText(String text) {
        // Only the length is checked; the characters themselves are not.
        return (text != null && text.length() == VALID_PINCODE_LENGTH) ? true : false;
    }

    private void onInputTextDone() {
        // The state check and the disabled EditText stop a second submit, because requestLogin
        // moves the state to login processing at once.
        if (mEditText != null && this.mState == STATE_ENTER_PINCODE) {
            String pincode = mEditText.getText().toString();
            if (isValidInputText(pincode)) {
                InputMethodManager immService = (InputMethodManager)this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                immService.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                mEditText.setEnabled(false);
                mEditText.setFocusable(false);
                requestLogin(pincode);
            }
        }
    }

    private void onLoginResult(Object obj) {
        CompanionUtilPacketLoginResult loginResult = (CompanionUtilPacketLoginResult)obj;
        int result = loginResult.getResult();
        // ERR_NETWORK_DISCONNECTED is also accepted outside the processing state (timeout / socket closed)
        if (mState != STATE_TERMINATE && (mState == STATE_LOGIN_PROCESSING || result == CompanionUtilPacket.ERR_NETWORK_DISCONNECTED)) {
            // Any path that handles a result cancels the timeout, so it cannot fire a second time.
            mHandler.removeMessages(MSG_LOGIN_TIMER);

            switch (result) {
                case CompanionUtilPacket.OCCP_OK: {
                    // login succeeded
                    CompanionUtilConnectedDevice.set(this, mServerData.getGuid());
                    finishResult(Activity.RESULT_OK);
                }
                    break;
                case CompanionUtilPacket.OCCP_PASSCODE_IS_NEEDED: {
                    // passcode required
                    Intent intent = new Intent(this, CompanionUtilPassCodeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // FORWARD_RESULT hands this activity's result target to the passcode screen.
                    // finish() is called directly, so finishResult is skipped and the session is
                    // not force-closed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    finish();
                }
                    break;
                case CompanionUtilPacket.OCCP_PIN_IS_UNMATCHED:
                case CompanionUtilPacket.OCCP_TOO_MANY_REGISTERED_DEVICES: {
                        showLoginErrorRetry(result);
                    }
                    break;
                default: {
                        // The system companion ends at once with the raw result code as detail.
                        // Other apps show a dialog whose detail comes from convertErrorCode.
                        if (isSystemCompanion) {
                            mErrorDetail = result;
                            finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
                        } else {
                            showLoginError(result);
                        }
                    }
                    break;
            }
        }
        return;
    }

    private void onLoginTimeout() {
        Message msg = new Message();
        msg.what = MSG_LOGIN_TIMER;
        // The timeout is turned into a disconnected result, so it takes the same path through
        // onLoginResult as a socket close.
        msg.obj = new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED, 0);
        onLoginResult(msg.obj);
    }

    private void onSocketDisconected() {
        Message msg = new Message();
        msg.what = MSG_LOGIN_TIMER;
        // Same synthesized disconnect as the timeout; onLoginResult accepts it in any state except
        // terminate.
        msg.obj = new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED, 0);
        onLoginResult(msg.obj);
    }

    private void requestLogin(String pinCode) {
        // The state changes first because onLoginResult only handles non-disconnect results while
        // in login processing.
        stateTansition(STATE_LOGIN_PROCESSING);

        CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
        // The PIN goes into the shared account with the passcode emptied before the retry-login
        // command is sent.
        account.setPinCode(pinCode);
        account.setPassCode("");
        // start login
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_RETRY_LOGIN, null);
        // Arms the 60 s timeout. A handled result removes it, and so does finishing or
        // destruction.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT);
    }

    private void rotateProgressImage() {
        if (mState == STATE_LOGIN_ERROR || mState == STATE_LOGIN_PROCESSING) {
            ImageView imageView = (ImageView)findViewById(R.id.com_ralverio_companionutil_id_login_processing_loading_image);
            // The bitmap is decoded again on every tick and turned around its own centre
            // (integer-halved size).
            Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.com_ralverio_companionutil_drawable_phone_loading);
            int width = src.getWidth();
            int hight = src.getHeight();

            float imageWidth = imageView.getWidth();
            float imageHigth = imageView.getHeight();

            Matrix matrix = new Matrix();
            matrix.postRotate(mDegree, (width / 2), (hight / 2));
            // The scale maps the bitmap onto the view. For example, a 100x100 bitmap in a 200x200
            // view gets a 2.0 scale. A view not yet laid out has size 0 and gives scale 0.
            matrix.postScale((imageWidth / width), (imageHigth / hight));
            mDegree += PROGRESS_ROTATE_DEGREE;

            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageMatrix(matrix);

            // Reschedules itself. The chain stops when the state changes or on pause, because both
            // remove MSG_PROGRESS_TIMER.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
        }
    }

    private void showLoginErrorRetry(int result) {
        // A second result while the dialog is up is ignored, apart from the timer it cancelled.
        if (mLoginFailDialog == null) {
            stateTansition(STATE_LOGIN_ERROR);

            String detailTitle = CompanionUtilLogUtilErrorString.getStringForLogin(this, result);

            // A wrong PIN gets its own message in place of the generic login-error text.
            if (result == CompanionUtilPacket.OCCP_PIN_IS_UNMATCHED) {
                detailTitle = this.getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_wrong_number_entered);
            }

            mErrorDetail = CompanionUtilResult.convertErrorCode(result);
            mLoginFailDialog = new CompanionUtilAlertDialog(this);
            mLoginFailDialog.setMessage(detailTitle);
            mLoginFailDialog.setPositiveButton(this.getResources().getString(R.string.com_ralverio_companionutil_msg_ok), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Both closing paths clear the PIN and the dialog reference and then rebuild
                    // the entry screen with a new, enabled EditText. Because the previous state is
                    // login error, the keyboard is forced open.
                    mInputPincode = "";
                    mLoginFailDialog = null;
                    stateTansition(STATE_ENTER_PINCODE);
                }
            });

            mLoginFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    mInputPincode = "";
                    mLoginFailDialog = null;
                    stateTansition(STATE_ENTER_PINCODE);
                }
            });

            mLoginFailDialog.show();
        }
    }

    private void showLoginError(int result) {
        // Unlike the retry dialog, both ways of closing this one end the activity with
        // ERROR_SESSION_FAILED and the converted detail.
        if (mLoginFailDialog == null) {
            stateTansition(STATE_LOGIN_ERROR);

            String detailTitle = CompanionUtilLogUtilErrorString.getStringForLogin(this, result);

            mErrorDetail = CompanionUtilResult.convertErrorCode(result);
            mLoginFailDialog = new CompanionUtilAlertDialog(this);
            mLoginFailDialog.setMessage(detailTitle);

            mLoginFailDialog.setPositiveButton(this.getResources().getString(R.string.com_ralverio_companionutil_msg_ok), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
                }
            });

            mLoginFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
                }
            });

            mLoginFailDialog.show();
        }
    }

    private void finishResult(int result) {
        // Detail 0 is sent with cancel and success.
        finishResult(result, 0);
    }

    private void finishResult(int result, int detailError) {
        // The terminate guard makes repeated calls no-ops, for example Back pressed after a result
        // has already finished the step.
        if (mState != STATE_TERMINATE) {
            CompanionUtilLogUtil.i(TAG, "finishResult");

            stateTansition(STATE_TERMINATE);

            // disconnect
            if (result != Activity.RESULT_OK && mSessionServiceIf != null) {
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
            }

            Intent resultIntent = new Intent();
            Bundle extras = new Bundle();
            // The detail extra is always present, so callers can read KEY_ERROR_DETAIL without
            // checking for it.
            extras.putInt(CompanionUtilPinCodeActivity.KEY_ERROR_DETAIL, detailError);
            resultIntent.putExtras(extras);

            setResult(result, resultIntent);
            finish();
        }
    }
}
