/*
 * A subclass of TopicsFragment that adds nothing and inherits all of its behavior.
 */
package com.valdedex.gameon.ui.fragment;

public class TopicsFragmentInverted extends TopicsFragment {}
