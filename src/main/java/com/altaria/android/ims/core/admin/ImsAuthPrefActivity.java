/*
 * Mirrors the authentication options between the default SharedPreferences behind the preference
 * screen and an ImsSettingsHandler, one key at a time. On each resume it builds a new handler and
 * pulls every option into the preferences with syncAll. It then registers a listener that pushes
 * each changed key back with syncPref(key, true). The enable-auth checkbox also enables or
 * disables the nine dependent preferences, in either direction. Text fields show only a masked
 * summary.
 */
package com.altaria.android.ims.core.admin;

import com.altaria.android.ims.call.BasePreferenceActivity;
import app.notification.ResourceRegistry;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.voip.bridge.IntentActions;
import app.voip.bridge.ImsSettingsHandler;

import app.util.Logger;

public class ImsAuthPrefActivity extends BasePreferenceActivity implements IntentActions{
    private static final String TAG = "ImsAuthPrefActivity";

    private SharedPreferences prefs;
	private	ImsSettingsHandler settings; 
	/**
	 * Registered in onResume and unregistered in onPause, so changes are pushed to the handler
	 * only while the screen is in the foreground.
	 */
	private AuthPrefChangeListener changeListener = new AuthPrefChangeListener();
    
    /**
     * isToReg picks the direction: false copies the stored option into the checkbox, and true
     * writes the checkbox state into the handler. A missing preference makes the call do nothing.
     */
    private void setCheckBoxPref(String prefKey,String optionPath,
							     int optionId,boolean isToReg){
		CheckBoxPreference pref =
	            (CheckBoxPreference)findPreferenceByKey(prefKey);
        if(pref!=null){
        	if(!isToReg){ //reg dir.--> child dir.
				boolean curValue = settings.getBoolean(optionPath,
													    optionId);
		        pref.setChecked(curValue);
        	}
			// Read after any pull, so in the pull direction this is the value that was just
			// loaded.
			boolean newValue = pref.isChecked();
        	if(isToReg){ //child dir.(newValue)--> reg dir.
				settings.setBoolean(optionPath,optionId,newValue);
        	}
        }
    }
   
    
    private void syncEditText(String prefKey,String optionPath,
            			      int optionId,boolean isToReg){
		EditTextPreference pref =
	            (EditTextPreference)findPreferenceByKey(prefKey);
       	String curValue = null;
		
        if(pref!=null){
        	if(!isToReg){ //reg dir.--> child dir.
				curValue = settings.getStringValue(optionPath,
						    				       optionId);
		        pref.setText(curValue);
		    }
			// Read back after the optional pull, so the summary reflects the current text in both
			// directions.
			curValue = pref.getText();
			// the summary shows the value masked
			String  hiddenPw = new String();
			// Example: "abc" gives a summary of "***", while null or empty text gives an empty
			// summary.
			if(curValue!=null && curValue.length() > 0){
				for(int i=0;i<curValue.length();i++)
					hiddenPw = hiddenPw + "*";
			}
			pref.setSummary(hiddenPw);
        	if(isToReg){//child dir.--> reg dir.
				// The unmasked text is what gets stored, not the summary.
				settings.setString(optionPath,optionId,curValue);
			}
        }
    }  
	/**
	 * Keys not listed here fall through with no effect. This matters because the listener passes
	 * on every key changed in the default SharedPreferences.
	 */
	private void syncPref(String prefKey,boolean isToReg)	{
	    if("pref_enable_auth".equals(prefKey)){
	    	CheckBoxPreference pref =
	                (CheckBoxPreference)findPreferenceByKey("pref_enable_auth");
	        
	        if(pref!=null){
				boolean curValue ;
				
				if(!isToReg) { //reg dir.-> child dir.
					curValue = settings.getBoolean("framework",
													131073);
			        pref.setChecked(curValue);
				} 
				
	            boolean newValue = pref.isChecked();
	            boolean bEnable = newValue?true:false;
	            
	            // Runs in both directions, so the dependents follow the checkbox both when the
	            // screen loads and when the user toggles it.
	            setPrefEnabled("pref_check_stale",bEnable);
	            setPrefEnabled("pref_digest_passwd",bEnable);
	            setPrefEnabled("pref_milenage_k",bEnable);
	            setPrefEnabled("pref_milenage_op",bEnable);
	            setPrefEnabled("pref_no_blank_auth",bEnable);
	            setPrefEnabled("pref_auth_reg_only",bEnable);
	            setPrefEnabled("pref_pauth_inv_only",bEnable);
	            setPrefEnabled("pref_shared_credential",bEnable);
	            setPrefEnabled("pref_accept_any_realm",bEnable);

	        	if(isToReg) { //child dir.(newValue)--> reg dir.
					settings.setBoolean("framework",
										131073,newValue); 
				}
	        }
	    }
	    else if("pref_check_stale".equals(prefKey)){
	    	setCheckBoxPref("pref_check_stale",
					        "framework",
					        131075,
						    isToReg);

	    }
	    else if("pref_digest_passwd".equals(prefKey)){
	    	syncEditText("pref_digest_passwd",
			             "beagle",
			             1245186,
					     isToReg);
	    }
	    else if("pref_milenage_k".equals(prefKey)){
			syncEditText("pref_milenage_k",
			          "beagle",
			          1245187,
				      isToReg);
		}
	    else if("pref_milenage_op".equals(prefKey)){
	    	syncEditText("pref_milenage_op",
			          "beagle",
			          1245188,
					  isToReg);

		} 	    
	    else if("pref_no_blank_auth".equals(prefKey)){
	    	setCheckBoxPref("pref_no_blank_auth",
					        "framework",
					        131076,
						    isToReg);
	    }
	    else if("pref_auth_reg_only".equals(prefKey)){
	    	setCheckBoxPref("pref_auth_reg_only",
					        "framework",
					        131077,
						    isToReg);
	    }
	    else if("pref_pauth_inv_only".equals(prefKey)){
	    	setCheckBoxPref("pref_pauth_inv_only",
					        "framework",
					        131078,
						    isToReg);
	    }	    
	    else if("pref_shared_credential".equals(prefKey)){
	    	setCheckBoxPref("pref_shared_credential",
					        "framework",
					        131079,
						    isToReg);
	    }
	    else if("pref_accept_any_realm".equals(prefKey)){
	    	setCheckBoxPref("pref_accept_any_realm",
					        "framework",
					        131080,
						    isToReg);
	    }	    
	}

	/**
	 * Pull-only pass. onResume runs it before registering the listener, so the checkbox and text
	 * writes it makes are not pushed back into the handler.
	 */
	private void syncAll(){
	    syncPref("pref_enable_auth",false);
	    syncPref("pref_check_stale",false);
	    syncPref("pref_digest_passwd",false);
	    syncPref("pref_milenage_k",false);
	    syncPref("pref_milenage_op",false);
	    syncPref("pref_no_blank_auth",false);
	    syncPref("pref_auth_reg_only",false);
	    syncPref("pref_pauth_inv_only",false);
	    syncPref("pref_shared_credential",false);
	    syncPref("pref_accept_any_realm",false);

	}
	
    private void setPrefEnabled(String prefKey,boolean isEnable){
        Preference pref = findPreferenceByKey(prefKey);
        if(pref!=null){
        	pref.setEnabled(isEnable);
        }
    }
 
    //Activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
    
        super.onCreate(savedInstanceState);
        setPreferenceFragment(ResourceRegistry.preferenceScreens.getAuthScreenId());
    }
    
    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
        // prefs is assigned in onResume, which always precedes onPause in the activity lifecycle.
        prefs.unregisterOnSharedPreferenceChangeListener(changeListener);    
    }
    
    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // A fresh handler is made on each resume, before syncAll reads from it.
        settings = new ImsSettingsHandler(this);
        syncAll();
        prefs.registerOnSharedPreferenceChangeListener(changeListener);
    }


    private class AuthPrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener{
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
           Logger.debug(TAG, "onSharedPreferenceChanged; key=[" + key + "]");
           
           // A null key names no preference to sync, so it is ignored.
           if(key==null) return;
           
           syncPref(key,true);
           // Any non-null key, even one with no matching branch in syncPref, sets result code
           // 1001.
           setResult(1001);
       }
    }
}
