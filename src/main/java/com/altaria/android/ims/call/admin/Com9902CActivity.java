/*
 * Extends the account screen so that saving a telephone number also derives a nickname and a SIP
 * URI. Both are stored, and the application then reapplies its settings. On API level 33 and later
 * the password uses a dedicated dialog. The account is also reported on create and again when a
 * pause ends the screen.
 */
package com.altaria.android.ims.call.admin;

import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.altaria.android.ims.call.BaseComApplication;

import net.oblafen.SipUri;

import app.util.Logger;

import ims.ui.PrefKeys;
import ims.ui.ImsConstants;

import app.call.PasswordDialogFragment;

public class Com9902CActivity extends Com9902Activity
{
	@Override
	protected void onTelnoChanged(final String newTelno)
	{
		// An empty or null number changes nothing.
		if(newTelno != null && newTelno.length() != 0)
		{
			final String localSipId =
				store.getStringValue(ImsConstants.LABEL, PrefKeys.DOMAIN_NAME);
			// Keeps the digits after the first three, so "05012345678" gives the fixed prefix
			// followed by "12345678".
			final String nickname = "fmc"+newTelno.substring(3);
			final SipUri uri = new SipUri(
				1, nickname, localSipId, -1);
			Logger.debug("Com9902Activity",
				"onTelnoUpdate: "+
				"telno=["+newTelno+"], "+
				"nickname=["+nickname+"], "+
				"puid=["+uri+"]");
			store.setString("framework.core",
				327681,
				uri.toString());
			store.setString(ImsConstants.LABEL,
				PrefKeys.NICKNAME, nickname);
			((BaseComApplication)getApplicationContext())
				.getSettingsController().applySettings(this);
		}
	}

	@Override
	public PreferenceDialogFragmentCompat onCreatePreferenceDialog(Preference preference) {
		// From API level 33 the password gets PasswordDialogFragment; other keys and older
		// versions use the default dialog.
		if("pref_passwd".equals(preference.getKey()) && Build.VERSION.SDK_INT >= 33) {
			return PasswordDialogFragment.newInstance(preference.getKey());
		}
		return super.onCreatePreferenceDialog(preference);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PushCallUtils.storeAccountIfEnabled(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Sent only when the screen is closing, not on every pause.
		if(isFinishing())
		{
			PushCallUtils.sendAccountChanged(this);
		}
	}
}
