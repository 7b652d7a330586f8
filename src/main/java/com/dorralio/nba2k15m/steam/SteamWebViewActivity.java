/*
 * Runs a Steam OpenID 2.0 login inside a WebView and returns the outcome to whatever started it
 * for a result. onCreate sets up the WebView with JavaScript and a custom client. onStart builds
 * the login URL and loads it when the intent action is ACTION_SIGN_IN. The client watches each
 * navigation: once the page heads to a URL under REALM, the full URL goes into a 'steamBundle'
 * extra with RESULT_OK and the activity finishes, so SteamGlue.onActivityResult can pass it on.
 */
package com.dorralio.nba2k15m.steam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorralio.nba2k15m.R;

public class SteamWebViewActivity extends Activity {
    private final static String TAG = SteamWebViewActivity.class.getSimpleName();
    private final static boolean DEBUG=false;
    
	/**
	 * Both openid.return_to (REALM + "redirect") and openid.realm come from this value, so the
	 * provider's final redirect always starts with REALM and is caught by SteamWebViewClient.
	 */
	private final static String REALM = "http://www.hoops-game.example/";

    private WebView webView;
	private Activity mThisActivity;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Kept so the inner WebViewClient can set the result and finish this activity.
		mThisActivity = this;

        // make sure Up is enabled
        if (Build.VERSION.SDK_INT >= 11 && getActionBar() != null) {
	        getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        // instantiate the webview
        setContentView(R.layout.main);
        webView = (WebView) findViewById(R.id.webview);

        if (webView != null) {
            Intent intent = getIntent();
            String action = intent.getAction();
            Bundle extras = intent.getExtras();

	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.setWebViewClient(new SteamWebViewClient());
        } else {
            Log.e(TAG, "DID NOT find webView");
        }
	}

    @Override
    protected void onStart() {
        super.onStart();
        
        Intent intent = getIntent();
        String action = intent.getAction();

        // This runs on every onStart, so coming back from the background reloads the login page
        // from the start.
        if (action.equals(SteamGlue.ACTION_SIGN_IN)) {
        	boolean silent = false;
            Bundle extras = getIntent().getExtras();
            if (extras != null)
	            silent = extras.getBoolean("silent");

            // create the url for the OpenId login
            Uri.Builder urlbuilder = new Uri.Builder();
            urlbuilder.scheme("https").
            authority("steamcommunity.com").
            appendPath("openid").
            appendPath("login");
            
            // Under OpenID, checkid_immediate asks the provider to answer without showing any page
            // and fails if the user is not already logged in; checkid_setup lets the user log in
            // interactively.
            if (silent) {
                urlbuilder.appendQueryParameter("openid.mode", "checkid_immediate");
            } else {
                urlbuilder.appendQueryParameter("openid.mode", "checkid_setup");
            }
            urlbuilder.appendQueryParameter("openid.ns", "http://specs.openid.net/auth/2.0");
            // identifier_select for both claimed_id and identity lets the provider choose which
            // user identity to assert.
            urlbuilder.appendQueryParameter("openid.claimed_id", "http://specs.openid.net/auth/2.0/identifier_select");
            urlbuilder.appendQueryParameter("openid.identity", "http://specs.openid.net/auth/2.0/identifier_select");
            urlbuilder.appendQueryParameter("openid.return_to", REALM + "redirect");
            urlbuilder.appendQueryParameter("openid.realm", REALM);
            
            Uri url = urlbuilder.build();
            webView.loadUrl(url.toString());
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up (android.R.id.home) navigates to the parent activity; every other item falls through
        // to the default handling.
        boolean handled = false;
        
        switch (item.getItemId()) {
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            handled = true;
            break;
        }
            
        if (!handled)
	        handled = super.onOptionsItemSelected(item);

        return handled;
    }

	private class SteamWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	boolean ret;

            // Returning true keeps the WebView from loading the REALM URL; the URL itself, with
            // the provider's openid.* response parameters, is what goes back to the caller. Other
            // URLs use the default handling, which returns false, so the WebView loads them.
            if (url.startsWith(REALM)) {
		        Bundle returnedData = new Bundle();		        
		        // responseCode repeats the activity result code inside the bundle, because the
		        // receiver sees only the bundle.
		        returnedData.putInt("action", SteamGlue.ACTION_ON_AUTHENTICATION_COMPLETE);
		        returnedData.putInt("responseCode", Activity.RESULT_OK);
		        returnedData.putString("url",  url);

	        	Intent returnIntent = new Intent();
	        	returnIntent.putExtra("steamBundle",  returnedData);

            	if (mThisActivity != null) {
            		mThisActivity.setResult(Activity.RESULT_OK, returnIntent);
                	mThisActivity.finish();
            	}
            	ret = true;
            }
            else {
	            ret = super.shouldOverrideUrlLoading(view, url);
            }
            return ret;
        }

	}
}
