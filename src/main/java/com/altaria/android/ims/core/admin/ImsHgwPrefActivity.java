/*
 * Binds the home-gateway options on a preference screen to an ImsSettingsHandler. onResume builds
 * the handler, refreshes the phone-number field and pulls every option into its preference with
 * refreshAllPrefs. It then registers a listener that writes each changed key back through
 * syncPref(key, true). The mode checkbox gates the other four preferences, enabling them only when
 * it is checked. Text, integer and list helpers also set summaries that mark " (default)" when the
 * value matches what the handler's getString or getInt returns; terminal types are compared after
 * MediaType.parseMediaType.
 */
package com.altaria.android.ims.core.admin;

import com.altaria.android.ims.call.BasePreferenceActivity;
import app.notification.ResourceRegistry;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import app.voip.bridge.IntentActions;
import app.voip.bridge.ImsSettingsHandler;

import app.util.Logger;

import app.register.MediaType;

public class ImsHgwPrefActivity extends BasePreferenceActivity implements IntentActions {
    private static final String TAG = "ImsHgwPrefActivity";
    
    private SharedPreferences prefs;
	private	ImsSettingsHandler settings; 
    private final HgwPrefChangeListener changeListener = new HgwPrefChangeListener();


    /**
     * Absent preferences are skipped, so a screen lacking one of these keys does not fail here.
     */
    private void setPrefEnabled(String prefKey,boolean isEnable){
        Preference pref = findPreferenceByKey(prefKey);
        if(pref!=null){
        	pref.setEnabled(isEnable);
        }
    }
    
    /**
     * Returns the checkbox state after syncing, or false when the preference is absent. syncPref
     * uses this value to gate the dependent preferences.
     */
    private boolean syncCheckBox(String prefKey,String umapKey,
    		                   int umapId, boolean isToSettings){
		CheckBoxPreference pref =
                (CheckBoxPreference)findPreferenceByKey(prefKey);
	    boolean newVal = false;
	    
        if(pref!=null){
           if(!isToSettings){ //from settings to checkbox
				boolean curValue = settings.getBoolean(umapKey,
													   umapId);
	            pref.setChecked(curValue);
            }
			newVal = pref.isChecked();
            if(isToSettings){ //from checkbox to settings
			   settings.setBoolean(umapKey,umapId,newVal);    		
            }
        }
        return newVal;    
    }
      
    private void syncIntPref(String prefKey,String umapKey,
    						int umapId,boolean isToSettings){
    	EditTextPreference pref =
                (EditTextPreference)findPreferenceByKey(prefKey);
        int defaultVal = 0;
        
        if(pref!=null){	
			if(!isToSettings){
	           defaultVal = settings.getIntValue(umapKey,
											     umapId);
	           pref.setText(Integer.toString(defaultVal));
            }
            // The getInt value counts as the default. Preference text that does not parse as an
            // int is not synced.
            int cur_value = settings.getInt(umapKey,
				  							umapId);
            String newValue = pref.getText();
            int    newVal;
            try {
                newVal = Integer.valueOf(newValue);
            } catch (NumberFormatException e) {
                // Logs and returns before the summary is set and before anything is stored.
                Logger.debug(TAG, "invalid int value for " + prefKey);
                return;
            }
            if(newVal==cur_value){
			   newValue = newValue + " (default)";
            }
		    pref.setSummary(newValue);
            if(isToSettings)
			   settings.setInt(umapKey,umapId,newVal);    		
        }
        return;
    }
    
   
    /**
     * Always returns -1. Syncs the single list keyed "pref_ngn_terminal_type" against path
     * "framework.core", id 65548, in the direction isToSettings gives.
     */
    private int syncTerminalType(boolean isToSettings){
		ListPreference  pref = (ListPreference)findPreferenceByKey("pref_ngn_terminal_type");
		String  defaultVal = "";
        
        if(pref!=null){
			if(!isToSettings){
	            defaultVal = settings.getStringValue("framework.core",
												 	 65548);
	            pref.setValue(defaultVal);
	        }
            // Replaces the pulled value so the default check compares against getString.
            defaultVal = settings.getString(  "framework.core", 
										    65548);
            String   newValue = pref.getValue();
            String   sTitle    = pref.getEntry().toString();

            // Compared after MediaType.parseMediaType, so different strings that parse to the same
            // media type still count as the default.
            if(MediaType.parseMediaType(newValue)==
				MediaType.parseMediaType(defaultVal)){
               sTitle = sTitle + " (default)";
            }
    		pref.setSummary(sTitle);

			if(isToSettings)
			   settings.setString("framework.core",
							      65548,newValue);    		
	       
        }
        return(-1);

    }

    /**
     * Like syncIntPref but for free text with no parsing. In the push direction any text is
     * stored, including null.
     */
    private void updateEditTextPref(String prefKey,
             String umapKey,int umapId,boolean isToSettings){
    	EditTextPreference pref =
                (EditTextPreference)findPreferenceByKey(prefKey);
             String  curValue = null;
             String  settingsValue = null;

             if(pref!=null){
            	 if(!isToSettings){
      				settingsValue = settings.getStringValue(umapKey,
					    							umapId);
					pref.setText(settingsValue);
				 }
				//compare the pref value with the default value
				settingsValue = settings.getString(umapKey,
							    					 umapId);
				curValue = pref.getText();
				String summary = curValue;

				// TextUtils.equals handles null and treats two nulls as equal.
				if(TextUtils.equals(curValue,settingsValue)){
				   summary = curValue + " (default)";
			    }
				pref.setSummary(summary);
				if(isToSettings){ 
				   settings.setString(umapKey,umapId,curValue);
			    }
            }
    
    }

    protected void setScreen(int screenId){
    	setPreferenceFragment(screenId);
    }

	/**
	 * Pull pass over the five keys. Mode comes first, and its branch re-applies the enabled state
	 * of the other four.
	 */
	protected void refreshAllPrefs() {
		syncPref("pref_ngn_mode",false);
		syncPref("pref_ngn_http_addr",false);
		syncPref("pref_ngn_http_port",false);
		syncPref("pref_ngn_terminal_type",false);
		syncPref("pref_ngn_hgw_telnum",false);

    }

	/**
	 * Keys outside these five are ignored; the listener forwards every key changed in the default
	 * SharedPreferences.
	 */
	protected void syncPref(String prefKey,boolean isToSettings) {
 	   if("pref_ngn_mode".equals(prefKey)){
		   boolean bEnable = syncCheckBox("pref_ngn_mode",
				    			          "framework.core",
				    			          131077,			    		
  				                          isToSettings);
		   // When the mode is unchecked or its preference is absent, the four dependents are
		   // disabled.
		   setPrefEnabled("pref_ngn_http_addr",bEnable);
		   setPrefEnabled("pref_ngn_http_port",bEnable);
		   setPrefEnabled("pref_ngn_terminal_type",bEnable);
		   setPrefEnabled("pref_ngn_hgw_telnum",bEnable);
	    }
 	   else if("pref_ngn_http_addr".equals(prefKey)) {
			updateEditTextPref("pref_ngn_http_addr",
	   		               "framework.core",
	   		               196617,
						   isToSettings);
       }
	   else if("pref_ngn_http_port".equals(prefKey)) {
		    syncIntPref("pref_ngn_http_port",
			            "framework.core",
			            65547,
		                isToSettings);
	   }
	   else if("pref_ngn_terminal_type".equals(prefKey)) {
		   syncTerminalType(isToSettings);
	   }
	   else if("pref_ngn_hgw_telnum".equals(prefKey)) {
		   updateEditTextPref("pref_ngn_hgw_telnum",
		   		              "framework.core",
		   		              196625,
							  isToSettings);
	   }
   }

    //Activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        
        super.onCreate(savedInstanceState);
        setScreen(ResourceRegistry.preferenceScreens.getHgwScreenId());
    }
    
    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(changeListener);    
    }
    
    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        settings = new ImsSettingsHandler(this);
        // Runs before refreshAllPrefs and before the listener is registered, so the text set here
        // is not pushed back into the handler.
        EditTextPreference pref =
                (EditTextPreference)findPreferenceByKey("pref_ngn_hgw_telnum");
        if ( pref!=null) {
        	String settingsValue = settings.getStringValue("framework.core",
					    					               196625);
			String curValue = pref.getText();
			//push the stored number into the preference and its edit dialog
			if(settingsValue!=null && !settingsValue.equals(curValue)) {
				pref.setText(settingsValue);
				// The listener reads the handler again each time the edit dialog binds, so the
				// dialog shows the number stored at that moment rather than the text captured
				// here.
				pref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() { 
					@Override
					public void onBindEditText(@NonNull EditText editText) {
						editText.setText(settings.getStringValue("framework.core",
								                                 196625));
					}
				});
				 
			}
		}
        refreshAllPrefs();
        // Registered last, after all the pull writes are done.
        prefs.registerOnSharedPreferenceChangeListener(changeListener);
    }

    private class HgwPrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
           Logger.debug(TAG, "onSharedPreferenceChanged; key=[" + key + "]");
           
           if(key==null) return;
           
           syncPref(key,true);
           // Set for any non-null key, whether or not syncPref matched it.
           setResult(1001);
       }
    }

}
