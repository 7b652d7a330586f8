/*
 * Wraps Apache HttpClient for one request at a time. initializeClient builds a GET or POST,
 * setRequestBody and addRequestHeader fill it in, execute sends it, and the getters read the
 * status, headers and body from the stored response. The params and the pooled client are static,
 * so every instance shares one thread-safe connection manager, built on the first initializeClient
 * call. Most methods report failure by returning the exception text and success by returning null,
 * instead of throwing.
 */
package com.microsoft.xbox.smartglass.internal;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpClient
{
    private static final int    HttpSocketBufferSize  = 0x1000; // 4KB
    private static final int    MaxConnectionCount    = 0x20;   // 32
    private static final int    ConnectionPerRoute    = 0x10;   // 16

    /**
     * initializeParams builds these two together and all instances then share them. The first
     * caller's timeout stays in force, because later calls skip initialization while both are set.
     */
    private static HttpParams   _params               = null;
    private static DefaultHttpClient _client          = null;

    /**
     * Each instance has its own request and response. execute overwrites _response, so every
     * getter reads the most recent execute.
     */
    private HttpUriRequest       _request   = null;
    private HttpResponse         _response  = null;

    public String initializeClient(String urlAddress, String method, int timeoutInMilliseconds)
    {
        String errorMsg = null;

        try {
            // Create GET or POST request
            if (method.equalsIgnoreCase("GET")) {
                _request = new HttpGet(urlAddress);
            } else if (method.equalsIgnoreCase("POST")) {
                _request = new HttpPost(urlAddress);
            } else {
                errorMsg = "HTTP request method not supported.";
            }
            // Create parameters and Client immediately, as needed
            if ((_params == null) || (_client == null)) {
                // Runs even when the method string was rejected, so the shared client still gets
                // built.
                initializeParams(timeoutInMilliseconds);
            }
            // Return null if ok or error string (Java null)

        } catch(Exception ex) {
            // For example, an unparsable URL makes the HttpGet or HttpPost constructor throw, and
            // its text is returned.
            errorMsg = ex.toString();
        }

        return errorMsg;
    }

    private static void initializeParams(int timeoutInMilliseconds)
    {
        _params = new BasicHttpParams();
        HttpProtocolParams.setVersion(_params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(_params, "UTF-8");
        // Sends a POST body at once instead of waiting for a 100-continue reply.
        HttpProtocolParams.setUseExpectContinue(_params, false);
        HttpClientParams.setRedirecting(_params, true);

        // The same millisecond value limits both connecting and waiting for data on the socket.
        HttpConnectionParams.setConnectionTimeout(_params, timeoutInMilliseconds);
        HttpConnectionParams.setSoTimeout(_params, timeoutInMilliseconds);
        HttpConnectionParams.setSocketBufferSize(_params, HttpSocketBufferSize);
        // Caps the pool at 16 connections per host route and 32 overall.
        ConnManagerParams.setMaxConnectionsPerRoute(_params, new ConnPerRouteBean(ConnectionPerRoute));
        ConnManagerParams.setMaxTotalConnections(_params, MaxConnectionCount);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        _client = new DefaultHttpClient(new ThreadSafeClientConnManager(_params, schemeRegistry), _params);
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        if (_client.getConnectionManager() != null) {
            // https on 443 goes into the connection manager's own registry after the client
            // exists, next to the plain http scheme registered above.
            _client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", socketFactory, 443));
        }
    }

    public String setRequestBody(String body)
    {
        String errorMsg = null;

        if (_request instanceof HttpPost) {
            HttpPost postRequest = (HttpPost)_request;
            try {
                // The body is encoded with the UTF-8 charset set in _params.
                StringEntity bodyEntity = new StringEntity(body, HttpProtocolParams.getContentCharset(_params));
                postRequest.setEntity(bodyEntity);
            } catch (Exception ex) {
                errorMsg = ex.toString();
            }
        } else {
            errorMsg = "Set body is only supported for HTTP POST requests";
        }

        return errorMsg;
    }

    public String addRequestHeader(String headerName, String headerValue)
    {
        String errorMsg = null;
        try
        {
            // Set the header
            _request.setHeader(new BasicHeader(headerName, headerValue));
        }
        catch(Exception ex)
        {
            errorMsg = ex.toString();
        }

        return errorMsg;
    }

    public String execute()
    {
        String errorMsg = null;
        try
        {
            _response = _client.execute(_request);
        }
        catch(Exception ex) {
            errorMsg = ex.toString();
        }
        return errorMsg;
    }

    public String cancelRequest()
    {
        String errorMsg = null;
        try {
            // Aborting lets a call from another thread interrupt an execute that is blocked on
            // this request.
            _request.abort();
        } catch (Exception ex) {
            errorMsg = ex.toString();
        }
        return errorMsg;
    }

    public int getResponseHeaderCount()
    {
        int headerCount = 0;
        try {

            if (_response != null) {
                Header[] headers = _response.getAllHeaders();
                // Callers use this count to size the array passed to getResponseHeaderArray.
                if (headers != null) headerCount = headers.length;
            }
        } catch (Exception ex) {}

        return headerCount;
    }

    public String getResponseHeaderArray(String[] headerFields)
    {
        String errorMsg = null;

        try {
            if (_response != null)
            {
                Header[] headers = _response.getAllHeaders();
                if ((headers != null) && (headers.length != 0))
                {
                    int i = 0;
                    for(Header header : headers)
                    {
                        String headerFieldValue = header.getName() + ":" + header.getValue();
                        // Each entry is "Name:Value" with no space, e.g. "Content-Type:text/html".
                        // An array shorter than the header count throws
                        // ArrayIndexOutOfBoundsException, which is caught and returned, and the
                        // entries already written stay.
                        headerFields[i] = headerFieldValue;
                        i++;
                    }
                }
            }
        } catch(Exception ex) {
            errorMsg = ex.toString();
        }
        return errorMsg;
    }

    public int getStatusCode()
    {
        // Returns 0 when nothing has been executed or the response has no status line.
        int statusCode = 0;
        if ((_response != null) && (_response.getStatusLine() != null)) {
            statusCode = _response.getStatusLine().getStatusCode();
        }
        return statusCode;
    }

    public String getResponseBody(String[] responseBody)
    {
        String errorMsg = null;

        if (_response != null)
        {
            HttpEntity responseEntity = _response.getEntity();
            if (responseEntity != null)
            {
                try {
                    // The text goes into responseBody[0]. UTF-8 is used only when the entity
                    // declares no charset. With no entity, the slot is left untouched and null is
                    // returned.
                    responseBody[0] = EntityUtils.toString(responseEntity, HttpProtocolParams.getContentCharset(_params));
                }catch(Exception ex) {
                    errorMsg = ex.toString();
                }
            }
        }
        return errorMsg;
    }
}
