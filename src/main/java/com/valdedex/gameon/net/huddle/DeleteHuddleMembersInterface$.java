/*
 * Declares an empty public class with no fields or methods.
 */
package com.valdedex.gameon.net.huddle;

public class DeleteHuddleMembersInterface$ {
}
