/*
 * Asks the user for a four-digit passcode and drives a login through the bound session service,
 * returning RESULT_OK or an error code with an errorDetail extra. onCreate only binds. Once the
 * service connects, the activity registers as its callback, fetches the server data and builds the
 * input screen. Four one-character boxes fill mInputChars and each shows an asterisk; when all
 * four hold digits, requestLogin switches to a spinning progress screen, stores the passcode and
 * arms a 60-second timeout. Service callbacks, spinner ticks and the timeout all pass through
 * MyHandler, and finishResult ends the activity once, guarded by STATE_TERMINATE.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CompanionUtilPassCodeActivity extends Activity implements ICompanionUtilSessionServiceCallback {
	private static final String TAG = "CompanionUtilPassCodeActivity";
	/**
	 * This is compared with the int String length, which is widened to float, so a length of 4
	 * equals 4f.
	 */
	private static final float VALID_PINCODE_LENGTH = 4f;
	private static final int LOGIN_TIMEOUT = 60 * 1000;
	/**
	 * Every 40 ms the spinner turns 12 degrees further: 360 / 12 = 30 steps, so one full turn
	 * takes 30 × 40 = 1200 ms.
	 */
	private static final int PROGRESS_TIMER = 40;
	private static final int PROGRESS_ROTATE_DEGREE = 12;
	static final String KEY_ERROR_DETAIL = "errorDetail";

	private static final int MSG_PROGRESS_TIMER = 0;
	private static final int MSG_RESULT_LOGIN = 1;
	private static final int MSG_LOGIN_TIMER = 2;
	private static final int MSG_SOCKET_CLOSE = 3;

	private float mDegree = 0;
	private EditText mEditText1;
	private EditText mEditText2;
	private EditText mEditText3;
	private EditText mEditText4;
	/**
	 * There is one slot per box, holding the typed character itself rather than the asterisk. A
	 * '\0' marks an empty slot.
	 */
	char mInputChars[] = new char[4];
	/**
	 * Set after a wrong passcode so the rebuilt input screen shows the warning; the next keystroke
	 * clears it through updateWarning.
	 */
	boolean mFailRetry = false;
	private LinearLayout mInstructionLayout;
	private TextView mWarnignText;
	private CompanionUtilAlertDialog mLoginFailDialog;
	private CompanionUtilSoftKeyListenerLinearLayout mPasscodeInputLinearLayout;
	private ICompanionUtilSessionService mSessionServiceIf;
	private CompanionUtilServerData mServerData = null;
	/**
	 * Stays -1 until the service connects and stateTansition first runs. Any value other than the
	 * four STATE_ constants is turned into STATE_TERMINATE by stateTansition.
	 */
	private int mState = -1;
	private static final int STATE_ENTER_PASSCODE = 0;
	private static final int STATE_LOGIN_PROCESSING = 1;
	private static final int STATE_LOGIN_ERROR = 2;
	private static final int STATE_TERMINATE = 3;

	private MyHandler mHandler = new MyHandler(this);
	private boolean mHasFocus = false;
	private boolean mIsSystemCompanion = false;
	private boolean mIsSmallLayout = false;
	private int mErrorDetail;

	/**
	 * Holds the activity weakly so delayed timer messages do not keep it alive. A message is
	 * dropped when the activity is gone or mSessionServiceIf is null, which is the case after
	 * onDestroy or onServiceDisconnected, so spinner ticks and the login timeout stop then too.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<CompanionUtilPassCodeActivity> mActivity;

		public MyHandler(CompanionUtilPassCodeActivity activity) {
			mActivity = new WeakReference<CompanionUtilPassCodeActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");
			CompanionUtilPassCodeActivity activity = mActivity.get();

			if( activity == null  || activity.mSessionServiceIf == null){
				;
			}
			else {
				switch (msg.what) {
		        case MSG_RESULT_LOGIN:
		        	activity.onLoginResult(msg.obj);
		        	break;
		        case MSG_PROGRESS_TIMER:
		        	activity.rotateProgressImage();
		        	break;
		        case MSG_LOGIN_TIMER:
		        	activity.onLoginTimeout();
		        	break;
		        case MSG_SOCKET_CLOSE:
		        	activity.onSocketDisconected();
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトルバーなし
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// When the low four bits of the stored info are zero (e.g. 0x10), the activity acts as a
		// system companion and onLoginResult finishes at once on errors. A value like 0x11 gives a
		// normal companion, which shows a dialog instead.
		int companionInfo = CompanionUtilStoreAplicationInfo.getInstance().getInfo();
		if( (companionInfo & 0xf) == 0 ) {
			mIsSystemCompanion = true;
		}
		else {
			mIsSystemCompanion = false;
		}
		

		// No layout is set here. The input screen is built only in onServiceConnected, so the
		// EditText fields stay null until then; this is why the soft-input helpers check them for
		// null.
		Intent bindIntent = new Intent( this, CompanionUtilSessionService.class );
		bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		 // Rebuilding the passcode screen picks the layout again and restores the typed characters
		 // from mInputChars. Other states keep their views.
		 if(mState == STATE_ENTER_PASSCODE){
			 stateTansition(STATE_ENTER_PASSCODE);
		 }	 
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// フォーカス取得時、パスコード入力中ならソフトキーボードを再表示する
		mHasFocus = hasFocus;
		// The check is posted rather than run directly, so it happens after the focus change is
		// handled and reads mHasFocus and mState as they are at that later point.
		Handler handler = new Handler();
		Message msg = Message.obtain(handler, new Runnable(){
	        public void run(){
	        	if( mHasFocus && mState == STATE_ENTER_PASSCODE ){
	        		showSoftInput();
	        	}
	        }
		});
		handler.sendMessage(msg);
	}
	
	/**
	 * パスコード画面のキャンセルボタン押下
	 * @param v View
	 */
	public void onButtonCancelClick(View v)
	{
		CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
		finishResult(Activity.RESULT_CANCELED);
	}

	/**
	 * パスコード入力画面のクリックイベント
	 * @param v	View
	 */
	public void onClickPasscodeArea(View v)
	{
		CompanionUtilLogUtil.d(TAG, "onClickPasscodeArea");
		showSoftInput();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		// Back on key-down cancels the activity and is consumed. Every other key, and every
		// key-up, goes to the default dispatch.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			switch (event.getKeyCode()){
			case KeyEvent.KEYCODE_BACK:
				finishResult(Activity.RESULT_CANCELED);
				result = true;
				break;
			default:
				result = super.dispatchKeyEvent(event);
				break;
			}
		}
		else{
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mState == STATE_ENTER_PASSCODE){
			hideSoftInput();
		}
		// The login timeout survives a plain pause so a backgrounded login still expires; it is
		// removed only when finishing. The spinner tick is always removed, and onResume restarts
		// it.
		if(isFinishing()){
			mHandler.removeMessages(MSG_LOGIN_TIMER);
		}
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// rotateProgressImage reschedules itself only in the processing or error state, so during
		// passcode entry this call does nothing.
		rotateProgressImage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering before nulling the field stops service callbacks, and the null field makes
		// MyHandler drop any message still queued.
		if( mSessionServiceIf != null ) {
			mSessionServiceIf.unregisterCallback(this);
			mSessionServiceIf = null;
		}
		unbindService(mConnection);
		mHandler.removeMessages(MSG_LOGIN_TIMER);
	}
	
	@Override
	public void onResultReady(int method, Object obj) {
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + method + "]" );
		// Only login results and socket close are forwarded; other method values are ignored.
		// Posting to mHandler moves the handling onto the thread that owns the handler.
		Message msg = new Message();
		switch(method) {
		case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN:		// ログイン結果
			msg.what = MSG_RESULT_LOGIN;
			msg.obj = obj;
			mHandler.sendMessage(msg);
			break;
		case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:	// ソケットクローズ
			msg.what = MSG_SOCKET_CLOSE;
			msg.obj = obj;
			mHandler.sendMessage(msg);
			break;
		}
	}
	/**
	 * エラーメッセージの表示 パスコードエラーの際
	 */
	private void updateWarning() {
		// Acts only once after a failure: the first keystroke swaps the warning back to the
		// instructions and clears the flag.
		if (mFailRetry) {
			mFailRetry = false;
			mInstructionLayout.setVisibility(View.VISIBLE);
			mWarnignText.setVisibility(View.GONE);
		}
	}
	/**
	 *  Activity内で画面遷移
	 * @param newState 遷移先
	 */
	private void stateTansition(int newState){
		// mState is set before the switch so that watchers fired by restored text see the new
		// state. The spinner tick is removed on every transition and restarted only by the
		// processing branch.
		int currentState = mState;
		mState = newState;
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
		switch(newState){
		case STATE_ENTER_PASSCODE:
			// パスコードの入力UIに遷移

			if( mIsSmallLayout ) {
				// setContentView creates fresh views, so every field and listener below is looked
				// up and attached again.
				setContentView(R.layout.com_ralverio_companionutil_layout_activity_passcode_input_small);
			}
			else {
				setContentView(R.layout.com_ralverio_companionutil_layout_activity_passcode_input);
			}

			TextView title = (TextView) findViewById(R.id.com_ralverio_companionutil_id_passcode_input_title_text);
			title.setText(mServerData.getName());
			
			// キーボード表示時のイベント設定
			mPasscodeInputLinearLayout =(CompanionUtilSoftKeyListenerLinearLayout) findViewById(
					R.id.com_ralverio_companionutil_id_passcode_linear_layout
					);
			mPasscodeInputLinearLayout.setListener(mListner);

			mEditText1 = (EditText) findViewById(R.id.com_ralverio_companionutil_id_passcord_edit_text1);
			mEditText2 = (EditText) findViewById(R.id.com_ralverio_companionutil_id_passcord_edit_text2);
			mEditText3 = (EditText) findViewById(R.id.com_ralverio_companionutil_id_passcord_edit_text3);
			mEditText4 = (EditText) findViewById(R.id.com_ralverio_companionutil_id_passcord_edit_text4);

			mInstructionLayout = (LinearLayout) findViewById(R.id.com_ralverio_companionutil_id_passcord_instruction_layout);
			mWarnignText = (TextView) findViewById(R.id.com_ralverio_companionutil_id_passcord_warning_text);

			mEditText1.addTextChangedListener(new PasscodeTextWatcher(1,mEditText1,mEditText2));
			mEditText2.addTextChangedListener(new PasscodeTextWatcher(2,mEditText2,mEditText3));
			mEditText3.addTextChangedListener(new PasscodeTextWatcher(3,mEditText3,mEditText4));
			mEditText4.addTextChangedListener(new PasscodeTextWatcher(4,mEditText4,null));
			
			mEditText1.setOnKeyListener(new PasscodeOnKeyListener(mEditText1,null));
			mEditText2.setOnKeyListener(new PasscodeOnKeyListener(mEditText2,mEditText1));
			mEditText3.setOnKeyListener(new PasscodeOnKeyListener(mEditText3,mEditText2));
			mEditText4.setOnKeyListener(new PasscodeOnKeyListener(mEditText4,mEditText3));

			if(mFailRetry){
				mInstructionLayout.setVisibility(View.GONE);
				mWarnignText.setVisibility(View.VISIBLE);
			}
			else{
				mInstructionLayout.setVisibility(View.VISIBLE);
				mWarnignText.setVisibility(View.GONE);
			}
			// Focus goes to the first box before the restore. Each restored setText runs that
			// box's watcher, which stores the character again, masks it with '*' and moves focus
			// to the next box.
			mEditText1.requestFocus();

			// 入力してた値を再表示
			if (mInputChars[0] != '\0') {
				mEditText1.setText(String.valueOf(mInputChars[0]));
			}
			if (mInputChars[1] != '\0') {
				mEditText2.setText(String.valueOf(mInputChars[1]));
			}
			if (mInputChars[2] != '\0') {
				mEditText3.setText(String.valueOf(mInputChars[2]));
			}
			if (mInputChars[3] != '\0') {
				mEditText4.setText(String.valueOf(mInputChars[3]));
			}

			showSoftInput();
			break;
		case STATE_LOGIN_PROCESSING:
			// 処理中画面表示
			// キーボード隠す
			hideSoftInput();
			setContentView(R.layout.com_ralverio_companionutil_layout_activity_login_processing);

			TextView titleText = (TextView)findViewById(R.id.com_ralverio_companionutil_id_login_processing_title_text);
			titleText.setText(mServerData.getName());
			rotateProgressImage();
			break;
		case STATE_LOGIN_ERROR:
		// Both states keep the current layout; the keyboard is hidden only when leaving passcode
		// entry.
		case STATE_TERMINATE:
			if(currentState==STATE_ENTER_PASSCODE){
				hideSoftInput();
			}
			break;
		default:
			// Any unknown state is treated as terminating.
			mState = STATE_TERMINATE;
			break;
		}
	}
	
	/**
	 *  EditTextにフォーカスをあわせてソフトキーボードを表示
	 */
	private void showSoftInput(){
		// UIで使用しているEditTextにフォーカスを設定して、ポップさせる
		// すべてのEditTextにフォーカスが設定されていない場合は、mEditText1が設定される
		EditText currentFocusEditText;
		// Does nothing until the passcode layout has been built. The focused box is used, falling
		// back to the first box when none has focus.
		if(mEditText1 != null && mEditText2 != null && mEditText3 != null && mEditText4 != null){
			if( mEditText1.isFocused() == true ) {
				currentFocusEditText = mEditText1;
			}
			else if( mEditText2.isFocused()== true ) {
				currentFocusEditText = mEditText2;
			}
			else if( mEditText3.isFocused() == true ) {
				currentFocusEditText = mEditText3;
			}
			else if( mEditText4.isFocused() == true ) {
				currentFocusEditText = mEditText4;
			}
			else {
				currentFocusEditText = mEditText1;
			}
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(currentFocusEditText, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * 入力をスーフキーボードを一時的に隠す
	 */
	private void hideSoftInput(){
		// UIで使用しているEditTextにフォーカスが設定し、ポップしてるかどうかを見て、キーボードを隠す
		EditText currentFocusEditText;
		// Uses the same focus lookup as showSoftInput; the window token comes from whichever box
		// is found.
		if(mEditText1 != null && mEditText2 != null && mEditText3 != null && mEditText4 != null){
			if( mEditText1.isFocused() == true ) {
				currentFocusEditText = mEditText1;
			}
			else if( mEditText2.isFocused()== true ) {
				currentFocusEditText = mEditText2;
			}
			else if( mEditText3.isFocused() == true ) {
				currentFocusEditText = mEditText3;
			}
			else if( mEditText4.isFocused() == true ) {
				currentFocusEditText = mEditText4;
			}
			else {
				currentFocusEditText = mEditText1;
			}
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(currentFocusEditText.getWindowToken(), 0);
		}
	}

	/**
	 * 1キー毎に呼ばれる
	 * パスコードが正しい場合ユーティリティへ送信 
	 */
	private void onInputTextDone(){
		// Runs after each typed character. All four slots are joined, so any empty '\0' slot fails
		// validation: {'1','2','\0','\0'} is rejected, while {'1','2','3','4'} sends "1234".
		if(mState == STATE_ENTER_PASSCODE ){
			String inputText = new String(mInputChars);
			if (isValidInputText(inputText)) {
				requestLogin( inputText );
			}
		}
	}	

	/**
	 * ログインメッセージ受信
	 * @param obj	メッセージ
	 */
	private void onLoginResult(Object obj)
	{
		CompanionUtilPacketLoginResult loginResultPk = (CompanionUtilPacketLoginResult)obj;
		int result = loginResultPk.getResult();

		// Results that arrive after finishing are ignored. Otherwise a result is handled only
		// while processing, except a network-disconnect result, which is handled in any state, so
		// a dropped socket during passcode entry also ends the session.
		if(mState == STATE_TERMINATE){
			;
		}
		else{
			if (result == CompanionUtilPacket.ERR_NETWORK_DISCONNECTED || mState == STATE_LOGIN_PROCESSING) {
				// Any handled result removes the pending 60-second timeout, so the timeout cannot
				// deliver a second result.
				mHandler.removeMessages(MSG_LOGIN_TIMER);
				switch (result) {
				case CompanionUtilPacket.OCCP_OK:	// 成功
					CompanionUtilConnectedDevice.set(this,mServerData.getGuid()); // 最終接続デバイスを保存
					finishResult(Activity.RESULT_OK);
					break;
				case CompanionUtilPacket.OCCP_PASSCODE_IS_UNMATCHED:	// パスコードが間違っている
					showLoginErrorRetry(result);
					break;
				default:	// その他のエラー
					if( mIsSystemCompanion  ) {	// システムコンパニオンは即終了
						mErrorDetail = result;
						finishResult(CompanionUtilResult.ERROR_SESSION_FAILED , mErrorDetail);
					}
					else {	// 通常コンパニオンはダイアログ表示
						// In the error state, a second failure reaches showLoginError, which
						// returns at once because the dialog already exists.
						showLoginError(result);
					}
					break;
				}
			}
		}
	}

	/**
	 * ログインタイムアウト
	 */
	private void onLoginTimeout() {
		// A timeout is turned into a network-disconnect result so it takes the same path through
		// onLoginResult. Only msg.obj is used; the Message itself is never sent.
		Message msg = new Message();
		msg.what = MSG_LOGIN_TIMER;
		msg.obj = new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED,0);
		onLoginResult(msg.obj);
	}

	/**
	 * ソケットクローズを受信
	 */
	private void onSocketDisconected() {
		// As in onLoginTimeout, a socket close becomes a network-disconnect result.
		Message msg = new Message();
		msg.what = MSG_LOGIN_TIMER;
		msg.obj = new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED,0);
		onLoginResult(msg.obj);
	}

	/**
	 * ユーティリティに送信
	 * @param passCodeStr パスコード文字列
	 */
	private void requestLogin(String passCodeStr)
	{
		// The transition comes first, so the keyboard is hidden and the progress screen is showing
		// before the command is sent. The account store gets the passcode with the pin code
		// cleared, and the timeout is armed last.
		stateTansition(STATE_LOGIN_PROCESSING);
		CompanionUtilStoreAccount accountStore = CompanionUtilStoreAccount.getInstance();
		accountStore.setPinCode("");
		accountStore.setPassCode( passCodeStr );
		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_RETRY_LOGIN,null);

		// 60秒後にタイムアウトチェック
		mHandler.sendMessageDelayed(mHandler.obtainMessage(
				MSG_LOGIN_TIMER), LOGIN_TIMEOUT);
	}

	/**
	 * 接続中画像を回転
	 */
	private void rotateProgressImage() {
		if(mState == STATE_LOGIN_ERROR || mState == STATE_LOGIN_PROCESSING){
			// The bitmap is decoded again on every 40 ms tick. It is rotated about its own centre
			// and then scaled to the view's size; for example, a 100×100 bitmap in a 200×200 view
			// is scaled by 2.
			ImageView imageView = (ImageView)findViewById(R.id.com_ralverio_companionutil_id_login_processing_loading_image);
			Bitmap myImg = BitmapFactory.decodeResource(getResources(),
					R.drawable.com_ralverio_companionutil_drawable_phone_loading);
			int imageWidth = myImg.getWidth();
			int imageHight = myImg.getHeight();
			float imageViewWidth = imageView.getWidth();
			float imageViewHight = imageView.getHeight();

			Matrix matrix = new Matrix();
			matrix.postRotate(mDegree, imageWidth / 2, imageHight / 2);
			matrix.postScale(imageViewWidth / imageWidth,
					imageViewHight / imageHight);
			// mDegree keeps growing by 12 per tick without wrapping; an angle past 360 rotates the
			// same as its remainder.
			mDegree += PROGRESS_ROTATE_DEGREE;
	
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			imageView.setImageMatrix(matrix);
	
			// Each tick schedules the next one, so the loop runs until stateTansition or onPause
			// removes MSG_PROGRESS_TIMER, or the state leaves processing and error.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(
					MSG_PROGRESS_TIMER), PROGRESS_TIMER);
		}
	}

	/**
	 * 入力エラー画面へ遷移　リトライ
	 */
	private void showLoginErrorRetry(int result) {
		// A new array clears all four slots to '\0', and the flag makes the rebuilt screen show
		// the warning instead of the instructions.
		mFailRetry = true;
		mInputChars = new char[4];
		stateTansition(STATE_ENTER_PASSCODE);
	}
	/**
	 * ログインエラー・ダイアログ表示
	 */
	private void showLoginError(int result) {
		// すでにダイアログ表示中の場合は再表示しない
		if (mLoginFailDialog == null) {
			// The null check keeps a second error from opening another dialog. The error state
			// keeps the current layout, and the dialog's OK and cancel both finish with
			// ERROR_SESSION_FAILED and the converted detail.
			stateTansition(STATE_LOGIN_ERROR);
			
			String errString=CompanionUtilLogUtilErrorString.getStringForLogin(this,result);
			mErrorDetail = CompanionUtilResult.convertErrorCode(result);
			mLoginFailDialog = new CompanionUtilAlertDialog(this);
			mLoginFailDialog.setMessage(errString);
			mLoginFailDialog.setPositiveButton(
					getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
					new View.OnClickListener() {
						public void onClick(View v)
						{
							finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
						}
					}
					);
			mLoginFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					finishResult(CompanionUtilResult.ERROR_SESSION_FAILED, mErrorDetail);
				}});
			mLoginFailDialog.show();
		}
	}
	
	
	/**
	 * パスコードの正当性をチェック
	 * @return 0-9の整数4桁だったらtrue
	 */
	private boolean isValidInputText( String text ) {
		// Accepts exactly four characters from U+0030 to U+0039, the ASCII digits 0 to 9. For
		// example, "0427" passes, "427" fails on length, and "12a4" fails the pattern.
		boolean isValid = false;
		if (text != null
				&& text.matches("^[\\u0030-\\u0039]+$") // 数字以外の文字を除外
				&& text.length() == VALID_PINCODE_LENGTH) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * セッションを終了
	 * @param result	結果
	 */
	private void finishResult(int result){
		// Used for cancel and success, where the error detail is 0.
		finishResult(result, 0);
	}
	/**
	 * セッションを終了
	 * @param result	結果
	 * @param errorDetail	エラー内容
	 */
	private void finishResult(int result,int errorDetail) {
		// Runs at most once: switching to STATE_TERMINATE first turns any later call, such as Back
		// pressed while the dialog is open, into a no-op. Every non-OK result also force-closes
		// the session while the service is still bound.
		if(mState != STATE_TERMINATE ){
			CompanionUtilLogUtil.i(TAG, "finishResult");
			stateTansition(STATE_TERMINATE);
			if(result != Activity.RESULT_OK && mSessionServiceIf != null){
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE,null);
			}
			Intent retIntent = new Intent();
			Bundle extras = new Bundle();
			extras.putInt(KEY_ERROR_DETAIL, errorDetail);
			retIntent.putExtras(extras);
			setResult(result, retIntent);
			finish();
		}
	}

	/**
	 * Switches once to the small passcode layout. With density 2, a 1920 display, a 50 status bar
	 * and an 88 action bar (44 dp), a keyboard height of 200 leaves 1582 > 120 and is below 110 ×
	 * 2 = 220, so the small layout loads; a height of 300 does not. The 120 limit is not scaled by
	 * density.
	 */
	CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener mListner = new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener(){
		// 画面の一番バー + Activityのバーの高さを引く
		private final static int KEYBORD_HEIGHT_MINIMUM = 120;
		private final static int DIAPLAY_HEIGHT_MINIMUM = 110;
		@Override
		public void onSoftKeyShown(int keybordheight){
	        float density = getResources().getDisplayMetrics().density;
			WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
			Display disp = manager.getDefaultDisplay();
			int displayHeight = 0;
			
			Point size = new Point();
			disp.getSize(size);
			displayHeight = size.y;

			Rect rect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int statusBarHeight = rect.top;  

			int actionBarHeight = (int) (44 * density);
			
			// ソフトキーのpopがthis画面由来か判断
			if( (displayHeight-statusBarHeight-keybordheight-actionBarHeight) > KEYBORD_HEIGHT_MINIMUM){
				// 表示領域が狭い場合は小さいレイアウトに切り替える
				if( keybordheight < DIAPLAY_HEIGHT_MINIMUM * density ) {
					// mIsSmallLayout is never reset, so the switch happens only once;
					// stateTansition rebuilds the screen and keeps the typed characters.
					if( mIsSmallLayout == false ) {
						mIsSmallLayout = true;
						stateTansition(STATE_ENTER_PASSCODE);
					}
				}
			}
		}
	};
	
	/** ユーティリティへの接続 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// Registers for callbacks before asking for server data. An empty reply finishes with
		// ERROR_DETAIL_INTERNAL_ERROR; otherwise the passcode screen is built for the first time.
		public void onServiceConnected(ComponentName className, IBinder service) {
			CompanionUtilLogUtil.d(TAG, "onServiceConnected");
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service)
					.getService();
			mSessionServiceIf.registerCallback(CompanionUtilPassCodeActivity.this);
			String[] rets = null;
			rets = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_SERVERDATA,null);
			CompanionUtilStringArray result = new CompanionUtilStringArray(rets);
			if( !result.isEmpty() ) {
				mServerData = result.getServerData();
				// 画面遷移
				stateTansition(STATE_ENTER_PASSCODE);
			}
			else {
				CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
				finishResult(CompanionUtilResult.ERROR_SESSION_FAILED,CompanionUtilResult.ERROR_DETAIL_INTERNAL_ERROR);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			// Clearing mSessionServiceIf makes MyHandler drop later messages, including spinner
			// ticks and the login timeout.
			if( mSessionServiceIf != null ) {
				mSessionServiceIf.unregisterCallback(CompanionUtilPassCodeActivity.this);
				mSessionServiceIf = null;
			}
		}
	};
	
	/**
	 * パスコード入力のイベントハンドラ
	 *
	 */
	private class PasscodeTextWatcher implements TextWatcher {
		EditText mOwnEditText;
		EditText mNextEditText;
		int mIndex;
		/**
		 * setText("*") inside afterTextChanged fires afterTextChanged again. This flag turns that
		 * nested call into a no-op so '*' is never stored in mInputChars.
		 */
		boolean mSkipOnTextChangedTrig = false;

		public PasscodeTextWatcher(int index,EditText own, EditText next) {
			mIndex = index;
			mOwnEditText = own;
			mNextEditText = next;
		}
		@Override
		public void afterTextChanged(Editable s) {
			CompanionUtilLogUtil.d(TAG, "afterTextChanged:" + s.toString());
			if(mSkipOnTextChangedTrig){
				mSkipOnTextChangedTrig = false;
			}
			else{
				updateWarning();
				// The asterisk view is found by name with the 1-based index appended, so box 3
				// uses the id ending in asterisk3.
				int asterId = CompanionUtilPassCodeActivity.this.getResources().getIdentifier(
							"com_ralverio_companionutil_id_passcord_asterisk"+mIndex, 
							"id", getPackageName());
				ImageView asterImage = (ImageView) findViewById(asterId);

				// Empty text clears slot mIndex-1 and hides the asterisk. Otherwise the first
				// character is stored, the box shows '*' with the cursor after it, focus moves to
				// the next box (there is none after box 4), and onInputTextDone checks all four
				// slots.
				if (s.length() == 0) {
					mInputChars[mIndex-1] = '\0';
					// *の表示を消す
					asterImage.setVisibility(View.INVISIBLE);
				} else {
					mInputChars[mIndex-1] = s.charAt(0);
					mSkipOnTextChangedTrig = true;
					mOwnEditText.setText("*");
					asterImage.setVisibility(View.VISIBLE);
					mOwnEditText.setSelection(1);
					if( mNextEditText != null ){
						mNextEditText.requestFocus();
					}
					onInputTextDone();
				}
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
	
	/**
	 * パスコード入力EditTextのonKeyListener
	 *
	 */
	private class PasscodeOnKeyListener implements View.OnKeyListener {
		EditText mOwnEditText;
		EditText mNextEditText;

		public PasscodeOnKeyListener(EditText own,EditText next) {
			mOwnEditText = own;
			mNextEditText = next;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// mNextEditText is the box before this one, and is null for box 1. On delete key-up it
			// clears that box and focuses it, and returning false lets the EditText process the
			// delete as well. Left and right are consumed so the cursor cannot move; other keys
			// pass through.
			boolean keyReturn = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DEL:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (mOwnEditText.isFocused() && mNextEditText != null) {
						mNextEditText.setText("");
						mNextEditText.requestFocus();
					}
				}
				keyReturn = false;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				break;	// trueを返して、カーソルキーを消費する
			default:
				keyReturn = false;
			}
			return keyReturn;
		}
	}

}
