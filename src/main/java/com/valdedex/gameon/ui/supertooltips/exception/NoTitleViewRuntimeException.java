/*
 * Unchecked exception whose no-argument constructor always supplies one fixed message about a
 * missing title view.
 */
package com.valdedex.gameon.ui.supertooltips.exception;

public class NoTitleViewRuntimeException extends RuntimeException {

    public NoTitleViewRuntimeException() {
        super("No title View found. Are you sure it exists?");
    }
}
