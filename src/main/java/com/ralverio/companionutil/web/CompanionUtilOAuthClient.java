package com.ralverio.companionutil.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;

import com.ralverio.companionutil.CompanionUtilHttpResponseSigninException;
import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.ralverio.companionutil.CompanionUtilStoreInitialInfo;
import com.ralverio.companionutil.np.CompanionUtilDuidGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Communication client for the OAuthToken server.</p>
 */
public class CompanionUtilOAuthClient {

	private static final String REDIRECT_SCHEME = "scecompcall://redirect";
	private static final String NP_DEFAULT = "";
	
	/**
	 * Volatile so that abortExecute on another thread sees the request stored by the token
	 * methods. There is one slot per instance, so only the latest request can be aborted.
	 */
	private volatile HttpRequestBase mRequest;
	private Context mContext;
	private String mRedirectUrl = NP_DEFAULT;
	private String mNpName = NP_DEFAULT;
	private boolean mIsSystemCompanion = false;

    /**
     * <p>Creates CompanionUtilOAuthClient.</p>
     *
     * @param context
     *            Context
     * @param npName
     *            String for trunk name
     * @param isSystemCompanion
     *            Boolean for determining if this is a system companion
     */
    public CompanionUtilOAuthClient(Context context, String npName, boolean isSystemCompanion) {
    	this.mContext = context;
		if (null != npName) {
			this.mNpName = npName;
		}
		// The same value is sent as redirectURL at sign-in and as redirect_uri in the code
		// exchange, so both requests always match.
		this.mRedirectUrl = context.getPackageName() + "." + REDIRECT_SCHEME;
		this.mIsSystemCompanion = isSystemCompanion;
	}
	
    /**
     * <p>Confirms whether the authorization URL can be launched</p>
     * true:success, false:fail
     * @return bool
     */
    public boolean isEnableSigninProcess() {
        // Checks only the base sign-in URL, without query parameters. If this returns false,
        // startActivity in doSigninProcess would throw ActivityNotFoundException.
        Uri.Builder builder = Uri.parse(this.getSigninAuthUrl()).buildUpon();
    	
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(builder.build());
        
		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		
		return (list.size() > 0);
    }
    
    /**
     * <p>Displays the app log-in screen.</p>
     *
     * @param clientId
     *            OAuth2 Client id
     * @param clientSecret
     *            OAuth2 Client Secret
     */
    public void doSigninProcess(String clientId, String clientSecret) {
    	Uri.Builder builder = Uri.parse(this.getSigninAuthUrl()).buildUpon();
        // The current time in milliseconds makes each sign-in URL differ from the previous one.
        builder.appendQueryParameter("cltm", String.valueOf(System.currentTimeMillis()));
        builder.appendQueryParameter("redirectURL", mRedirectUrl );
        builder.appendQueryParameter("client_id", clientId);
        // Scopes are joined with spaces here. With stored scopes "a,b" the result is "sceapp a b",
        // while the token requests use commas.
        String addScope = "";
        if (mIsSystemCompanion) {
            addScope = addScope("sceapp", " ");
        } else {
            addScope = addScope("clientapp", " ");
        }
        builder.appendQueryParameter("scope", addScope);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(builder.build());
        mContext.startActivity(intent);
    }
    
    /**
     * <p>Displays the app log-in screen.</p>
     * <p>signouturl</p>
     *
     * @param clientId
     *            OAuth2 Client id
     * @param clientSecret
     *            OAuth2 Client Secret
     */
    public void doSigninAsAnotherUserinProcess(String clientId, String clientSecret) {
    	// Same parameters as doSigninProcess, but the browser opens the sign-out URL instead of
    	// the sign-in URL.
    	Uri.Builder builder = Uri.parse(this.getSignoutAuthUrl()).buildUpon();
        builder.appendQueryParameter("cltm", String.valueOf(System.currentTimeMillis()));
        builder.appendQueryParameter("redirectURL", mRedirectUrl );
        builder.appendQueryParameter("client_id", clientId);
        String addScope = "";
        if (mIsSystemCompanion) {
            addScope = addScope("sceapp", " ");
        } else {
            addScope = addScope("clientapp", " ");
        }
        builder.appendQueryParameter("scope", addScope);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(builder.build());
        mContext.startActivity(intent);
    }

    /**
     * <p>Acquires the authorized token.</p>
     *
     * @param authorizationCode
     *            Authorization code for authorization
     * @param clientId
     *            OAuth2 ClientId
     * @param clientSecret
     *            OAuth2 clientSecret
     * @return CompanionUtilOAuthToken that stores the authorized token that was retrieved
     * @throws ClientProtocolException
     *             Client protocol exception
     * @throws IOException
     *             I/O Exception
     */
	public CompanionUtilOAuthToken getTokenFromAuthorizationCode(
			String authorizationCode,
			String clientId,
            String clientSecret)
		throws ClientProtocolException, IOException {
	    // The device id is generated on every call. If it comes back null or empty, the overload
	    // returns null without any network call.
	    String duidstr = CompanionUtilDuidGenerator.generateDuidStr(mContext);
	    return getTokenFromAuthorizationCode(authorizationCode, clientId, clientSecret, duidstr);
	}

    /**
     * <p>Acquires the authorized token using duid.</p>
     *
     * @param authorizationCode
     *            Authorization code for authorization
     * @param clientId
     *            OAuth2 ClientId
     * @param clientSecret
     *            OAuth2 clientSecret
     * @param duid
     *            OAuth duid
     * @return CompanionUtilOAuthToken
     * @throws ClientProtocolException
     *             Client protocol exception
     * @throws IOException
     *             I/O Exception
     */
    public CompanionUtilOAuthToken getTokenFromAuthorizationCode(
            String authorizationCode,
            String clientId,
            String clientSecret,
            String duid) throws ClientProtocolException, IOException {

        CompanionUtilOAuthToken authToken;
        AndroidHttpClient client;

        // Each call owns a new client and closes it in the finally block, even on failure.
        client = AndroidHttpClient.newInstance("com.ralverio.companionutil.USER_AGENT");
        try {
            authToken = getTokenFromAuthorizationCode(client, authorizationCode, clientId,
                    clientSecret, duid);
        } finally {
            client.close();
        }
        return authToken;
    }

    /**
     * <p>Acquires the authorized token using duid.</p>
     *
     * @param client
     *            HttpClient
     * @param authorizationCode
     *            Authorization code for authorization
     * @param clientId
     *            OAuth2 ClientId
     * @param clientSecret
     *            OAuth2 clientSecret
     * @param duid
     *            OAuth duid
     * @return CompanionUtilOAuthToken
     * @throws ClientProtocolException
     *             Client protocol exception
     * @throws IOException
     *             I/O Exception
     */
    public CompanionUtilOAuthToken getTokenFromAuthorizationCode(HttpClient client,
            String authorizationCode,
            String clientId,
            String clientSecret,
            String duid) throws ClientProtocolException, IOException {

        CompanionUtilOAuthToken authToken = null;

        // With no duid no request is sent, and the caller gets null, the same result as an
        // unparsable success body.
        if (duid == null || duid.isEmpty()) {
            return null;
        }

        HttpPost request = new HttpPost(this.getAuthEndpointUrl());

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
        params.add(new BasicNameValuePair("client_id", clientId));
        params.add(new BasicNameValuePair("client_secret", clientSecret));
        params.add(new BasicNameValuePair("code", authorizationCode));
        params.add(new BasicNameValuePair("redirect_uri", mRedirectUrl));
        params.add(new BasicNameValuePair("state", "x"));
        String authScope = "";
        if (mIsSystemCompanion) {
            // The comma-delimited scope goes in the token request, e.g. "psn:sceapp,a,b" for
            // stored scopes "a,b".
            authScope = addScope("psn:sceapp");
        } else {
            authScope = addScope("psn:clientapp");
        }
        params.add(new BasicNameValuePair("scope", authScope));
        params.add(new BasicNameValuePair("duid", duid));

        // The parameters are sent form-encoded as UTF-8 in the POST body.
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
        request.setEntity(entity);

        try {
            // The request is stored only while execute runs, so abortExecute can cancel it.
            // Clearing it afterwards makes a later abort do nothing.
            this.mRequest = request;
            authToken = client.execute(request, new TokenReponseHandler());
        } finally {
            this.mRequest = null;
        }

        return authToken;
    }

    /**
     * <p>Refreshes the token.</p>
     *
     * @param refreshToken
     *            Refresh Token
     * @param clientId
     *            OAuth2 ClientId
     * @param clientSecret
     *            OAuth2 clientSecret
     * @return CompanionUtilOAuthToken that stores the authorized token that was retrieved
     * @throws ClientProtocolException
     *             Client protocol exception
     * @throws IOException
     *             I/O Exception
     */
	public CompanionUtilOAuthToken getTokenFromRefreshToken(
			String refreshToken,
			String clientId,
            String clientSecret)
		throws ClientProtocolException, IOException {
        // The device id is generated on every call. If it comes back null or empty, the overload
        // returns null without any network call.
        String duidstr = CompanionUtilDuidGenerator.generateDuidStr(mContext);
        return getTokenFromRefreshToken(refreshToken, clientId, clientSecret, duidstr);
	}

    /**
     * <p>Refreshes the token using duid.</p>
     *
     * @param refreshToken
     *            Refresh Token
     * @param clientId
     *            OAuth2 ClientId
     * @param clientSecret
     *            OAuth2 clientSecret
     * @param duid
     *            OAuth duid
     * @return CompanionUtilOAuthToken that stores the authorized token that was retrieved
     * @throws ClientProtocolException
     *             Client protocol exception
     * @throws IOException
     *             I/O Exception
     */
    public CompanionUtilOAuthToken getTokenFromRefreshToken(
            String refreshToken,
            String clientId,
            String clientSecret,
            String duid)
        throws ClientProtocolException, IOException {

        CompanionUtilOAuthToken authToken;
        AndroidHttpClient client;

        // Each call owns a new client and closes it in the finally block, even on failure.
        client = AndroidHttpClient.newInstance("com.ralverio.companionutil.USER_AGENT");
        try {
            authToken = getTokenFromRefreshToken(client, refreshToken,
                    clientId, clientSecret, duid);
        } finally {
            client.close();
        }
        return authToken;
    }

    /**
     * <p>Refreshes the token using duid.</p>
     *
     * @param client
     *            HttpClient
     * @param refreshToken
     *            Refresh Token
     * @param clientId
     *            OAuth2 ClientId
     * @param clientSecret
     *            OAuth2 clientSecret
     * @param duid
     *            OAuth duid
     * @return CompanionUtilOAuthToken that stores the authorized token that was retrieved
     * @throws ClientProtocolException
     *             Client protocol exception
     * @throws IOException
     *             I/O Exception
     */
    public CompanionUtilOAuthToken getTokenFromRefreshToken(
            HttpClient client,
            String refreshToken,
            String clientId,
            String clientSecret,
            String duid)
        throws ClientProtocolException, IOException {

        CompanionUtilOAuthToken authToken = null;

        // With no duid no request is sent, and the caller gets null.
        if (duid == null || duid.isEmpty()) {
            return null;
        }

        HttpPost request = new HttpPost(this.getAuthEndpointUrl());

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // Unlike the code exchange, this request carries no redirect_uri or state.
        params.add(new BasicNameValuePair("grant_type", "refresh_token"));
        params.add(new BasicNameValuePair("client_id", clientId));
        params.add(new BasicNameValuePair("client_secret", clientSecret));
        params.add(new BasicNameValuePair("refresh_token", refreshToken));
        String authScope = "";
        if (mIsSystemCompanion) {
            authScope = addScope("psn:sceapp");
        } else {
            authScope = addScope("psn:clientapp");
        }
        params.add(new BasicNameValuePair("scope", authScope));
        params.add(new BasicNameValuePair("duid", duid));

        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
        request.setEntity(entity);

        try {
            // The request is stored only while execute runs, so abortExecute can cancel it.
            this.mRequest = request;
            authToken = client.execute(request, new TokenReponseHandler());
        } finally {
            this.mRequest = null;
        }

        return authToken;
    }

    /**
     * <p>Cancels the current request.</p>
     *
     */
	public void abortExecute() {
		// Read the volatile field once so the null check and abort() act on the same request.
		HttpRequestBase request = mRequest;
		if (null != request) {
			request.abort();
		}
	}
	
    /**
     * <p>Inner class of ResponseHandler of the OAuthToken server response.</p>
     */
	public class TokenReponseHandler implements ResponseHandler<CompanionUtilOAuthToken>
	{
		private static final String TAG = "TokenResponseHandler";
	    @Override
		public CompanionUtilOAuthToken handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
	        if (response == null) {
	            throw new NullPointerException("response is null");
	        }
	        CompanionUtilOAuthToken authToken = null;

	        int statusCode = response.getStatusLine().getStatusCode();
	        // The body is read before the switch because both branches need it and the entity can
	        // be read only once.
	        String entityString = EntityUtils.toString(response.getEntity(), "UTF-8");
	        String errorMessage = response.getStatusLine().toString();
	        // Integer division reduces the code to its class, e.g. 401 becomes 400.
	        int type = (statusCode / 100) * 100;
			switch (type) {
			case 200://success
			    CompanionUtilLogUtil.v(TAG, "got response successfully");
		        // Returns null, not an exception, when a 2xx body is not valid JSON or lacks a
		        // required key.
		        authToken = parseTokenFromResponse(entityString);
		        break;
			    // Status code 1xx, 3xx, 4xx, or 5xx
			case 100:
			case 300:
			case 400:
			case 500:
				throw parseErrorFromResponse(statusCode, errorMessage, entityString);
		    default:
		    	// Reached only for codes outside 100..599.
		    	String message = errorMessage + ": " + entityString;
                CompanionUtilLogUtil.w(TAG, "TokenReponseHandler error:" + message);
				throw new HttpResponseException(
		                statusCode, "unexpected response: " + message);
			}
	        return authToken;
		}

        private CompanionUtilOAuthToken parseTokenFromResponse(String responseString) {
            CompanionUtilOAuthToken op = null;
            try {
                JSONObject responseJson = new JSONObject(responseString);
                op = new CompanionUtilOAuthToken();
                op.accessToken = responseJson.getString("access_token");
                // Refresh token can be empty.
                try {
                    // A missing refresh_token leaves refreshToken null without failing the parse.
                    // Any other missing key nulls the whole token.
                    op.refreshToken = responseJson.getString("refresh_token");
                } catch (JSONException je) {
                    CompanionUtilLogUtil.i(TAG, "refreshToken JSONException, maybe no refresh_token TAG" + je);
                }

                op.tokenType = responseJson.getString("token_type");
                op.expiresIn = responseJson.getString("expires_in");
                op.scope = responseJson.getString("scope");
            } catch (JSONException e) {
                CompanionUtilLogUtil.w(TAG, "something went wrong while parsing json:" + e);
                op = null;
            }
            return op;
        }
        
        private CompanionUtilHttpResponseSigninException parseErrorFromResponse(int statusCode,
                String errorMessage, String responseString) {
            String message = errorMessage + ": " + responseString;
            CompanionUtilHttpResponseSigninException exception;
            try {
                JSONObject responseJson = new JSONObject(responseString);
                // The error code is read from the top-level "error_code" key. If it is missing or
                // the body is not JSON, the exception carries only the status.
                String errorCode_s = responseJson.getString("error_code");
                int errorCode = Integer.parseInt(errorCode_s);

                exception =
                        new CompanionUtilHttpResponseSigninException(statusCode,
                                                errorCode,
                                        "unexpected response: " + message);
            } catch (JSONException e) {
                CompanionUtilLogUtil.w(TAG, "JSONException:" + e);
                CompanionUtilLogUtil.w(TAG, "TokenReponseHandler error:" + message);
                exception =
                        new CompanionUtilHttpResponseSigninException(statusCode,
                                "unexpected response: " + message);
            }

            return exception;
        }
	}
	
    /**
     * <p>Returns the display log-in URL.</p>
     *
     * @return URL
     */
    private String getSigninAuthUrl() {
    	String authUrl;
    	if(mNpName.equals("np")) {
    	    authUrl = "https://reg.api.km.game-portal.example/regcam/mobile/sign-in.html";
	    } else {
	    	authUrl = "https://regcam.api.*.km.game-portal.example/regcam/mobile/sign-in.html".replaceAll(
	    			Pattern.quote("*"), mNpName);
	    }
        return authUrl;
    }

    /**
     * <p>Returns URL to Sign-out.</p>
     * <p>signout</p>
     * @return URL
     */
    private String getSignoutAuthUrl() {
    	String authUrl;
    	// Trunk "np" uses a fixed host. Other names are inserted at "*" in the regcam host.
    	if(mNpName.equals("np")) {
    		authUrl = "https://reg.api.km.game-portal.example/vl/api/v1/token/signout";
	    } else {
	    	authUrl = "https://regcam.api.*.km.game-portal.example/vl/api/v1/token/signout".replaceAll(
	    			Pattern.quote("*"), mNpName);
	    }
        return authUrl;
    }

    /**
     * <p>Returns the authorized token acquisition URL.</p>
     *
     * @return URL
     */
	private String getAuthEndpointUrl() {
		String authUrl;
		if(mNpName.equals("np")) {
			authUrl = "https://auth.api.game-auth.example/2.0/oauth/token";
	    } else {
	    	authUrl = "https://auth.api.*.game-auth.example/2.0/oauth/token".replaceAll(
	    			Pattern.quote("*"), mNpName);
	    }
		return authUrl;
	}
    /**
     * Comma-delimited form used in the token requests.
     */
    private String addScope(String permitScope){
    	return addScope(permitScope, ",");
    }

    /**
     * Prefixes permitScope to the stored scope list, re-delimited. For stored "a,b":
     * ("psn:clientapp", ",") gives "psn:clientapp,a,b" and ("clientapp", " ") gives "clientapp a
     * b".
     */
    private String addScope(String permitScope, String delim){
    	CompanionUtilStoreInitialInfo store =  CompanionUtilStoreInitialInfo.getInstance();
    	String scopes = store.getScope();
    	// With no stored scopes, only the permit scope is sent, with no trailing delimiter.
    	if ((scopes == null) || scopes.isEmpty()) {
    	    return permitScope;
    	}
    	scopes = scopes.replaceAll(",", delim);
    	scopes = permitScope + delim + scopes;
    	return scopes;
    }
}
