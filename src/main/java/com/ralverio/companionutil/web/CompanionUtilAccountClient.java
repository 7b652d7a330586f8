/*
 * Fetches the signed-in user's account details from the account info server with an HTTP GET that
 * carries the access token in an X-NP-ACCESS-TOKEN header. getAccount(String) creates and closes
 * its own client, then delegates to getAccount(HttpClient, String). That method builds the URL
 * from the trunk name and stores the in-flight request in mRequest, so abortExecute can cancel it
 * from another thread. AccountReponseHandler then turns the response into a CompanionUtilAccount
 * or an exception. A 2xx response whose JSON cannot be parsed yields null instead of an exception.
 */
package com.ralverio.companionutil.web;

import android.net.http.AndroidHttpClient;

import com.ralverio.companionutil.CompanionUtilHttpResponseLoginException;
import com.ralverio.companionutil.CompanionUtilLogUtil;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Client for the account info server.</p>
 */
public class CompanionUtilAccountClient {

	/**
	 * getAuthUrl replaces the single asterisk with the trunk name; for example, trunk "xy" puts
	 * "xy" where the asterisk stands.
	 */
	private static final String AUTH_URL_FORMAT
		= "https://vl.api.*.km.game-portal.example/vl/api/v1/mobile/users/me/info";
	private static final String NP_DEFAULT = "";
	
    /**
     * Volatile so that abortExecute, running on another thread, sees the request set by
     * getAccount; it is null whenever no request is running.
     */
    private volatile HttpRequestBase mRequest;
    private String mNpName = NP_DEFAULT;

    /**
     * <p>Creates CompanionUtilAccountClient.</p>
     *
     * @param npName
     *            String for trunk name
     */
	public CompanionUtilAccountClient( String npName ) {
		// A null trunk name keeps NP_DEFAULT.
		if (null != npName) {
			this.mNpName = npName;
		}
	}
	
    /**
     * <p>Acquires account information.</p>
     *
     * @param npAccessToken
     *            NP Access Token
     * @return CompanionUtilAccount that stores the retrieved account information
     * @throws ClientProtocolException
     *             ClientProtocolException
     * @throws IOException
     *             IOException
     */
	public CompanionUtilAccount getAccount( String npAccessToken )
		throws ClientProtocolException, IOException {
		
		CompanionUtilAccount account;
		AndroidHttpClient client;
        
        // The client is created for this call and closed in finally even when the request throws,
        // so its connections never outlive the method.
        client = AndroidHttpClient.newInstance("com.ralverio.companionutil.USER_AGENT");
        try {
        	account = getAccount(client, npAccessToken);
        } finally {
            client.close();
        }
        return account;
	}

    /**
     * <p>Acquires account information.</p>
     *
     * @param client
     *            HttpCliet
     * @param npAccessToken
     *            NP Access Token
     * @return CompanionUtilAccount that stores the retrieved account information
     * @throws ClientProtocolException
     *             ClientProtocolException
     * @throws IOException
     *             IOException
     */
	public CompanionUtilAccount getAccount( HttpClient client, String npAccessToken )
		throws ClientProtocolException, IOException {

		String authUrl = getAuthUrl();
		CompanionUtilAccount account = null;

        HttpGet request = new HttpGet(authUrl);
        Header[] headers = new Header[] {
        		new BasicHeader("X-NP-ACCESS-TOKEN", npAccessToken)
        	};
        request.setHeaders(headers);
        
        try {
        	// The request is published before execute and cleared in finally, so abortExecute only
        	// ever targets a request that is still running.
        	this.mRequest = request;
        	account = client.execute(request, new AccountReponseHandler());
        } finally {
        	this.mRequest = null;
        }

		return account;
	}

    /**
     * <p>Cancels the current request.</p>
     *
     */
	public void abortExecute() {
		// The volatile field is read once into a local, because getAccount may set it to null
		// between the check and the abort call.
		HttpRequestBase request = mRequest;
		if (null != request) {
			request.abort();
		}
	}

    /**
     * <p>Inner class that inherits ResponseHandler for account information server response.</p>
     */
	public class AccountReponseHandler implements ResponseHandler<CompanionUtilAccount>
	{
		private static final String TAG = "AccountReponseHandler";


		@Override
		public CompanionUtilAccount handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
	        if (response == null) {
	            throw new NullPointerException("response is null");
	        }
	        CompanionUtilAccount authToken = null;

	        int statusCode = response.getStatusLine().getStatusCode();
	        // The body is read before branching so that both the success parser and the error
	        // parser get its text.
	        String entityString = EntityUtils.toString(response.getEntity(), "UTF-8");
	        String errorMessage = response.getStatusLine().toString();
	        // Integer division drops the last two digits to group codes by class, e.g. 404 gives 4
	        // and then 400, and 201 gives 200; codes outside 100–599 fall to default.
	        int type = (statusCode / 100) * 100;
			switch (type) {
			case 200://success
			    CompanionUtilLogUtil.v(TAG, "got response successfully");
		        // Returns null when the JSON is malformed or a field is missing, and that null
		        // goes back to the caller.
		        authToken = parseTokenFromResponse(entityString);
		        break;
			    // Status code 1xx, 3xx, 4xx, or 5xx
			case 100:
			case 300:
			case 400:
			case 500:
				// parseErrorFromResponse only builds the exception; it is thrown here.
				throw parseErrorFromResponse(statusCode, errorMessage, entityString);
		    default:
		    	String message = errorMessage + ": " + entityString;
                CompanionUtilLogUtil.w(TAG, "AccountReponseHandler error:" + message);
				throw new HttpResponseException(
		                statusCode, "unexpected response: " + message);
			}
	        return authToken;
		}
		
	    private CompanionUtilAccount parseTokenFromResponse(String responseString) {
	    	CompanionUtilAccount account = null;
	        try {
		        JSONObject responseJson = new JSONObject(responseString);
		        account = new CompanionUtilAccount();
		        // accountId is not read from the response; only mAccountId, onlineId and region
		        // are, and the raw body is kept in jsonString.
		        account.accountId = "";
		        account.mAccountId = responseJson.getString("mAccountId");
		        account.onlineId = responseJson.getString("onlineId");
		        account.region = responseJson.getString("region");
		        account.jsonString = responseString;
	        } catch (JSONException e) {
	            CompanionUtilLogUtil.w(TAG, "something went wrong while parsing json:" + e);
	            account = null;
	        }
	        return account;
	    }
	    private CompanionUtilHttpResponseLoginException parseErrorFromResponse(int statusCode,
                String errorMessage, String responseString) {
	        String message = errorMessage + ": " + responseString;
	        CompanionUtilHttpResponseLoginException exception = null;
	        try {
	            JSONObject responseJson = new JSONObject(responseString);
	            // Expects a body such as {"error":{"code":"..."}}; the code string is parsed to an
	            // int and carried in the exception next to the HTTP status.
	            JSONObject error_json = responseJson.getJSONObject("error");
	            int errorCode = Integer.parseInt(error_json.getString("code"));
	            exception =
	                    new CompanionUtilHttpResponseLoginException(statusCode,
                                            errorCode,
                                    "unexpected response: " + message);

	        } catch (JSONException e) {
                CompanionUtilLogUtil.w(TAG, "JSONException:" + e);
                CompanionUtilLogUtil.w(TAG, "AccountReponseHandler error:" + message);
                // Without a usable error object, the exception carries only the status and the
                // status line joined to the body text.
                exception =
                        new CompanionUtilHttpResponseLoginException(statusCode,
                                "unexpected response: " + message);
	        }
	
	        return exception;
	    }
	}

    /**
     * <p>Returns the account information acquisition URL.</p>
     *
     * @return URL
     */
    private String getAuthUrl() {
    	// Pattern.quote makes the asterisk literal, because replaceAll treats its first argument
    	// as a regular expression.
    	String authUrl = AUTH_URL_FORMAT.replaceAll(
    			Pattern.quote("*"), mNpName);
        return authUrl;
    }
}
