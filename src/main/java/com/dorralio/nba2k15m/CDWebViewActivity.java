/*
 * Shows a web page whose URL comes from the launching intent's param_url extra, with JavaScript
 * enabled and link navigation kept inside the same WebView.
 */
package com.dorralio.nba2k15m;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CDWebViewActivity extends Activity {

	private WebView webView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        webView = (WebView) findViewById(R.id.webview);
        if (webView != null) {
        	String url = getIntent().getExtras().getString("param_url");
        	webView.getSettings().setJavaScriptEnabled(true);
        	webView.setWebViewClient(new CDWebViewClient());
        	webView.loadUrl(url);
        	
        } else {
        	Log.e("DorraLio", "DID NOT find webView");
        }
    }
	
	private class CDWebViewClient extends WebViewClient {
        /**
         * Loading the URL here and returning true keeps tapped links in this WebView instead of
         * handing them to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
	
}
