/*
 * Static helpers that open the app's screens. Each builds an explicit Intent for one activity,
 * puts its inputs in as extras under fixed keys, and starts it, sometimes for a result under a
 * fixed request code. Many also log an analytics event through Lytics.tagEvent. Most log after the
 * start, but shopActivity logs before it. createHuddleActivity reads the login state from
 * GameOnApplication and sends logged-out users to noAccountActivity instead. The two
 * task-resetting launchers differ in order: onboardActivity finishes the caller before starting,
 * and landingActivity starts before finishing.
 */
package com.valdedex.gameon.util;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.valdedex.gameon.util.Lytics.ATTR_WHAT;
import static com.valdedex.gameon.util.Lytics.EVENT_VIEW_PROFILE;
import static com.valdedex.gameon.util.Lytics.VALUE_EMOJI_KBD;
import static com.valdedex.gameon.util.Lytics.VALUE_PROFILE;
import static com.valdedex.gameon.util.Lytics.VALUE_SETTINGS;
import static com.valdedex.gameon.util.Lytics.VALUE_SHARE;
import static com.valdedex.gameon.util.Lytics.VALUE_TERMS;
import static com.valdedex.gameon.util.Lytics.VALUE_UNKNOWN;
import static com.valdedex.gameon.util.Lytics.tagEvent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.valdedex.gameon.Constants;
import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Article;
import com.valdedex.gameon.model.Game;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.section.LandingSection;
import com.valdedex.gameon.ui.activity.DowntimeActivity;
import com.valdedex.gameon.ui.activity.EditHuddleActivity;
import com.valdedex.gameon.ui.activity.EnableKeyboardActivity;
import com.valdedex.gameon.ui.activity.FavoritesActivity;
import com.valdedex.gameon.ui.activity.GameInfoActivity;
import com.valdedex.gameon.ui.activity.HelpOverlayActivity;
import com.valdedex.gameon.ui.activity.HuddleActivity;
import com.valdedex.gameon.ui.activity.HuddleCreatedActivity;
import com.valdedex.gameon.ui.activity.HuddleOptionsActivity;
import com.valdedex.gameon.ui.activity.LandingActivity;
import com.valdedex.gameon.ui.activity.LandingSectionActivity;
import com.valdedex.gameon.ui.activity.MyTeamsEditActivity;
import com.valdedex.gameon.ui.activity.NoAccountActivity;
import com.valdedex.gameon.ui.activity.OnboardStartActivity;
import com.valdedex.gameon.ui.activity.OnboardTopicsActivity;
import com.valdedex.gameon.ui.activity.ProfileActivity;
import com.valdedex.gameon.ui.activity.ProfileEditActivity;
import com.valdedex.gameon.ui.activity.ProfileWebActivity;
import com.valdedex.gameon.ui.activity.RegisterActivity;
import com.valdedex.gameon.ui.activity.SettingsActivity;
import com.valdedex.gameon.ui.activity.ShareActivity;
import com.valdedex.gameon.ui.activity.ShopActivity;
import com.valdedex.gameon.ui.activity.ShopDetailActivity;
import com.valdedex.gameon.ui.activity.ShopSigninActivity;
import com.valdedex.gameon.ui.activity.ShopTagActivity;
import com.valdedex.gameon.ui.activity.StartActivity;
import com.valdedex.gameon.ui.activity.WebActivity;

public class Launch {

	private static final String TAG = Launch.class.getSimpleName();

	/**
	 * Same as huddleActivityCreated with createNew false, so the huddle screen opens as an
	 * existing huddle.
	 */
	public static void huddleActivity(Activity activity, Huddle huddle) {
		checkNotNull(activity, "activity == null");
		checkNotNull(huddle, "huddle == null");
		
		huddleActivityCreated(activity, huddle, false);
	}

	/**
	 * The receiving screen reads the huddle and the flag under the keys "huddle" and "new_huddle",
	 * so those strings must match on both sides.
	 */
	public static void huddleActivityCreated(Activity activity, Huddle huddle, boolean createNew) {
		checkNotNull(activity, "activity == null");
		checkNotNull(huddle, "huddle == null");

		Intent intent = new Intent(activity, HuddleActivity.class);
		intent.putExtra("huddle", huddle);
		intent.putExtra("new_huddle", createNew);
		
		activity.startActivity(intent);
		
		// Three name/value pairs, six strings in all, which keeps the even count that
		// Lytics.tagEvent needs. The type attribute is "Public" when isPublic() is true, otherwise
		// "Private".
		Lytics.tagEvent(Lytics.EVENT_ENTER_HUDDLE,
				Lytics.ATTR_HUDDLE_ID, huddle.getId(),
				Lytics.ATTR_HUDDLE_NAME, huddle.getName(),
				Lytics.ATTR_HUDDLE_TYPE, huddle.isPublic() ? Lytics.VALUE_PUBLIC : Lytics.VALUE_PRIVATE);
	}

	public static void createHuddleActivity(Activity activity) {
		// The message says context, but the value checked is the activity argument.
		checkNotNull(activity, "context == null");
		
		// Only a logged-in account reaches the editor, with request code 0. Otherwise
		// NoAccountActivity opens with source "Create Huddle".
		if (GameOnApplication.getInstance().account().isLogin()) {
			Intent intent = new Intent(activity, EditHuddleActivity.class);
			activity.startActivityForResult(intent, 0);
		} else {
			noAccountActivity(activity, "Create Huddle");
		}
		
	}

	public static void editHuddleActivity(Activity activity, Huddle huddle, boolean isAdmin, boolean isRemove, EditHuddleActivity.EditType editType) {
		checkNotNull(activity, "activity == null");
		checkNotNull(huddle, "huddle == null");
		
		Intent intent = new Intent(activity, EditHuddleActivity.class);
		intent.putExtra("huddle", huddle);
		intent.putExtra("is_admin", isAdmin);
		intent.putExtra("is_remove", isRemove);
		intent.putExtra("huddle_edit", editType);
		// The request code comes from EditHuddleActivity.getResultCode(editType), so each edit
		// type returns its result under its own code.
		activity.startActivityForResult(intent, EditHuddleActivity.getResultCode(editType));
	}

	public static void downtimeActivity(Context context, String header, String body) {
		checkNotNull(context, "context == null");
		checkNotNull(header, "header == null");
		checkNotNull(body, "body == null");
		
		Intent intent = new Intent(context, DowntimeActivity.class);
		// REORDER_TO_FRONT brings a DowntimeActivity already in the task to the front instead of
		// stacking a second one. Its title and body come from the new extras.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("title", header);
		intent.putExtra("body", body);
		context.startActivity(intent);
		
	}

	public static void enableKeyboardActivity(Context context) {
		checkNotNull(context, "context == null");
		
		Intent intent = new Intent(context, EnableKeyboardActivity.class);
		context.startActivity(intent);

		// Logged as a View Profile event with What = Emoji Keyboard, the same event the other
		// profile-option launchers use.
		tagEvent(EVENT_VIEW_PROFILE, ATTR_WHAT, VALUE_EMOJI_KBD);
		
	}

	public static void favoritesActivity(Context context) {
		checkNotNull(context, "context == null");
		
		Intent intent = new Intent(context, FavoritesActivity.class);
		context.startActivity(intent);
		
	}

	public static void gameInfoActivity(Context context, Game game, Huddle huddle, boolean fromHuddle) {
		// Only game is checked; context and huddle are not. A null huddle is stored as a null
		// "huddle" extra rather than left out.
		checkNotNull(game, "game == null");
		
		Intent intent = new Intent(context, GameInfoActivity.class);
		intent.putExtra("match", game);
		intent.putExtra("match_in_huddle", fromHuddle);
		intent.putExtra("huddle", huddle);
		context.startActivity(intent);

	}

	/**
	 * start a {@link HelpOverlayActivity} for a result, with help detail <code>titleRes</code> and <code>bodyRes</code>
	 * 
	 * @param fragment the start helper (from)
	 * @param titleRes detail help <code>title</code> resource id
	 * @param bodyRes detail help <code>body</code> resource id
	 * @param action the {@link Constants.HelpAction} target action to make from help
	 */
	public static void helpActivity(Fragment fragment, int titleRes, int bodyRes, Constants.HelpAction action) {
		
		checkNotNull(fragment, "fragment == null");
		
		Intent intent = new Intent(fragment.getActivity(), HelpOverlayActivity.class);
		intent.putExtra("title", titleRes);
		intent.putExtra("body", bodyRes);
		intent.putExtra("action", action);
		
		// The request is started on the fragment, so the result comes back to that fragment's
		// onActivityResult under code 502.
		fragment.startActivityForResult(intent, 502);
	}

	public static void huddleCreatedActivity(Context context, Huddle huddle) {
		checkNotNull(context, "context == null");
		
		Intent intent = new Intent(context, HuddleCreatedActivity.class);
		intent.putExtra("huddle", huddle);
		context.startActivity(intent);
	}

	public static void huddleOptionsActivity(Context context, Huddle huddle) {
		// huddle is not null-checked here, unlike in huddleActivity.
		checkNotNull(context, "context == null");
		
		Intent intent = new Intent(context, HuddleOptionsActivity.class);
		intent.putExtra("huddle", huddle);
		context.startActivity(intent);
	}

	public static void onboardActivity(Activity activity) {
		checkNotNull(activity, "activity == null");
		
		Intent intent = new Intent(activity, OnboardStartActivity.class);
		// NEW_TASK together with CLEAR_TASK wipes the current task, so the onboarding start screen
		// becomes its only, root activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		// finish runs first. The start that follows still works because finish only schedules the
		// caller's destruction.
		activity.finish();
		activity.startActivity(intent);

	}

	public static void landingActivity(Activity activity) {
		checkNotNull(activity, "activity == null");

		Intent intent = new Intent(activity, LandingActivity.class);
		// Same task reset as onboardActivity, but with no launcher category, and the caller
		// finishes after the start.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		activity.startActivity(intent);
		
		activity.finish();
		
	}

	public static void landingSectionActivity(Context context, LandingSection landing) {
		checkNotNull(context, "context == null");
		
		Intent intent = new Intent(context, LandingSectionActivity.class);
		// The "landing" extra is only added when present, so the receiver sees a missing key
		// rather than a null value.
		if (landing != null) {
			intent.putExtra("landing", landing);
		}
		context.startActivity(intent);
		
	}

	public static void myTeamsEditActivity(Activity activity) {
		checkNotNull(activity, "activity == null");
		
		Intent intent = new Intent(activity, MyTeamsEditActivity.class);
		// Request code 503 identifies this result in the caller's onActivityResult.
		activity.startActivityForResult(intent, 503);
	}

	public static void noAccountActivity(Context context, String from) {
		checkNotNull(context, "context == null");
		checkNotNull(from, "from == null");
		
		Intent intent = new Intent(context, NoAccountActivity.class);
		// from is stored as "source", telling the no-account screen which feature sent the user
		// there.
		intent.putExtra("source", from);
		context.startActivity(intent);
	}

	public static void onboardTopicsActivity(Context context) {
		checkNotNull(context, "context == null");
		
		Intent intent = new Intent(context, OnboardTopicsActivity.class);
		context.startActivity(intent);
	}

	public static void profileActivity(Context context) {
		checkNotNull(context, "context == null");
		
		Intent intent = new Intent(context, ProfileActivity.class);
		context.startActivity(intent);

		tagEvent(EVENT_VIEW_PROFILE, ATTR_WHAT, VALUE_PROFILE);
	}

	public static void profileEditActivity(Context context) {
		checkNotNull(context, "context == null");
		
		Intent intent = new Intent(context, ProfileEditActivity.class);
		context.startActivity(intent);
		
	}

	public static void registerActivity(Activity activity, String from, boolean finishOnComplete) {
		// from is not checked, so "source" may hold null.
		checkNotNull(activity, "activity == null");
		
		Intent intent = new Intent(activity, RegisterActivity.class);
		intent.putExtra("finishOnComplete", finishOnComplete);
		intent.putExtra("source", from);
		activity.startActivity(intent);
	}

	public static void settingsActivity(Context context) {
		checkNotNull(context, "context == null");
		
		Intent intent = new Intent(context, SettingsActivity.class);
		context.startActivity(intent);

		// Settings, share, profile, terms, contact and emoji keyboard all share the View Profile
		// event and differ only in the What value.
		tagEvent(EVENT_VIEW_PROFILE, ATTR_WHAT, VALUE_SETTINGS);
	}

	public static void shareActivity(Context context) {
		checkNotNull(context, "context == null");
		
		Intent intent = new Intent(context, ShareActivity.class);
		context.startActivity(intent);
		
		tagEvent(EVENT_VIEW_PROFILE, ATTR_WHAT, VALUE_SHARE);
	}

	public static void shareUrl(Context context, String headline, String url, int textRes) {
		checkNotNull(context, "context == null");
		checkNotNull(headline, "headline == null");
		checkNotNull(url, "url == null");
		
		// The shared text comes from formatting the share_intent_text resource with headline then
		// url as its arguments.
		String text = context.getString(R.string.share_intent_text, headline, url);
		
	    Intent sendIntent = new Intent();
	    sendIntent.setType("text/plain");
		sendIntent.setAction(Intent.ACTION_SEND);
	    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
	    // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the target app each
	    // time. The chooser title is the textRes string.
	    context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(textRes)));
	    
	}

	public static void shopActivity(Context context, String go_from) {
		checkNotNull(context, "context == null");
		checkNotNull(go_from, "from == null");
		
		// go_from becomes the What value of the event, logged before the screen opens. It is not
		// passed on to ShopActivity.
		tagEvent(EVENT_VIEW_PROFILE, ATTR_WHAT, go_from);

		Intent intent = new Intent(context, ShopActivity.class);
		context.startActivity(intent);
	}

	public static void shopDetailActivity(Context context, String packid, String go_from) {
		checkNotNull(context, "context == null");
		checkNotNull(packid, "packid == null");
		
		// A null source becomes "Unknown", so the "go_from" extra is never null. No event is
		// logged here.
		String from = go_from == null ? VALUE_UNKNOWN : go_from;
		
		Intent intent = new Intent(context, ShopDetailActivity.class);
		intent.putExtra("packid", packid);
		intent.putExtra("go_from", from);
		context.startActivity(intent);

	}

	public static void shopTagActivity(Activity activity, String sectionId, String sectionName) {
		checkNotNull(activity, "activity == null");
		checkNotNull(sectionId, "sectionId == null");
		checkNotNull(sectionName, "sectionName == null");

		Intent intent = new Intent(activity, ShopTagActivity.class);
		intent.putExtra("section_id", sectionId);
		intent.putExtra("section_name", sectionName);
		// Uses request code 0, the same code as createHuddleActivity, so a caller starting both
		// cannot tell the two results apart by code.
		activity.startActivityForResult(intent, 0);
		
	}

	public static void shopSigninActivity(Context context) {
		checkNotNull(context, "context == null");
		
		Intent intent = new Intent(context, ShopSigninActivity.class);
		context.startActivity(intent);
		
	}

	public static void startActivity(Context context) {
		checkNotNull(context, "context == null");
		
		Intent intent = new Intent(context, StartActivity.class);
		
		context.startActivity(intent);

	}

	public static void profileWebActivity(Context context, Uri uri, String title) {
		checkNotNull(context, "context == null");
		checkNotNull(uri, "uri == null");
		checkNotNull(title, "title == null");
		
		Intent intent = new Intent(context, ProfileWebActivity.class);
		// The page address travels as the intent data, not as an extra. The event always records
		// Terms of Use, whatever uri is opened.
		intent.setData(uri);
		intent.putExtra("title", title);
		
		context.startActivity(intent);
		
		tagEvent(EVENT_VIEW_PROFILE, ATTR_WHAT, VALUE_TERMS);
	}

	public static void webActivity(Context context, String url, String title, Article article, Huddle huddle) {
		checkNotNull(context, "context == null");
		checkNotNull(url, "url == null");
		checkNotNull(title, "title == null");
		
		Intent intent = new Intent(context, WebActivity.class);
		// article and huddle are optional and are only attached when non-null. title and url are
		// required.
		if (article != null) {
			intent.putExtra("article", article);
		}
		if (huddle != null) {
			intent.putExtra("huddle", huddle);
		}
		intent.putExtra("title", title);
		intent.putExtra("url", url);

		context.startActivity(intent);
	}

	public static void appDetailsActivity(Activity activity) {
		checkNotNull(activity, "activity == null");

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The action set here replaces ACTION_VIEW. With a "package:<this package>" URI, the
		// intent opens this app's system details page.
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri data = Uri.fromParts("package", activity.getPackageName(), null);
		intent.setData(data);
		activity.startActivity(intent);
	}

	public static void contactUs(Activity activity) {
		checkNotNull(activity, "activity == null");

		String to = activity.getResources().getString(R.string.contact_to_address);
		String title = activity.getResources().getString(R.string.contact_support_header);

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.setType("plain/text");
		// EXTRA_EMAIL must be a String array, here holding the single address read from resources.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});

		// The chooser title comes from contact_support_header. The event is logged after the start
		// call returns.
		activity.startActivity(Intent.createChooser(emailIntent, title));

		Lytics.tagEvent(Lytics.EVENT_VIEW_PROFILE, Lytics.ATTR_WHAT, Lytics.VALUE_CONTACT);

	}

}
