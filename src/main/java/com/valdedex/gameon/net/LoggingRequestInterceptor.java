/*
 * Interceptor that runs the request first, then writes the request's URI, method, headers and body
 * and the response's headers, status and body to the debug log, and returns the response
 * unchanged. GOSpringAndroidSpiceRequest installs it together with a buffering request factory.
 */
package com.valdedex.gameon.net;

import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.StringUtil;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class LoggingRequestInterceptor implements ClientHttpRequestInterceptor {

    private static final String TAG = LoggingRequestInterceptor.class.getSimpleName();

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws
            IOException {
        ClientHttpResponse response = execution.execute(request, body);

        // Hide the access token from the logged request headers
        HttpHeaders loggedHeaders = new HttpHeaders();
        loggedHeaders.putAll(request.getHeaders());
        if (loggedHeaders.containsKey("x-access-token")) {
            loggedHeaders.set("x-access-token", "<hidden>");
        }

        Log.d(TAG, "----------vvvvvvvvvvvvvvvv----------");
        Log.d(TAG, "request uri: %s", request.getURI());
        Log.d(TAG, "request method: %s", request.getMethod());
        Log.d(TAG, "request headers: %s", loggedHeaders);
        Log.d(TAG, "request body: %s\n", new String(body, "UTF-8"));

        Log.d(TAG, "response headers: %s", response.getHeaders());
        Log.d(TAG, "response raw status code: %s", response.getRawStatusCode());
        Log.d(TAG, "response status code: %s", response.getStatusCode());
        Log.d(TAG, "response status text: %s", response.getStatusText());
        // Reading the body here relies on the buffering factory; without it the stream would be
        // used up before the converters read it.
        Log.d(TAG, "response body: %s", StringUtil.getStringFromInputStream(response.getBody()));
        Log.d(TAG, "----------^^^^^^^^^^^^^^^^----------");

        return response;
    }
}
