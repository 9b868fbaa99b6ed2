/*
 * Fixed names for analytics: events, attribute keys and attribute values, plus helpers that send
 * an event to Localytics. Callers such as Launch pass an event name followed by alternating
 * attribute/value strings. The varargs tagEvent pairs them into a map, and the list overload
 * copies its list into an array and calls it. toInt and toYesNo turn booleans into the string
 * values attributes need.
 */
package com.valdedex.gameon.util;

import com.google.common.collect.Maps;
import com.localytics.android.Localytics;

import java.util.List;
import java.util.Map;

public class Lytics {

	// dimensions
	public static final int DIM_SIGNEDIN	= 0;
	/**
	 * The dimension constants are int indices. Neither tagEvent overload takes them.
	 */
	public static final int DIM_CONNECTED	= 1;

	// events
	public static final String EVENT_APPLAUNCH					= "App Launch";
	public static final String EVENT_REGISTER					= "Register";
	/**
	 * Launch uses this one event for every profile-screen option, with ATTR_WHAT telling the
	 * options apart.
	 */
	public static final String EVENT_VIEW_PROFILE				= "View Profile";
	public static final String EVENT_CREATE_PROFILE				= "Create Profile";
	public static final String EVENT_EDIT_PROFILE				= "Edit Profile";
	public static final String EVENT_CREATE_HUDDLE				= "Create Huddle";
	public static final String EVENT_EDIT_HUDDLE				= "Edit Huddle";
	public static final String EVENT_SUBSCRIBE_HUDDLE			= "Subscribe Huddle";
	public static final String EVENT_DELETE_HUDDLE				= "Delete Huddle";
	public static final String EVENT_ENTER_HUDDLE				= "Enter Huddle";
	public static final String EVENT_SEND_MESSAGE				= "Send Message";
	public static final String EVENT_SHARE						= "Share";
	public static final String EVENT_VIEW_HUDDLE_ITEM			= "View Huddle Item";
	public static final String EVENT_REPORT						= "Report";

	public static final String EVENT_PURCHASE					= "Purchase";
	public static final String EVENT_ENABLE_EMOJI_KEYBOARD		= "Enable Emoji Keyboard";
	public static final String EVENT_RESTORE_PURCHASES			= "Restore Purchases";
	
	// common event attributes
	public static final String ATTR_ALIAS						= "Alias";
	public static final String ATTR_SOURCE						= "Source";
	public static final String ATTR_MESSAGE_ID					= "Message ID";
	public static final String ATTR_USER_ID						= "User ID";
	public static final String ATTR_STICKER_ID					= "Sticker ID";
	public static final String ATTR_STICKER_PACK_ID				= "Sticker Pack ID";
	public static final String ATTR_STICKER_PACK				= "Sticker Pack";
	public static final String ATTR_ATTEMPTS					= "Attempts";
	public static final String ATTR_AVATAR						= "Avatar";
	public static final String ATTR_HUDDLE_ID					= "Huddle ID";
	public static final String ATTR_HUDDLE_NAME					= "Huddle Name";
	public static final String ATTR_HUDDLE_TYPE					= "Huddle Type";
	public static final String ATTR_MEMBERS						= "Members";
	public static final String ATTR_ACTION						= "Action";
	public static final String ATTR_TYPE						= "Type";
	public static final String ATTR_DESCRIPTION					= "Description";
	public static final String ATTR_TOPICS						= "Topics";
	public static final String ATTR_CANCELED					= "Canceled";
	public static final String ATTR_CODE_VERIFIED				= "Code Verified";
	public static final String ATTR_VERIFIED					= "Verified";
	public static final String ATTR_VIA							= "Via";
	public static final String ATTR_SKIP						= "Skip";

	public static final String ATTR_MEDIA_SOURCE				= "Media Source";
	/**
	 * Paired with VALUE_* strings such as VALUE_SETTINGS or VALUE_SHOP to name which screen a View
	 * Profile event came from.
	 */
	public static final String ATTR_WHAT						= "What";

	public static final String ATTR_RETRY						= "Retry";
	public static final String ATTR_PRICE						= "Price";
	public static final String ATTR_USER_ALIAS					= "User Alias";
	public static final String ATTR_USER_AVATAR					= "User Avatar";

	// common event user changeable settings attributes
	public static final String ATTR_SET_TOPICS					= "Set Topics";
	public static final String ATTR_SET_NOTIFICATION_SOUND		= "Set Notification Sound";
	public static final String ATTR_SET_PUSH					= "Set Push Notifications";
	public static final String ATTR_SET_EMAIL					= "Set Email";
	public static final String ATTR_SET_AVATAR					= "Set Avatar";
	public static final String ATTR_SET_PHOTO					= "Set Photo";
	public static final String ATTR_SET_ALIAS					= "Set Alias";
	public static final String ATTR_SET_MEMBERS					= "Set Members";
	public static final String ATTR_SET_NAME					= "Set Name";
	public static final String ATTR_SET_DESCRIPTION				= "Set Description";
	public static final String ATTR_SET_HUDDLE_TYPE				= "Set Huddle Type";

	public static final String	ATTR_SET_ADMINS					= "Set Admins";
	public static final String	ATTR_SET_ADMIN_MSGS				= "Set Admin Messages";
	public static final String	ATTR_SET_USER_MSGS				= "Set User Messages";
	public static final String	ATTR_SET_ADMIN_POSTS			= "Set Admin Posts";
	public static final String	ATTR_SET_STICKER_VIBATION		= "Set Sticker Vibration";
	public static final String	ATTR_SET_GAME_START_NOTIFICATIONS	= "Set Game Start Notifications";
	public static final String	ATTR_SET_SPECIAL_EVENTS			= "Set Special Events";
	

	// values - generic
	public static final String VALUE_UNKNOWN			= "Unknown";
	// - landing sections
	public static final String VALUE_NEWS				= "News";
	public static final String VALUE_LANDING			= "Landing";
	public static final String VALUE_SEARCH				= "Search";
	public static final String VALUE_PROFILE			= "Profile";
	// - profile screen options
	public static final String VALUE_SETTINGS			= "Settings";
	public static final String VALUE_SHARE				= "Share";
	public static final String VALUE_TERMS				= "Terms of Use";
	public static final String VALUE_CONTACT			= "Contact Us";
	public static final String VALUE_EMOJI_KBD			= "Emoji Keyboard";
	public static final String VALUE_SHOP				= "Shop";
	
	// - notifications
	public static final String VALUE_PUSH				= "Push";
	public static final String VALUE_LOCAL				= "Local";
	
	// - reports
	public static final String VALUE_INAPPROPRIATE		= "Inappropriate";
	public static final String VALUE_SPAM				= "Spam";
	public static final String VALUE_OTHER				= "Other";
	
	// - create profile, source
	public static final String VALUE_GOOGLEPLUS			= "Google+";
	public static final String VALUE_TWITTER			= "Twitter";
	public static final String VALUE_FACEBOOK			= "Facebook";
	public static final String VALUE_EMAIL				= "Email";
	public static final String VALUE_APP				= "App";
	
	// - purchase
	public static final String VALUE_GAMEINFO			= "Game Info";
	public static final String VALUE_HUDDLE				= "Huddle";
	public static final String VALUE_STICKER_PACK		= "Sticker Pack";
	public static final String VALUE_STICKER_SHOP		= "Sticker Shop";
	
	// - message
	public static final String	VALUE_TEXT						= "Text";
	public static final String	VALUE_STICKER					= "Sticker";
	public static final String	VALUE_IMAGE						= "Image";
	public static final String	VALUE_VIDEO						= "Video";
	
	// - media source
	public static final String VALUE_INSTAGRAM			= "Instragram";
	public static final String VALUE_VINE				= "Vine";

	// - enter huddle, type
	public static final String VALUE_PUBLIC				= "Public";
	/**
	 * Launch.huddleActivityCreated picks between VALUE_PUBLIC and VALUE_PRIVATE from
	 * huddle.isPublic().
	 */
	public static final String VALUE_PRIVATE			= "Private";

	public static final String VALUE_CONTINUE			= "Continue";
	public static final String VALUE_JOIN				= "Join";
	public static final String VALUE_LEAVE				= "Leave";
	
	public static final String VALUE_CAMERA				= "Camera";
	public static final String VALUE_ARTICLE			= "Article";

	public static final String VALUE_SHOP_SEARCH			= "Shop Search";
	public static final String VALUE_SHOP_FRONT				= "Shop Front";
	public static final String VALUE_JUMBOTRON				= "Jumbotron";
	public static final String VALUE_SHOP_NOTIFICATION		= "Shop Notification";
	public static final String VALUE_SHARE_POST				= "Share Post";
	public static final String VALUE_DEEPLINK				= "Deep Link";
	public static final String VALUE_SHOP_SECTION			= "Shop Section";
	public static final String VALUE_SEARCH_REC				= "Search Recommended";
	public static final String VALUE_CREATE_HUDDLE			= "Create Huddle";
	public static final String VALUE_SELECT_HUDDLE			= "Select Huddle";
	public static final String VALUE_SHOP_DETAIL			= "Shop Detail";
	public static final String VALUE_HUDDLE_HEADER			= "Huddle Header";
	public static final String VALUE_HUDDLE_ABOUT			= "Huddle About";
	public static final String VALUE_AD						= "Ad";
	public static final String VALUE_COMMENT				= "Comment";
	public static final String VALUE_EXTERNAL				= "External";
	public static final String VALUE_JOIN_HUDDLE			= "Join Huddle";
	public static final String VALUE_MANUAL					= "Manual";
	
	// values - attributes
	public static final String VALUE_YES				= "Yes";
	public static final String VALUE_NO					= "No";
	public static final String VALUE_ON					= "On";
	public static final String VALUE_OFF				= "Off";
	public static final String VALUE_FREE				= "Free";
	
	// profile attributes
	public static final String PROFILE_ATTR_ALIAS		= "Alias";
	/**
	 * PROFILE_ATTR_ALIAS has the same text as ATTR_ALIAS, so both produce the same attribute key.
	 */
	public static final String PROFILE_ATTR_PHONE		= "Phone";

	/**
	 * Attribute values are strings, so a flag is sent as "1" or "0", for example true gives "1".
	 */
	public static String toInt(boolean flag) {
		return flag ? "1" : "0";
	}
	
	/**
	 * Same as toInt, but gives the VALUE_YES or VALUE_NO text.
	 */
	public static String toYesNo(boolean flag) {
		return flag ? VALUE_YES : VALUE_NO;
	}
	
	/**
	 * The array has exactly args.size() slots, so toArray fills it in place. An empty list ends up
	 * as an event without attributes.
	 */
	public static void tagEvent(String event, List<String> args) {
		String[] array = new String[args.size()];
		args.toArray(array);
		tagEvent(event, array);
	}
	
	// args are alternating attribute name / value pairs
	public static void tagEvent(String event, String...args) {
		// With no attributes, the plain Localytics.tagEvent(event) overload is used instead of an
		// empty map.
		if (args.length > 0) {
			Map<String, String> attributes = Maps.newHashMap();
			// i steps by two, reading one name and one value each time. For example, ("What",
			// "Shop") gives {What=Shop}. An odd count makes args[i+1] read past the end and throw
			// ArrayIndexOutOfBoundsException. A repeated name keeps its last value.
			for (int i = 0; i < args.length; i+=2) {
				attributes.put(args[i], args[i+1]);
			}
			Localytics.tagEvent(event, attributes);
		} else {
			Localytics.tagEvent(event);
		}
	}

	/**
	 * The constant names spell the same text as VALUE_TEXT, VALUE_STICKER, VALUE_IMAGE and
	 * VALUE_VIDEO.
	 */
	public enum MessageType {
		Text,
		Sticker,
		Image,
		Video
	}

	/**
	 * Two cases: User and Team.
	 */
	public enum StickerTarget {
		User,
		Team
	}

}
