/*
 * A SpiceException subtype whose three constructors pass straight to the parent; none of them sets
 * the public code field, so it stays 0 until a caller assigns it.
 */
package com.valdedex.gameon.net;

import com.octo.android.robospice.persistence.exception.SpiceException;

public class GOSpiceException extends SpiceException {

    public int code;

    public GOSpiceException(String detailMessage) {
        super(detailMessage);
    }

    public GOSpiceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public GOSpiceException(Throwable throwable) {
        super(throwable);
    }
}
