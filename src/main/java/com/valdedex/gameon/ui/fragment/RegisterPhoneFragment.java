/*
 * Collects the phone number for registration and requests a verification code for it. It maps
 * localized country names to ISO region codes, keeps a libphonenumber PhoneNumber holding the
 * chosen country code and the typed digits, and reformats the field in international style after
 * each edit. The field is kept starting with a country-code prefix, and only the digits after it
 * count as the national number. The next button is enabled only while libphonenumber accepts
 * mNumber as valid; using it sends the E.164 form and, on success, moves the activity to the code
 * page. onCreateView must fill the region fallbacks, then the country list, then the adapter, then
 * the default locale and only then the field text, because each step reads what the one before it
 * filled.
 */
package com.valdedex.gameon.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.valdedex.gameon.R;
import com.valdedex.gameon.ui.activity.RegisterActivity;
import com.valdedex.gameon.ui.widget.EditText;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;
import com.valdedex.gameon.util.Utils;
import com.google.common.base.CharMatcher;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;

public class RegisterPhoneFragment extends RegisterFragment implements GameOnHeader.Listener
{
	private static final String TAG = RegisterPhoneFragment.class.getSimpleName();
	/**
	 * Long.MAX_VALUE (9223372036854775807) has 19 digits, which is why the watcher trims to one
	 * fewer.
	 */
	private static final int MAX_LONG_DIGITS = 19;

	private TextView mCountry;
	private EditText mEditText;
	private ImageView mNext;
	private GameOnHeader mHeader;
	private String mRegion;
	/**
	 * Index into mCountries and mAdapter. It is -1 when the default locale's country name is not
	 * in the list, because it comes from indexOf.
	 */
	private int mCountrySelected;
	/**
	 * Formatted country-code prefix built by setEditText. The watcher treats any text shorter than
	 * this as the user deleting into the prefix.
	 */
	private String mCodeString;
	private ArrayAdapter<String> mAdapter;

	private List<String> mCountries;
	/**
	 * Maps a display name in the default locale to its ISO region. It holds only regions with a
	 * nonzero country code, and a later region with the same display name replaces an earlier one.
	 */
	private final Map<String, String> mCountriesMap = Maps.newHashMap();
	/**
	 * Shared state: setDefaultLocale and the country dialog set its country code, the text watcher
	 * sets its national number and zeros, and validPhone and goCodeFragment read it.
	 */
	private final Phonenumber.PhoneNumber mNumber = new Phonenumber.PhoneNumber();
	private final PhoneNumberUtil mPhoneUtil = PhoneNumberUtil.getInstance();
	private final Map<String, Integer> mMissingRegionCodes = Maps.newHashMap();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		hideSpinner();

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_reg_phone, container, false);

		mCountry = (TextView) view.findViewById(R.id.country);
		mEditText = (EditText) view.findViewById(R.id.phonenumber);
		mNext = (ImageView) view.findViewById(R.id.nextbutton);

		TextView whyphoneView = (TextView) view.findViewById(R.id.whyphone);
		whyphoneView.setText(Html.fromHtml(getString(R.string.why_phone)));
		RXUtil.onClick(whyphoneView, v -> Launch.helpActivity(this, R.string.help_phone_title, R.string.help_phone_body, null));

		initMissingCodes();
		loadCountries();
		RXUtil.onClick(mCountry, v -> showCountriesDialog());

		// Adapter positions equal mCountries indices, which mCountrySelected and updateCountryView
		// rely on.
		mAdapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_item, mCountries);

		mHeader = (GameOnHeader) view.findViewById(R.id.header);
		mHeader.setListener(this).setClearBackground().showButton(GameOnHeader.Position.BACK, GameOnHeader.Type.CLOSE_WHITE);
		RXUtil.onClick(mNext, v -> gotoNextScreen());

		// consume the keyboard back press
		mEditText.setOnEditTextHandleBackListener((ctrl, text) -> true);

		mEditText.setErrorState(false);
		mEditText.setCursorVisible(false);
		mEditText.requestFocus();
		// Returns true for every action, so the field never runs its default handling for done or
		// enter.
		mEditText.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
			{
				gotoNextScreen();
			}
			return true;
		});

		// Consuming every touch stops the user from moving the cursor, so edits always land at the
		// end where the watcher expects them.
		mEditText.setOnTouchListener((v, event) -> true );

		mEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateNextButton();
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Restoring the prefix and clearing the national number makes validPhone fail
				// until new digits are typed.
				if ((s.length() < mCodeString.length()))
				{
					mEditText.setText(mCodeString);
					mEditText.setSelection(mCodeString.length());
					mNumber.clearNationalNumber();
				}
				else
				{
					// Digits are taken only after the prefix and stripped of formatting. With a
					// prefix of "+1 ", the text "+1 650-253-0000" yields "6502530000".
					final String orig = s.toString().substring(mCodeString.length());
					String sanitized = CharMatcher.inRange('0', '9').retainFrom(orig);
					if (sanitized.length() > 0)
					{
						// one digit less than a long can hold, so parsing never overflows
						sanitized = sanitized.substring(0, Math.min(sanitized.length(), MAX_LONG_DIGITS - 1));
						mNumber.setNationalNumber(Long.parseLong(sanitized));
						// Leading zeros belong to the number only where the region has no national
						// prefix to drop, as in Italy.
						if (mPhoneUtil.getNddPrefixForRegion(mRegion, true) == null)
						{
							setLeadingZeros(sanitized);
						}
						final String formatted = mPhoneUtil.format(mNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
						// setText fires this watcher again; the equality check stops that second
						// pass from setting the text once more.
						if (!s.toString().equals(formatted))
						{
							mEditText.setText(formatted);
							mEditText.setSelection(formatted.length());
						}
					}
				}
				updateNextButton();
			}
		});

		setDefaultLocale();
		setEditText();
		updateNextButton();
		return view;
	}

	@Override
	public void onEnter()
	{
		super.onEnter();
		// Skipped when the fragment is not attached, since no context would be available.
		if (isAdded()) { Utils.openKeyboard(getContext()); }
	}

	@Override
	public void onLeave()
	{
		super.onLeave();
		if (isAdded()) { Utils.closeKeyboard(getActivity()); }
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Utils.openKeyboard(getContext());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Utils.closeKeyboard(getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Utils.closeKeyboard(getActivity());
	}

	@Override
	public void onClick(GameOnHeader header, GameOnHeader.Position position)
	{
		if (position == GameOnHeader.Position.BACK)
		{
			// Closes the whole registration activity, not just this page.
			mRegisterActivity.finish();
		}
	}

	private void gotoNextScreen()
	{
		if (validPhone())
		{
			goCodeFragment();
			Utils.closeKeyboard(getActivity());
		}
	}

	private void updateNextButton()
	{
		setNextButton(validPhone());
	}

	/**
	 * Validity comes only from mNumber, not from the visible text.
	 */
	private boolean validPhone()
	{
		return mPhoneUtil.isValidNumber(mNumber);
	}

	private void setNextButton(boolean enable)
	{
		mNext.setEnabled(enable);
	}

	/**
	 * Showing the spinner and disabling the button stop a second request while one is running.
	 */
	private void goCodeFragment()
	{
		showSpinner();
		setNextButton(false);
		mEditText.setErrorState(false);
		// E.164 has no spaces or punctuation, for example "+16502530000" for country code 1 and
		// national number 6502530000.
		final String phone = mPhoneUtil.format(mNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
		Log.i(TAG, "Requesting code for phone# '%s'", phone);
		mAccount.requestCodeV1(phone)
				.compose(bindToLifecycle())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnError(e -> {
					mEditText.setErrorState(true);
					Utils.openKeyboard(getContext());
					Toast.makeText(getActivity(), R.string.intro_phone_error, Toast.LENGTH_SHORT).show();
				})
				.doOnCompleted(() -> {
					mEditText.setErrorState(false);
					mRegisterActivity.setPhone(phone);
					mRegisterActivity.gotoPage(RegisterActivity.Page.CODE);
				})
				.doAfterTerminate(() -> {
					hideSpinner();
					updateNextButton();
				})
				.subscribe(DefaultObserver.empty());
	}

	private void setDefaultLocale()
	{
		Locale loc = Locale.getDefault();
		// If the locale's country name is not in the list, the index becomes -1 and no country
		// name is shown.
		mCountrySelected = mCountries.indexOf(loc.getDisplayCountry());
		mRegion = mCountriesMap.get(loc.getDisplayCountry());
		final int ccode = getCountryCodeForRegion(mRegion);
		mNumber.setCountryCode(ccode);
		mNumber.clearNationalNumber();
		updateCountryView();
	}

	private void setEditText()
	{
		mCodeString = mPhoneUtil.format(mNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		if (!mNumber.hasNationalNumber())
		{
			// When no national number is set, the last character of the formatted output is
			// dropped, leaving the prefix for the user to type after.
			mCodeString = mCodeString.substring(0, mCodeString.length() - 1);
		}
		mEditText.setText(mCodeString);
		mEditText.setSelection(mEditText.getText().length());
	}

	private void loadCountries()
	{
		final String[] locales = Locale.getISOCountries();
		for (String countryCode : locales)
		{
			// The locale is built with only a country, so getDisplayCountry gives that country's
			// name in the default language.
			final Locale obj = new Locale("", countryCode);
			final int ccode = getCountryCodeForRegion(obj.getCountry());
			Log.i(TAG, "country: %s/%s ccode: %d", obj.getDisplayCountry(), obj.getCountry(), ccode);
			// Regions that have no code, even after the fallback table, are left out of the list.
			if (ccode != 0)
			{
				mCountriesMap.put(obj.getDisplayCountry(), obj.getCountry());
			}
		}
		// The keySet has no order, so the list is sorted to give the dialog alphabetical entries.
		mCountries = Lists.newArrayList(mCountriesMap.keySet());
		Collections.sort(mCountries);
	}

	private void initMissingCodes()
	{
		// Country codes for regions libphonenumber reports no code for
		mMissingRegionCodes.put("AQ", 672);
		mMissingRegionCodes.put("BV", 47);
		mMissingRegionCodes.put("GS", 500);
		mMissingRegionCodes.put("HM", 767);
		mMissingRegionCodes.put("PN", 64);
		mMissingRegionCodes.put("TF", 262);
		mMissingRegionCodes.put("UM", 1);
	}

	private int getCountryCodeForRegion(String region)
	{
		int ccode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region);

		// The fallback table is consulted only when the library returns 0, so library codes take
		// priority.
		if (ccode == 0 && mMissingRegionCodes.containsKey(region))
		{
			ccode = mMissingRegionCodes.get(region);
		}
		return ccode;
	}

	private void showCountriesDialog()
	{
		AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle("Select a Country:").setNegativeButton("cancel", (dialog, which) -> {
			dialog.dismiss();
		}).setAdapter(mAdapter, (dialog, which) -> {
			mCountrySelected = which;
			String country = mAdapter.getItem(which);
			mRegion = mCountriesMap.get(country);
			Log.i(TAG, "which: %d country: %s", which, country);
			if (country != null)
			{
				final int ccode = getCountryCodeForRegion(mRegion);
				mNumber.setCountryCode(ccode);
				mNumber.clearNationalNumber();
				// Leading-zero settings from the previous region's digits must not carry over to
				// the new country.
				mNumber.clearItalianLeadingZero();
				setEditText();
				updateCountryView();
			}
		}).create();
		dlg.show();
		ListView view = dlg.getListView();
		// Scrolls the list to the current country when the dialog opens.
		view.setSelection(mCountrySelected);
		// 30 dp of horizontal padding, converted to pixels by the app.
		final int padding = mApp.getDPInt(30);
		view.setPadding(padding, 0, padding, 0);

	}

	private void setLeadingZeros(String digits)
	{
		int zeros = 0;
		// Stops before the last digit, so "0" counts no zeros. For "0612" it counts 1, and for
		// "00612" it counts 2; parseLong already dropped those zeros, giving 612.
		while (zeros < digits.length() - 1 && digits.charAt(zeros) == '0')
		{
			zeros++;
		}
		mNumber.setItalianLeadingZero(zeros > 0);
		// The count is at least 1 even when there are no leading zeros, for example "612" gives
		// flag false and a count of 1.
		mNumber.setNumberOfLeadingZeros(Math.max(zeros, 1));
	}

	private void updateCountryView()
	{
		// no country selected when the default locale's country isn't in the list
		if (mCountrySelected < 0)
		{
			return;
		}
		// Safe to index here because the check above rules out -1, and adapter positions follow
		// mCountries.
		final String country = mAdapter.getItem(mCountrySelected);
		mCountry.setText(country + " >");
	}

}
