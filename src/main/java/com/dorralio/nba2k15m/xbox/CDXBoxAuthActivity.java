/*
 * Signs a user in or out through the SmartGlass MsaAuthenticatorView and reports the outcome to
 * the starting activity. onCreate inflates the view hidden and registers the production client ID
 * and a listener. onStart dispatches on the intent action: SIGN_IN shows the view, applies the
 * sandbox from CDXBoxContext and calls login, while SIGN_OUT calls logout. When the listener hears
 * onAuthenticationComplete, it stores the state in CDXBoxContext, sets an 'xboxBundle' result and
 * finishes, and CDXBoxCompGlue.onActivityResult then forwards that bundle.
 */
package com.dorralio.nba2k15m.xbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dorralio.nba2k15m.R;
import com.microsoft.xbox.smartglass.AuthInfo;
import com.microsoft.xbox.smartglass.Environment;
import com.microsoft.xbox.smartglass.controls.MsaAuthenticatorListener;
import com.microsoft.xbox.smartglass.controls.MsaAuthenticatorView;

import java.util.HashMap;

public class CDXBoxAuthActivity extends Activity {
	private final static String ClientId = "YOUR_MSA_CLIENT_ID";
	private final static String TAG = CDXBoxAuthActivity.class.getSimpleName();
	private static final boolean DEBUG = false;
	private MsaAuthenticatorView _oAuthWebView;
	private AuthenticatorListener _listener;
	private Activity mThisActivity;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThisActivity = this;
		
		setContentView(R.layout.activity_msauth);

		_oAuthWebView = (MsaAuthenticatorView) findViewById(R.id.xboxWebOAuth);
		// The view stays hidden until a SIGN_IN action, so a SIGN_OUT never shows it.
		_oAuthWebView.setVisibility(MsaAuthenticatorView.GONE);

		HashMap<Environment, String> clientIds = new HashMap<Environment, String>();
		// Only the Production environment is given a client ID.
		clientIds.put(Environment.Production, ClientId);

		_listener = new AuthenticatorListener();
		
		try {
			_oAuthWebView.initialize(
					clientIds, 
					AuthInfo.DefaultPolicy
					);

			_oAuthWebView.addListener(_listener);
		}
		catch (Exception ex) {
		}
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
    	String action = getIntent().getAction();
    	
    	if (action.equals("com.dorralio.nba2k15m.xbox.SIGN_IN")) {
    		// onStart already runs on the UI thread, where runOnUiThread executes the block at
    		// once.
    		runOnUiThread(new Runnable() {
    			public void run() {
    				_oAuthWebView.setVisibility(MsaAuthenticatorView.VISIBLE);
    				_oAuthWebView.setSandboxId(CDXBoxContext.mSandboxId);
    		    	try {
    		    		_oAuthWebView.login();
    		    	}
    		    	catch (Exception ex) {
    		    	}
    			}
    		});
    	} else if (action.equals("com.dorralio.nba2k15m.xbox.SIGN_OUT")) {
	    	try {
	    		_oAuthWebView.logout();
	    	}
	    	catch (Exception ex) {}
    	}
    }
    
    @Override
    public void onDestroy() {
    	// With the reference cleared, a listener callback that arrives late skips setResult and
    	// finish; the listener itself is removed next.
    	mThisActivity = null;
    	try {
    		_oAuthWebView.removeListener(_listener);
    	}
    	catch (Exception ex) {}
    	
    	super.onDestroy();
    }
	
    class AuthenticatorListener extends MsaAuthenticatorListener {

		@Override
		public void onAuthenticationComplete(boolean isAuthenticated, boolean failed) {
			CDXBoxContext.mIsAuthenticated = isAuthenticated;
			
			// RESULT_OK needs both an authenticated user and no failure. For example,
			// isAuthenticated=true with failed=true gives RESULT_FIRST_USER, while
			// CDXBoxContext.mIsAuthenticated is still set to true.
			int result = (isAuthenticated && !failed) ? Activity.RESULT_OK : Activity.RESULT_FIRST_USER;
			Log.d(TAG, "result = " + result);
	        Bundle returnedData = new Bundle();		        
	        // Action 1 is the same value as SteamGlue.ACTION_ON_AUTHENTICATION_COMPLETE.
	        returnedData.putInt("action", 1);
	        returnedData.putInt("responseCode", result);
	        returnedData.putBoolean("isAuthenticated", isAuthenticated);
	        returnedData.putBoolean("failed", failed);

        	Intent returnIntent = new Intent();
        	returnIntent.putExtra("xboxBundle",  returnedData);
        	if (mThisActivity != null) {
	        	// return result
	        	mThisActivity.setResult(result, returnIntent);
        		
	        	// "pop" ourselves off the stack
	            mThisActivity.finish();
        	}
		}
		
    }
}
