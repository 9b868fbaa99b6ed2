/*
 * Base listener for request results that turns a failed request into an app-wide auth-token error
 * when the server rejected the token. onRequestFailure asks isAuthTokenError, which unwraps the
 * failure's cause and, only for an HttpClientErrorException, parses the response body into
 * ErrorMessage with the shared factory and mapper. When both the status text and the body message
 * match, the application singleton is told to publish the error. Any other failure is left to
 * subclasses, which also supply onRequestSuccess.
 */
package com.valdedex.gameon.net;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.util.Log;
import com.google.common.base.MoreObjects;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public abstract class GORequestListener<RESULT> implements RequestListener<RESULT> {
    private static final String TAG = GORequestListener.class.getSimpleName();

    /**
     * Evaluates to "401 Unauthorized", the text the exception message is compared against.
     */
    private static final String AUTHTOKEN_ERROR_STATUS = HttpStatus.UNAUTHORIZED.value() + " " + HttpStatus.UNAUTHORIZED.getReasonPhrase();
    private static final String AUTHTOKEN_ERROR_MESSAGE = "invalid token";

    final GameOnApplication mApp = GameOnApplication.getInstance();
    final JsonFactory mFactory = new JsonFactory();
    final ObjectMapper mMapper = new ObjectMapper(mFactory);

    @Override
    public void onRequestFailure(SpiceException e) {
        if (isAuthTokenError(e)) {
            mApp.publishAuthTokenError(true);
        }

    }

    protected boolean isAuthTokenError(SpiceException e) {
        boolean result = false;
        Throwable cause = e.getCause();
        if (cause instanceof HttpClientErrorException) {
            try {
                JsonParser parser = mFactory.createParser(((HttpClientErrorException) cause).getResponseBodyAsByteArray());
                String status = cause.getMessage();
                ErrorMessage errorMessage = mMapper.readValue(parser, ErrorMessage.class);
                // Both must match, and only the body message is compared case-insensitively:
                // status "401 Unauthorized" with message "Invalid Token" gives true, while a 403
                // or any other message gives false.
                result = AUTHTOKEN_ERROR_STATUS.equals(status) && AUTHTOKEN_ERROR_MESSAGE.equals(errorMessage.getMessage().toLowerCase());
            } catch (IOException ioException) {
                // A body that cannot be parsed is only logged, so the method returns false.
                Log.d(TAG, "Error parsing: " + ioException);
            }
        }

        return result;
    }

    /**
     * Unknown fields are ignored, so a body with extra keys still parses; if "message" is absent
     * the field keeps its empty default and cannot match.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ErrorMessage {

        @JsonProperty("message")
        protected String mMessage = "";

        //Getters

        public String getMessage() {
            return mMessage;
        }

        //Setters

        public void setMessage(String message) {
            mMessage = message;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("message", mMessage)
                    .toString();
        }
    }

}
