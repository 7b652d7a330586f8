/*
 * Looks up a base URL for a given key from the base URL server, authenticating with a Bearer
 * token. getBaseUrl fills the caller's HttpGet with the key-specific URI and an Authorization
 * header and runs it with the caller's client. Afterwards it removes the header, so the same
 * request object can be reused. BaseUrlReponseHandler maps 2xx bodies to a CompanionUtilBaseUrl
 * and other statuses to CompanionUtilWebApiException, and on 429 it includes the rate-limit header
 * value.
 */
package com.ralverio.companionutil.web;

import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.ralverio.companionutil.CompanionUtilWebApiException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>BaseUrl取得のクライアントです。</p>
 */
public class CompanionUtilBaseUrlClient {

	private static final String TAG = "CompanionUtilBaseUrlClient";

	/**
	 * getAuthUrl replaces the asterisk with the trunk name, and getBaseUrl appends the key after
	 * the trailing slash.
	 */
	private static final String AUTH_URL_FORMAT
		= "https://asm.*.community.game-portal.example/asm/v1/apps/me/baseUrls/";
	private static final String NP_DEFAULT = "";
	
    private String mNpName = NP_DEFAULT;
	
    /**
     * <p>指定のパラメータで、BaseUrl取得クライアントを生成します。</p>
     *
     * @param npName
     *            トランク名
     */
	public CompanionUtilBaseUrlClient( String npName ) {
		if (null != npName) {
			this.mNpName = npName;
		}
	}

	/**
     * <p>BaseUrlを取得します。</p>
     *
     * @param client クライアント
     * @param request リクエスト
     * @param accessToken アクセストークン
     * @param key キー
     * @return BaseUrl
     * @throws CompanionUtilWebApiException
     *             API例外
     * @throws ClientProtocolException
     *             クライアント例外
     * @throws IOException
     *             IO例外
     */
	public CompanionUtilBaseUrl getBaseUrl( HttpClient client, HttpGet request,
			String accessToken, String key )
		throws CompanionUtilWebApiException, ClientProtocolException, IOException {

		// For example, key "k1" gives a URL ending in "/baseUrls/k1"; the key is appended as is,
		// so characters that are illegal in a URI make the next step fail with URISyntaxException.
		String authUrl = getAuthUrl() + key;
		
		CompanionUtilBaseUrl baseUrl = null;
		
		URI requestUri = null;
		try {
			requestUri = new URI(authUrl);
			request.setURI(requestUri);
		} catch (URISyntaxException e) {
            CompanionUtilLogUtil.e(TAG, "URISyntaxException error:" + e);
            // A URL that cannot be parsed is logged and returned as null, not thrown.
            return null;
		}

		Header h = new BasicHeader("Authorization", "Bearer " + accessToken);
		try {
			request.addHeader(h);
			baseUrl = client.execute(request, new BaseUrlReponseHandler());
		} finally {
			// Removing this exact header instance in finally keeps repeated calls from stacking
			// Authorization headers on the shared request, even when execute fails.
			request.removeHeader(h);
		}
        
		return baseUrl;
	}
	
    /**
     * <p>BaseUrlレスポンスを処理するResponseHandlerです。</p>
     */
	public class BaseUrlReponseHandler implements ResponseHandler<CompanionUtilBaseUrl>
	{

		@Override
		public CompanionUtilBaseUrl handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
	        if (response == null) {
	            throw new NullPointerException("response is null");
	        }
	        CompanionUtilBaseUrl baseUrl = null;

	        int statusCode = response.getStatusLine().getStatusCode();
	        String errorMessage = response.getStatusLine().toString();
	        // Codes are grouped by class in the same way, e.g. 429 gives 400 and 503 gives 500.
	        int type = (statusCode / 100) * 100;
			switch (type) {
			case 200://success
			    CompanionUtilLogUtil.v(TAG, "got response successfully");
			    try {
					// On success the body is read here; the error path reads it inside
					// parseErrorFromResponse instead.
					String entityString = EntityUtils.toString(response.getEntity(), "UTF-8");
					baseUrl = parseTokenFromResponse(entityString);
				} catch (JSONException e) {
					// A success body that is not JSON, or that lacks "url", becomes an API
					// exception with the status line and code.
					throw new CompanionUtilWebApiException(errorMessage,statusCode);
				}
		        break;
			case 100:
			case 300:
			case 400:
			case 500:
				throw parseErrorFromResponse(response);
		    default:
				throw new CompanionUtilWebApiException(errorMessage,statusCode);
			}
	        return baseUrl;
		}
		
	    private CompanionUtilBaseUrl parseTokenFromResponse(String responseString)
	    		throws JSONException {

	        JSONObject responseJson = new JSONObject(responseString);
	        CompanionUtilBaseUrl baseUrl = new CompanionUtilBaseUrl();
	        // getString throws JSONException when "url" is absent, and handleResponse converts
	        // that exception.
	        baseUrl.url = responseJson.getString("url");

	        return baseUrl;
	    }
	    
	    /**
	     * HTTPレスポンス例外発生時の処理
	     * @param response エラーレスポンス
	     * @return 例外
	     */
	    private CompanionUtilWebApiException parseErrorFromResponse(HttpResponse response) {

	        int statusCode = response.getStatusLine().getStatusCode();
	        String errorMessage = response.getStatusLine().toString();
	        // Non-null only for a 429 response that carries X-RateLimit-Next-Available; the value
	        // is passed into both forms of the exception.
	        String nextAvailable = this.getHeader(response);

	        try {
	            String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
	            JSONObject responseJson = new JSONObject(responseString);
	            JSONObject error_json = responseJson.getJSONObject("error");
	            // Expects a body such as {"error":{"code":"...","message":"..."}}.
	            int errorCode = Integer.parseInt(error_json.getString("code"));
	            String summaryMessage = error_json.getString("message");
		        CompanionUtilWebApiException exception =
		            new CompanionUtilWebApiException(errorMessage, statusCode, errorCode,
		                    summaryMessage, nextAvailable);	
		        return exception;
	        } catch (JSONException e) {
                CompanionUtilLogUtil.w(TAG, "JSONException:" + e);
	        } catch (IOException e) {
                CompanionUtilLogUtil.w(TAG, "IOException:" + e);
	        } 
	        // Reached when the body cannot be read or parsed, so this exception has no server
	        // error code or message.
	        CompanionUtilWebApiException exception =
	                new CompanionUtilWebApiException(errorMessage, statusCode, nextAvailable);
	        return exception;
	    }
	
	    private String getHeader(HttpResponse response) {

	    	String next = null;

	        int statusCode = response.getStatusLine().getStatusCode();
	        switch (statusCode) {
	        // Only status 429 checks the header; every other status returns null.
	        case 429:
	            Header header = response.getFirstHeader("X-RateLimit-Next-Available");
	            if (header != null) {
	            	next = header.getValue();
	            }
	            break;
	        default:
	        }

	        return next;
	    }
	}
	
	
    /**
     * <p>BaseUrl取得URLを返します。</p>
     *
     * @return URL
     */
    private String getAuthUrl() {
    	String authUrl = AUTH_URL_FORMAT.replaceAll(
    			Pattern.quote("*"), mNpName);
        return authUrl;
    }
}
