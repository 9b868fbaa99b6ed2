/*
 * Checked exception with no members of its own, carrying only what Exception provides.
 */
package com.valdedex.gameon.throwable;

public class InProgressException extends Exception {
}
