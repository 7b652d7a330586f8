/*
 * Bridges the companion library's manager to native code through activity results. onCreate stores
 * the client credentials, creates the manager with a request-code offset and starts binding its
 * service; the bind result arrives in onActivityResult, which then sets the initial info that
 * sign-in depends on. Each handled result is packed into a Bundle tagged with its requestCode and
 * delivered to native code. Callers fill the title ID list with clearTitleIdList and
 * addToTitleIdList before connectAndStartGame hands it to the manager, and onDestroy disconnects
 * and unbinds.
 */
package com.dorralio.nba2k15m;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilInitialInfoException;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilResult;
import com.ralverio.companionutil.CompanionUtilServerData;
import com.ralverio.companionutil.CompanionUtilSigninData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CDSonyCompGlue {
	
	private static final boolean DEBUG = false;
	private static final String TAG = "CDSonyCompGlue";
	  
	  /**
	   * The manager is built with this offset, and each constant below adds it to the manager's
	   * own code; the switch in onActivityResult compares incoming request codes against these
	   * shifted values.
	   */
	  private static final int REQUEST_CODE_OFFSET = 255;
	  private static final int REQUEST_CONNECT_AND_START_GAME = REQUEST_CODE_OFFSET + CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME;
	  private static final int REQUEST_DISCONNECT = REQUEST_CODE_OFFSET + CompanionUtilManager.REQUEST_DISCONNECT;
	  private static final int REQUEST_BIND_SERVICE = REQUEST_CODE_OFFSET + CompanionUtilManager.REQUEST_BIND_SERVICE;
	  private static final int REQUEST_UNBIND_SERVICE = REQUEST_CODE_OFFSET + CompanionUtilManager.REQUEST_UNBIND_SERVICE;
	  private static final int REQUEST_SIGNIN = REQUEST_CODE_OFFSET + CompanionUtilManager.REQUEST_SIGNIN;
	  private static final int REQUEST_SIGNIN_AS_ANOTHER_USER = REQUEST_CODE_OFFSET + CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER;
	  
	  private Activity mActivity;
	  private CompanionUtilManager mCompanionManager;
	  private MyHandler mHandler;
	  private boolean mUseDebugServer;
	  
	  /**
	   * The credentials are held here until the bind result arrives, when they go into the initial
	   * info.
	   */
	  private String mClientID;
	  private String mClientSecret;
	  /**
	   * Created in onCreate and reused for every connect, so IDs from an earlier call stay in it
	   * unless clearTitleIdList runs first.
	   */
	  private ArrayList<String> mTitleIdList = null;

	  /**
	   * Keeps the activity only through a weak reference, so a pending handler does not keep a
	   * finished activity reachable; messages arriving after it is gone are dropped.
	   */
	  private static class MyHandler extends Handler {
	    protected final WeakReference<Activity> mActivity;

	    public MyHandler(Activity activity) {
	      this.mActivity = new WeakReference<Activity>(activity);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	      Activity activity = this.mActivity.get();
	      if (activity == null) {
	        return;
	      }
	      // results arrive through onActivityResult; no message needs handling here
	      switch (msg.what) {
	      default:
	        break;
	      }
	    }
	  };

	  public void onCreate(Activity activity, Bundle savedInstanceState, boolean useDebugServer, String clientID, String clientSecret) {
		  
		  mActivity = activity;
		  mUseDebugServer = useDebugServer;
		  mClientID = clientID;
		  mClientSecret = clientSecret;
		  
		  // Binding only starts here; the initial info that signin needs is set later, when the
		  // REQUEST_BIND_SERVICE result reaches onActivityResult.
		  mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
		  mHandler = new MyHandler(mActivity);
		  mCompanionManager.bindService(mActivity, mHandler);
		  mTitleIdList = new ArrayList<String>();
	  }
	  
	  public void onDestroy() {
		// Disconnect and unbind sit in separate try blocks so a failing disconnect still lets the
		// service be unbound.
		try {
		  mCompanionManager.disconnect();
		} catch (CompanionUtilException e) {
		  e.printStackTrace();
		}
	    try {
	      mCompanionManager.unbindService();
	    } catch (CompanionUtilException e) {
	      e.printStackTrace();
	    }
	  }

	  /**
	   * Each handled case builds a fresh Bundle with requestCode plus its own fields and delivers
	   * it; a code that matches no case is dropped without any delivery. getResult returns a
	   * different type per request, which each case casts.
	   */
	  public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent) {
		  
		Bundle dataToSend = new Bundle();
		
		switch (requestCode) {
		  case REQUEST_DISCONNECT:
		  {
		    Integer integer = (Integer)mCompanionManager.getResult(requestCode, responseCode, intent);
		    
		    dataToSend.putInt("requestCode", requestCode);
		    dataToSend.putInt("managerResult", integer.intValue());
		    
		    CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, dataToSend);
			break;
		  }
		  case REQUEST_SIGNIN:
		  {
		    CompanionUtilSigninData signinData = (CompanionUtilSigninData)mCompanionManager.getResult(requestCode, responseCode, intent);
		    
	        dataToSend.putInt("requestCode", requestCode);
	        
		    // Both keys are always present: the real ID and token when the manager reports a
		    // signed-in user, empty strings otherwise.
		    if (mCompanionManager.isSignin() == true) {
		    	dataToSend.putString("onlineID", mCompanionManager.getOnlineId());
		    	dataToSend.putString("accessToken", mCompanionManager.getAccessToken());
		    }
		    else {
		    	dataToSend.putString("onlineID", "");
		    	dataToSend.putString("accessToken", "");
		    }
		    
		    // Error and detail codes are sent whether or not sign-in succeeded.
		    int errorCode = signinData.getError();
		    dataToSend.putInt("errorCode", errorCode);
		    dataToSend.putInt("detailErrorCode", signinData.getDetailError());
	    	
		    CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, dataToSend);
			break;
		  }
		  case REQUEST_SIGNIN_AS_ANOTHER_USER:
		  {
		    // Builds the same keys as REQUEST_SIGNIN, so only requestCode tells the two results
		    // apart.
		    CompanionUtilSigninData signinData = (CompanionUtilSigninData)mCompanionManager.getResult(requestCode, responseCode, intent);
		    
	        dataToSend.putInt("requestCode", requestCode);
	        
		    if (mCompanionManager.isSignin() == true) {
		    	dataToSend.putString("onlineID", mCompanionManager.getOnlineId());
		    	dataToSend.putString("accessToken", mCompanionManager.getAccessToken());
		    }
		    else {
		    	dataToSend.putString("onlineID", "");
		    	dataToSend.putString("accessToken", "");
		    }
		    
		    int errorCode = signinData.getError();
		    dataToSend.putInt("errorCode", errorCode);
		    dataToSend.putInt("detailErrorCode", signinData.getDetailError());
	    	
		    CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, dataToSend);
			break;
		  }
		  case REQUEST_CONNECT_AND_START_GAME: 
		  {
		    CompanionUtilServerData serverData = (CompanionUtilServerData)mCompanionManager.getResult(requestCode, responseCode, intent);
		    
	        dataToSend.putInt("requestCode", requestCode);
	        
		    int errorCode = serverData.getError();
		    dataToSend.putInt("errorCode", errorCode);
		    dataToSend.putInt("detailErrorCode", serverData.getDetailError());
		    
		    // Server fields are added only on RESULT_OK; on failure the bundle carries just the
		    // request and error codes.
		    if (errorCode == CompanionUtilResult.RESULT_OK) {
		    	dataToSend.putString("ip", serverData.getIpAddress());
		    	dataToSend.putString("name", serverData.getName());
		    	dataToSend.putString("runningAppName", serverData.getRunningAppName());
		    	dataToSend.putString("connectableGameNpTitleId", serverData.getConnectableGameNpTitleId());
		    	dataToSend.putBoolean("isConnectableGame", serverData.isConnectableGame());
		    }
	    	
		    CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, dataToSend);
			break;
		  }
		  	case REQUEST_BIND_SERVICE:
		  	{
		  		Integer integer = (Integer)mCompanionManager.getResult(requestCode, responseCode, intent);
		  		
		        dataToSend.putInt("requestCode", requestCode);
		        dataToSend.putInt("managerResult", integer.intValue());
		        
		        // Initial info is attempted only after a successful bind, so the initialInfoSet
		        // key exists in the bundle only in that case.
		        if(integer.intValue() == CompanionUtilResult.RESULT_OK) {
		        	//initial info must be set before one can do anything with companion manager
		        	boolean initialInfoSet = false;
		            try {
						CompanionUtilInitialInfo data = new CompanionUtilInitialInfo();
					    data.setClientId(mClientID);
					    data.setClientSecret(mClientSecret);
					    // The debug flag from onCreate picks server 1, otherwise server 0.
					    if (mUseDebugServer) {
					    	data.setServer(1);
					    }
					    else {
					    	data.setServer(0);
					    }
					    mCompanionManager.setInitialInfo(data);
					    initialInfoSet = true;
					} catch (CompanionUtilInitialInfoException e) {
						Log.e(TAG,"setInitailInfo() already called");
					} catch (CompanionUtilException e) {
						e.printStackTrace();
					}
					
					dataToSend.putBoolean("initialInfoSet", initialInfoSet);
		        }
		        
		    	CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, dataToSend);
		    	break;
		    }
			case REQUEST_UNBIND_SERVICE:
			{
			    Integer integer = (Integer)mCompanionManager.getResult(requestCode, responseCode, intent);
			    
			    dataToSend.putInt("requestCode", requestCode);
			    dataToSend.putInt("managerResult", integer.intValue());
		    	
			    CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_SONY_PSN, dataToSend);
				break;
			}
		  }
	  }
	  
	  public boolean isSignedIn() {
	    return mCompanionManager.isSignin();
	  }

	  /**
	   * Returns true only if the manager accepted the call without an exception; the outcome
	   * itself is handled in the REQUEST_SIGNIN case of onActivityResult.
	   */
	  public boolean signin() {
		boolean ret = false;
	    try {
	      mCompanionManager.signin();
	      ret = true;
	    } catch (CompanionUtilInitialInfoException e) {
	      Log.e("CDSonyCompGlue","setInitailInfo() not called");
	    } catch (CompanionUtilException e) {
	      e.printStackTrace();
	    }
	    return ret;
	  }

	  /**
	   * Same contract as signin, with the outcome handled under REQUEST_SIGNIN_AS_ANOTHER_USER.
	   */
	  public boolean signinAsAnotherUser() {
		    boolean ret = false;
		    try {
		      mCompanionManager.signinAsAnotherUser();
		      ret = true;
		    } catch (CompanionUtilInitialInfoException e) {
		      Log.e("CDSonyCompGlue","setInitailInfo() not called");
		    } catch (CompanionUtilException e) {
		      e.printStackTrace();
		    }
		    return ret;
	  }
	  
	  public void clearTitleIdList() {
		  mTitleIdList.clear();
	  }
	  
	  public void addToTitleIdList(String titleId) {
		  mTitleIdList.add(titleId);
	  }
	  
	  /**
	   * Passes the list built by addToTitleIdList; the result is handled under
	   * REQUEST_CONNECT_AND_START_GAME.
	   */
	  public void connectAndStartGame() {
		  mCompanionManager.connectAndStartGame(mTitleIdList);
	  }
	  
	  public void disconnect() {
		  mCompanionManager.disconnect();
	  }
	  

}
