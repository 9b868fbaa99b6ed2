/*
 * Enumerates the two answers to an invitation, accept and decline.
 */
package com.valdedex.gameon.net.huddle;

public enum InvitationAction {
	ACCEPT, DECLINE
}
