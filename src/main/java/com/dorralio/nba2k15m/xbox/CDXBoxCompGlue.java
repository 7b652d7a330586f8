/*
 * Bridges Xbox SmartGlass to CDAndroidNativeCalls.deliverBundle. It holds the platform's session,
 * discovery, token and environment managers and offers public methods to sign in, fetch tokens,
 * discover consoles, connect, launch a title and exchange title messages. Outcomes come back
 * asynchronously as Bundles under ANDROID_DELIVER_XBOX_LIVE, each with an integer 'action': 2 auth
 * info, 3 token, 4 one console, 5 discovery done, 6 connection state, 7 title change, 8 JSON
 * message, 9 channel established. onCreate must run before any other method, because it fetches
 * the managers; session events are heard only between onStart and onStop.
 */
package com.dorralio.nba2k15m.xbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dorralio.nba2k15m.CDAndroidNativeCalls;
import com.microsoft.xbox.smartglass.ActiveTitleLocation;
import com.microsoft.xbox.smartglass.ActiveTitleState;
import com.microsoft.xbox.smartglass.AuthError;
import com.microsoft.xbox.smartglass.AuthInfo;
import com.microsoft.xbox.smartglass.ConnectionState;
import com.microsoft.xbox.smartglass.DiscoveryManager;
import com.microsoft.xbox.smartglass.DiscoveryManagerListener;
import com.microsoft.xbox.smartglass.EnvironmentManager;
import com.microsoft.xbox.smartglass.EnvironmentSettings;
import com.microsoft.xbox.smartglass.JsonMessage;
import com.microsoft.xbox.smartglass.Message;
import com.microsoft.xbox.smartglass.MessageTarget;
import com.microsoft.xbox.smartglass.MessageType;
import com.microsoft.xbox.smartglass.PrimaryDevice;
import com.microsoft.xbox.smartglass.ReconnectPolicy;
import com.microsoft.xbox.smartglass.SGPlatform;
import com.microsoft.xbox.smartglass.SGResult;
import com.microsoft.xbox.smartglass.SessionManager;
import com.microsoft.xbox.smartglass.SessionManagerListener;
import com.microsoft.xbox.smartglass.Token;
import com.microsoft.xbox.smartglass.TokenListener;
import com.microsoft.xbox.smartglass.TokenManager;
import com.microsoft.xbox.smartglass.TokenManagerListener;
import com.microsoft.xbox.smartglass.TokenResult;

import java.util.ArrayList;
import java.util.List;

public class CDXBoxCompGlue {
	static {
		// Loaded once when the class is initialized, before any instance exists; if it cannot
		// load, the class cannot be used.
		System.loadLibrary("gnustl_shared");
	}

	private final static String TAG = CDXBoxCompGlue.class.getSimpleName();
	private Activity mActivity = null;
	private static final boolean DEBUG = false;

	private ArrayList<String> mTitleIdList = null;
	/**
	 * Holds the handle from the latest getToken call; each call replaces it.
	 */
	private TokenResult mTokenResult;
	
    private final SessionManagerListener mSessionListener = new SessionListener();
    private final DiscoveryManagerListener mDiscoveryListener = new DiscoveryListener();
    private final TokenManagerListener mTokenListener = new MyTokenManageListener();
    
	/**
	 * Holds one wrapper per distinct host. No code here clears it, so consoles found in earlier
	 * discoveries stay listed and can still be used by connectUsingHost.
	 */
	private List<PrimaryDeviceWrapper> mDiscoveredConsoleList = new ArrayList<PrimaryDeviceWrapper>();
	DiscoveryManager mDiscoveryManager;
	EnvironmentManager mEnvironmentManager;
	SessionManager mSessionManager;
	TokenManager mTokenManager;
	
	public CDXBoxCompGlue() {
		mTitleIdList = new ArrayList<String>();
	}
	
	//
	// Start processing Life Cycle CallBacks
	//
	public void onCreate(Activity activity, Bundle savedInstanceState,
			long c_titleID,
			String c_clientID,
			String c_clientSecret,
			String c_sandboxID)
	{
		mActivity = activity;
		
		// Initialize and create required managers
		CDXBoxContext.initialize(activity, (int)c_titleID, c_clientID, c_clientSecret, c_sandboxID);
		mSessionManager = SGPlatform.getSessionManager();
		mDiscoveryManager = SGPlatform.getDiscoveryManager();
		mTokenManager = SGPlatform.getTokenManager();
		mEnvironmentManager = SGPlatform.getEnvironmentManager();
		
		mTokenManager.setSandboxId(CDXBoxContext.mSandboxId);
				
		
		// Listen for events of interest
		mDiscoveryManager.addListener(mDiscoveryListener);
		mTokenManager.addListener(mTokenListener);
	}
	
	public void onStart()
	{
		// Listen for session events
		mSessionManager.addListener(mSessionListener);
	}
	
	public void onStop()
	{
		mSessionManager.removeListener(mSessionListener);
	}
	
	public void onDestroy()
	{
		mDiscoveryManager.removeListener(mDiscoveryListener);
		mTokenManager.removeListener(mTokenListener);
		// CDXBoxContext is torn down only after both listeners are removed.
		CDXBoxContext.uninitialize();
	}
	
	public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent) {
		Bundle b;

		switch(requestCode) {
		// This is the request code that signIn and signOut use. The bundle is forwarded whatever
		// the responseCode; a null intent forwards a null bundle.
		case 35651840:
			b = null;
			if (intent != null)
				b = intent.getBundleExtra("xboxBundle");
			CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE,  b);
		}
    }
	
	class MyTokenManageListener extends TokenManagerListener {
        @Override
        public void onAuthTicketError(AuthError authError) {
        }
	}
	public void getAuthInfo() {
		boolean success = false;
		Bundle dataToSend;

		dataToSend = new Bundle();
		dataToSend.putInt("action", 2);
		
		// getAuthInfo answers synchronously. A null result sends only 'action' and 'success' set
		// to false.
		AuthInfo info = mTokenManager.getAuthInfo();
		if (info != null) {
			dataToSend.putString("authTicket", info.authTicket);
			dataToSend.putString("clientId", info.clientId);
			dataToSend.putString("policy", info.policy);
			dataToSend.putString("refreshToken", info.refreshToken);
			dataToSend.putString("sandboxId", info.sandboxId);
			success = true;
		} 
		dataToSend.putBoolean("success",  success);
		CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE,  dataToSend);
	}
	
	public void getToken(String audienceUri, boolean forceRefresh) {
		// The token arrives later through the listener as an action 3 bundle; this call only
		// starts the request.
		mTokenResult = mTokenManager.getToken(audienceUri, forceRefresh, new TokenListener() {
			@Override
		    public void onTokenReceived(SGResult result, Token token) 
			{
				super.onTokenReceived(result, token);
				Bundle dataToSend;

				dataToSend = new Bundle();
				dataToSend.putInt("action", 3);
				boolean success = result.isSuccess(); 

				// Token fields are added only for a successful result with a non-null token, while
				// 'success' mirrors result.isSuccess() alone.
				if (success && token != null) {
					dataToSend.putString("audienceUri",  token.audienceUri);
					dataToSend.putString("authorization",  token.authorization);
					dataToSend.putString("userHash", token.userHash);
					dataToSend.putLong("xuid",  token.xuid);
				}
				dataToSend.putBoolean("success", success);
				CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE,  dataToSend);
			}
		});
	}

	public boolean signIn() {
		// This always returns true; the real outcome arrives later through onActivityResult with
		// request code 35651840.
		mActivity.startActivityForResult(CDXBoxContext.getSignInIntent(), 35651840);
		return true;
	}
	
	public boolean signOut() {
		mActivity.startActivityForResult(CDXBoxContext.getSignOutIntent(), 35651840);
		return true;
	}

	class DiscoveryListener extends DiscoveryManagerListener {
		@Override
		public void onPresenceUpdated(PrimaryDevice device) 
		{
			// Devices are matched by exact host string: a later update for a known host replaces
			// the stored device in place, and an unknown host is appended.
			boolean isNewDevice = true;
			for(PrimaryDeviceWrapper d :  mDiscoveredConsoleList) {
				if (d.getPrimaryDevice().host.equals(device.host)) {
					d.setPrimaryDevice(device);
					isNewDevice = false;
					break;
				}
			}
			if (isNewDevice) {
				PrimaryDeviceWrapper deviceWrapper = new PrimaryDeviceWrapper(device);
				mDiscoveredConsoleList.add(deviceWrapper);
			} 
	    }

	    @Override
	    public void onDiscoverCompleted() {
			boolean success;
			Bundle dataToSend;
			
			// Sends one action 4 bundle per known console, then one action 5 bundle to mark the
			// end of discovery.
			for(PrimaryDeviceWrapper d :  mDiscoveredConsoleList) {
				PrimaryDevice p = d.getPrimaryDevice();

				success = false;
				dataToSend = new Bundle();
				dataToSend.putInt("action", 4);
				
				// Auth info is checked for each console. When it is null, every console is
				// reported with success false and no device fields.
				AuthInfo info = mTokenManager.getAuthInfo();
				if (info != null) {
					dataToSend.putString("id", p.id);
					dataToSend.putString("name", p.name);
					dataToSend.putString("host", p.host);
					dataToSend.putString("service",  p.service);
					int status;
					// Status mapping: Available becomes 1, Unavailable 2, DiscoveringAvailability
					// 3, and any other value 0.
					switch (p.status) {
					default:
						status = 0;
						break;
					case Available:
						status = 1;
						break;
					case Unavailable:
						status = 2;
						break;
					case DiscoveringAvailability:
						status = 3;
						break;
					}
					dataToSend.putInt("status", status);
					success = true;
				}
				dataToSend.putBoolean("success", success);
				CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE,  dataToSend);
			}
			dataToSend = new Bundle();
			dataToSend.putInt("action", 5);
			dataToSend.putBoolean("success", true);
			CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE,  dataToSend);
	    }
	}

	public void clearTitleIdList() {
		mTitleIdList.clear();
	}
	
	public void addToTitleIdList(String titleId) {
		mTitleIdList.add(titleId);
	}
	
	public void launchGame(int titleID, String deepLink) {
		// The title is launched with ActiveTitleLocation.Full; the resulting change is reported
		// through onTitleChanged as action 7.
		mSessionManager.launch(titleID, deepLink, ActiveTitleLocation.Full);
	}
	
	public void disconnect() {
		mSessionManager.disconnect();
	}

	public void startDiscovery() {
		mDiscoveryManager.discover();
	}

	public String getXLiveAudienceUri() {
		EnvironmentSettings settings = mEnvironmentManager.getSettings();
		return settings.xliveAudienceUri;
	}
	
	/**
	 * Only hosts already recorded by discovery can be used, and the match is exact. True means
	 * only that a connect was requested; progress arrives later as action 6 bundles.
	 */
	public boolean connectUsingHost(String hostName) {
		boolean ret = false;
		
		PrimaryDevice pdevice = null;
		for (PrimaryDeviceWrapper d : mDiscoveredConsoleList) {
			if (d.getPrimaryDevice().host.equals(hostName)) {
				pdevice = d.getPrimaryDevice();
				break;
			}
		}
		
		if (pdevice != null) {
			mSessionManager.connect(
					pdevice, 
					mSessionManager.getClientResolution(), 
					ReconnectPolicy.getDefault()
					);
			ret = true;
		}
		return ret;
	}


	public void startChannel(int activityId) {
        // The channel targets the title ID stored in CDXBoxContext; its outcome arrives through
        // onChannelEstablished as action 9.
        mSessionManager.startChannel(new MessageTarget(CDXBoxContext.mTitleID), activityId);
	}

	public void stopChannel() {
        mSessionManager.stopChannel(new MessageTarget(CDXBoxContext.mTitleID));
	}
	
	public void sendMessage(String msg) {
		mSessionManager.sendTitleMessage(msg, new MessageTarget(CDXBoxContext.mTitleID));
	}

	class PrimaryDeviceWrapper 
	{
	    private PrimaryDevice _primaryDevice;
	
	    public PrimaryDeviceWrapper(PrimaryDevice primaryDevice)
	    {
	        _primaryDevice = primaryDevice;
	    }
	
	    public PrimaryDevice getPrimaryDevice()
	    {
	        return _primaryDevice;
	    }
	
	    public void setPrimaryDevice(PrimaryDevice primaryDevice)
	    {
	        this._primaryDevice = primaryDevice;
	    }
	
	    public String toString()
	    {
	        // Formats the device as name, host and status name, separated by spaces.
	        return String.format("%s %s %s", _primaryDevice.name, _primaryDevice.host, _primaryDevice.status.name());
	    }
	}

	class SessionListener extends SessionManagerListener {
	    @Override
	    public void onChannelEstablished(MessageTarget target, SGResult result)
	    {
			// Events for any other target or title ID are dropped without a bundle.
			if (target.isValid() && target.isTitleId() && target.titleId == CDXBoxContext.mTitleID) {
				Bundle dataToSend = new Bundle();
				dataToSend.putInt("action", 9);
				dataToSend.putBoolean("success", result.isSuccess());
				CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE,  dataToSend);
			}
	    }
	
	    @Override
	    public void onMessageReceived(Message message)
	    {
			if (message.target.isValid() && message.target.isTitleId() && message.target.titleId == CDXBoxContext.mTitleID) {
				// Only JSON messages from this title are forwarded, and only their text; other
				// message types are ignored.
				if (message.type == MessageType.Json) {
					JsonMessage jmsg = (JsonMessage) message;
					
					Bundle dataToSend = new Bundle();
					dataToSend.putInt("action", 8);
					dataToSend.putString("text", jmsg.text);
					CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE,  dataToSend);
				}
			}
	    }

        @Override
        public void onConnectionStateChanged(ConnectionState state, SGResult result)
        {
        	// State codes: Disconnected 0, Connecting 1, Connected 2, Error 3 with an 'error'
        	// string, Disconnecting 4; an unknown state keeps 0. 'success' is always true here, so
        	// errors show only through the state code.
        	int cdState = 0;
        			
			Bundle dataToSend = new Bundle();
			dataToSend.putInt("action", 6);
        	switch (state) {
        	case Connecting:
        		Log.i(TAG, "Connecting...");
        		cdState = 1;
        		break;
        	case Error:
        		Log.i(TAG, "Connection error. ErrorCode:" + result.toString());
        		cdState = 3;
				dataToSend.putString("error", result.toString());
        		break;
        	case Connected:
        		Log.i(TAG, "Connected");
        		cdState = 2;
        		break;
        	case Disconnecting:
        		Log.i(TAG, "Disconnecting");
        		cdState = 4;
        		break;
        	case Disconnected:
        		Log.i(TAG, "Disconnected");
        		cdState = 0;
        		break;
        	default:
        		Log.i(TAG, "Unknown state " + state);
        		break;
        	}
			dataToSend.putInt("state", cdState);
			dataToSend.putBoolean("success", true);
			CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE,  dataToSend);
        }
        
        @Override
        public void onTitleChanged(ActiveTitleState titleState) 
        {
			Bundle dataToSend = new Bundle();
			dataToSend.putInt("action", 7);
			// Reports the console's active title ID and product ID for every title change, not
			// only for this title.
			dataToSend.putInt("titleId", titleState.titleId);
			dataToSend.putString("productId",  titleState.productId);
			dataToSend.putBoolean("success", true);
			CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_XBOX_LIVE,  dataToSend);
        }
	}
	
}
