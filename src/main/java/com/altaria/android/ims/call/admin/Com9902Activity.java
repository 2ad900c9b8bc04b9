/*
 * Edits the account's telephone number, SIP id and password through an ImsSettingsHandler. Each
 * edit is checked by PreferenceValidator before the preference accepts it, and a rejection shows
 * an explanatory dialog. Accepted edits reach SharedPrefChangeListener, which copies them into the
 * store through applyPreference. onResume creates the store, loads all three values into their
 * widgets and only then registers the listener. onTelnoChanged is a hook that subclasses override
 * to react to a saved number.
 */
package com.altaria.android.ims.call.admin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;

import app.voip.bridge.ImsSettingsHandler;

import app.util.Logger;

import account.AccountResolver;

import ims.ui.PrefKeys;
import ims.ui.ImsConstants;

import app.util.DialogHelper;
import app.call.PhoneNumberFormat;

public class Com9902Activity extends BasePreferenceActivity implements ImsConstants
{
	/**
	 * Runs before a new value is stored. Returning false makes the preference discard the value,
	 * so a rejected entry never reaches the shared preferences or the change listener.
	 */
	private class PreferenceValidator implements Preference.OnPreferenceChangeListener
	{
		@Override
		public boolean onPreferenceChange(
						final Preference  preference,
						final Object			 newValObj)
		{
			final String key = preference.getKey();
			final String newVal = (String)newValObj;
			// The password is masked in the log; other values are logged as entered.
			final String loggedVal = "pref_passwd".equals(key) ? "****" : newVal;
			Logger.debug(TAG, "onPreferenceChange "+
				"Key:"+key+" "+
				"newValue:"+loggedVal);
			if("pref_telno".equals(key))
			{
				if(!validateTelno(newVal))
				{
					return false;
				}
			}
			else if("pref_sipid".equals(key))
			{
				if(!validateSipId(newVal))
				{
					return false;
				}
			}
			else if("pref_passwd".equals(key))
			{
				if(!validatePasswd(newVal))
				{
					return false;
				}
			}
			// Keys other than these three are accepted without checks.
			return true;
		}
	}

	private class SharedPrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		@Override
		public void onSharedPreferenceChanged(
					final SharedPreferences sharedPrefs,
					final String key)
		{
			Logger.info(TAG, "onSharedPreferenceChanged; key=["+key+"]");
			if(key == null)
			{
				return;
			}
			applyPreference(sharedPrefs, key, true);
		}
	}

	private static final String TAG = "Com9902Activity";
	/**
	 * One shared validator instance is attached to all three preferences during loading.
	 */
	protected final PreferenceValidator preferenceValidator =
		new PreferenceValidator();
	private final SharedPrefChangeListener sharedPrefListener =
		new SharedPrefChangeListener();
	/**
	 * Replaced on each onResume; every load and save in this class goes through it.
	 */
	protected ImsSettingsHandler store;

	/**
	 * Hook called after a new telephone number has been stored; subclasses override it to derive
	 * further settings from the number.
	 */
	protected void onTelnoChanged(final String newTelno)
	{
		store.getStringValue(ImsConstants.LABEL, PrefKeys.DOMAIN_NAME);
	}

	/**
	 * Follows one convention for all three keys. Loading copies the store value into the widget
	 * and attaches the validator. Saving copies the accepted widget text into the store.
	 */
	protected void applyPreference(
					final SharedPreferences prefs,
					final String							 key,
					final boolean isOnChange)
	{
		if("pref_telno".equals(key))
		{
			final EditTextPreference telnoPref =
				(EditTextPreference)findPreferenceByKey("pref_telno");
			if(!isOnChange)
			{
				telnoPref.setText(
					store.getStringValue(ImsConstants.LABEL, PrefKeys.TELEPHONE_NUMBER));
				telnoPref.setOnPreferenceChangeListener(
					preferenceValidator);
			}
			final String telno = telnoPref.getText();
			// The summary shows the number through PhoneNumberFormat, which onCreate initialises.
			telnoPref.setSummary(
				PhoneNumberFormat.formatPhoneNumber(telno, null));
			if(isOnChange)
			{
				store.getStringValue(ImsConstants.LABEL, PrefKeys.DOMAIN_NAME);
				// The number is stored before the hook runs, so an override that reads the store
				// sees the new value.
				store.setString(ImsConstants.LABEL,
					PrefKeys.TELEPHONE_NUMBER, telno);
				onTelnoChanged(telno);
			}
		}
		else if("pref_sipid".equals(key))
		{
			final EditTextPreference sipIdPref =
				(EditTextPreference)findPreferenceByKey("pref_sipid");
			if(!isOnChange)
			{
				sipIdPref.setText(
					store.getStringValue("framework",
					196615));
				sipIdPref.setOnPreferenceChangeListener(
					preferenceValidator);
			}
			final String sipId = sipIdPref.getText();
			sipIdPref.setSummary(sipId);
			if(isOnChange)
			{
				store.setString("framework",
					196615, sipId);
			}
		}
		else if("pref_passwd".equals(key))
		{
			applyPasswordPref(isOnChange);
		}
	}

	/**
	 * Loads the three account values in order; it runs before the change listener is registered.
	 */
	protected void loadPreferences()
	{
		final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(this);
		applyPreference(prefs, "pref_telno", false);
		applyPreference(prefs, "pref_sipid", false);
		applyPreference(prefs, "pref_passwd", false);
	}

	/**
	 * The summary shows one asterisk per character, so "abc" appears as "***" and only the length
	 * is visible.
	 */
	protected void applyPasswordPref(final boolean isOnChange)
	{
		final EditTextPreference passwdPref =
			(EditTextPreference)findPreferenceByKey("pref_passwd");
		if(!isOnChange)
		{
			passwdPref.setText(
				store.getStringValue("beagle", 1245186));
			passwdPref.setOnPreferenceChangeListener(
				preferenceValidator);
		}
		final String passwd = passwdPref.getText();
		String summary = "";
		for(int i = 0; i < passwd.length(); i++)
		{
			summary += "*";
		}
		passwdPref.setSummary(summary);
		if(isOnChange)
		{
			store.setString("beagle", 1245186, passwd);
		}
	}

	/**
	 * do/while(false) lets each failed check break to the single return with isValid still false.
	 * Each failure shows a dialog whose neutral button only closes it.
	 */
	protected boolean validatePasswd(final String passwd)
	{
		boolean isValid = false;
		do
		{
			if(passwd == null || passwd.length() == 0)
			{
				final Dialog dlg =
					new AlertDialog.Builder(this)
					.setMessage(ResourceIds.StringIds.passwdEmptyMessage())
					.setNeutralButton(
						ResourceIds.StringIds.neutralButtonLabel(),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
								final DialogInterface dialog,
								final int which)
							{
							}
						}
					)
					.create();
				dlg.show();
				DialogHelper.showDialog(this, dlg);
				break;
			}
			// Accepts one or more characters from '!' to '~', which is printable ASCII without the
			// space. So "pa ss" is rejected and "p@ss" passes.
			if(!passwd.matches("[!-~]+"))
	    {
				final Dialog dlg =
					new AlertDialog.Builder(this)
					.setMessage(ResourceIds.StringIds.passwdInvalidMessage())
					.setNeutralButton(
						ResourceIds.StringIds.neutralButtonLabel(),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
								final DialogInterface dialog,
								final int which)
							{
							}
						}
					)
					.create();
				dlg.show();
				DialogHelper.showDialog(this, dlg);
				break;
			}
			isValid = true;
		}
		while(false);
		return isValid;
	}

	/**
	 * Applies the same empty and character-range checks as validatePasswd, with the SIP id
	 * messages.
	 */
	protected boolean validateSipId(final String sipId)
	{
		boolean isValid = false;
		do
		{
			if(sipId == null || sipId.length() == 0)
			{
				final Dialog dlg =
					new AlertDialog.Builder(this)
					.setMessage(ResourceIds.StringIds.sipIdEmptyMessage())
					.setNeutralButton(
						ResourceIds.StringIds.neutralButtonLabel(),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
								final DialogInterface dialog,
								final int which)
							{
							}
						}
					)
					.create();
				dlg.show();
				DialogHelper.showDialog(this, dlg);
				break;
			}
			if(!sipId.matches("[!-~]+"))
	    {
				final Dialog dlg =
					new AlertDialog.Builder(this)
					.setMessage(ResourceIds.StringIds.sipIdInvalidMessage())
					.setNeutralButton(
						ResourceIds.StringIds.neutralButtonLabel(),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
								final DialogInterface dialog,
								final int which)
							{
							}
						}
					)
					.create();
				dlg.show();
				DialogHelper.showDialog(this, dlg);
				break;
			}
			isValid = true;
		}
		while(false);
		return isValid;
	}

	/**
	 * Checks run in this order: empty, too long, too short, prefix, digits. Only the first failure
	 * is reported. A valid number has exactly 11 characters, starts with "050" and contains only
	 * digits, for example "05012345678".
	 */
	protected boolean validateTelno(final String telno)
	{
		boolean isValid = false;
		do
		{
			if(telno == null || telno.length() == 0)
			{
				final Dialog dlg =
					new AlertDialog.Builder(this)
					.setMessage(ResourceIds.StringIds.telnoEmptyMessage())
					.setNeutralButton(
						ResourceIds.StringIds.neutralButtonLabel(),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
								final DialogInterface dialog,
								final int which)
							{
									/* NOP */
							}
						}
					)
					.create();
				dlg.show();
				DialogHelper.showDialog(this, dlg);
				break;
			}

			if(telno.length() > 11)
			{
				final Dialog dlg =
					new AlertDialog.Builder(this)
					.setMessage(ResourceIds.StringIds.telnoTooLongMessage())
					.setNeutralButton(
						ResourceIds.StringIds.neutralButtonLabel(),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
								final DialogInterface dialog,
								final int which)

							{
									/* NOP */
							}
						}
					)
					.create();
				dlg.show();
				DialogHelper.showDialog(this, dlg);
				break;
			}
			if(telno.length() < 11)
			{
				final Dialog dlg =
					new AlertDialog.Builder(this)
					.setMessage(ResourceIds.StringIds.telnoTooShortMessage())
					.setNeutralButton(
						ResourceIds.StringIds.neutralButtonLabel(),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
								final DialogInterface dialog,
								final int which)

							{
									/* NOP */
							}
						}
					)
					.create();
				dlg.show();
				DialogHelper.showDialog(this, dlg);
				break;
			}
			if(!telno.startsWith("050"))
			{
				final Dialog dlg =
					new AlertDialog.Builder(this)
					.setMessage(ResourceIds.StringIds.telnoPrefixMessage())
					.setNeutralButton(
						ResourceIds.StringIds.neutralButtonLabel(),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
								final DialogInterface dialog,
								final int which)

							{
									/* NOP */
							}
						}
					)
					.create();
				dlg.show();
				DialogHelper.showDialog(this, dlg);
				break;
			}
			final int len = telno.length();
			for(int i = 0; i < len; i++)
			{
				final char ch = telno.charAt(i);
				// A break here would leave only the for loop, so the method returns false
				// directly. For example, "0501234567a" fails at its last character.
				if(ch < '0' || ch > '9')
				{
					final Dialog dlg =
						new AlertDialog.Builder(this)
						.setMessage(ResourceIds.StringIds.telnoNotDigitMessage())
						.setNeutralButton(
							ResourceIds.StringIds.neutralButtonLabel(),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(
									final DialogInterface dialog,
									final int which)

								{
										/* NOP */
								}
							}
						)
						.create();
					dlg.show();
					DialogHelper.showDialog(this, dlg);
					return false;
				}
			}
			isValid = true;
		}
		while(false);
		return isValid;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		Logger.info(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setPreferenceFragment(ResourceIds.LayoutResources.com9902Prefs());
		// Initialised here so it is ready before onResume formats the first telephone summary.
		PhoneNumberFormat.init(this);
	}

	@Override
	public void onPause()
	{
		Logger.info(TAG, "onPause");

		super.onPause();
		PreferenceManager
			.getDefaultSharedPreferences(this)
			.unregisterOnSharedPreferenceChangeListener(sharedPrefListener);
		// Called after the listener is removed, so no saving happens past this point.
		AccountResolver.notifyPaused(this);
	}

	@Override
	public void onResume()
	{
		Logger.info(TAG, "onResume");

		super.onResume();
		// A fresh store is created before loading, because loadPreferences reads from it.
		store = new ImsSettingsHandler(this);
		loadPreferences();
		// Registered after loading, so values set into widgets while loading are not saved back as
		// user changes.
		PreferenceManager
			.getDefaultSharedPreferences(this)
			.registerOnSharedPreferenceChangeListener(sharedPrefListener);
	}
}
