/*
 * Keeps the core registration and daemon preferences in step with an ImsSettingsHandler. onResume
 * creates the handler, syncAll copies every stored option into its preference, and the registered
 * listener later sends each changed key back through syncPref(key, true). Helpers handle
 * checkboxes, integer text fields and list choices by type. The integer and list helpers also
 * write a summary that appends " (default)" when the chosen value equals the one the handler's
 * getInt or getString returns. Registration package choices are compared with
 * FeatureMode.sameMode.
 */
package com.altaria.android.ims.core.admin;

import com.altaria.android.ims.call.BasePreferenceActivity;
import app.notification.ResourceRegistry;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import app.voip.bridge.IntentActions;
import app.voip.bridge.ImsSettingsHandler;

import app.util.Logger;

import app.register.FeatureMode;

import sip.core2.PrefValueParser;

public class ImsCorePrefActivity extends BasePreferenceActivity implements IntentActions {
    private static final String TAG = "ImsCorePrefActivity";

    private SharedPreferences prefs;
	private	ImsSettingsHandler settings; 
    /**
     * Active only between onResume and onPause.
     */
    private final CorePrefChangeListener changeListener = new CorePrefChangeListener();

    /**
     * Returns the checkbox state after the sync, or false when the preference is absent. Callers
     * here ignore the result.
     */
    private boolean syncCheckBox(String prefKey,String umapKey,
    		                   int umapId, boolean isTosettings){
		CheckBoxPreference pref =
                (CheckBoxPreference)findPreferenceByKey(prefKey);
	    boolean newVal = false;
	    
        if(pref!=null){
           if(!isTosettings){ //from settings to checkbox
				boolean curValue = settings.getBoolean(umapKey,
													   umapId);
	            pref.setChecked(curValue);
            }
			newVal = pref.isChecked();
            if(isTosettings){ //from checkbox to settings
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
			// Pull direction: the stored int is written into the field as decimal text, so 3600
			// becomes "3600".
			if(!isToSettings){
	           defaultVal = settings.getIntValue(umapKey,
											     umapId);
	           pref.setText(Integer.toString(defaultVal));
            }
            // Example: if getInt gives 3600 and the field holds "3600", the summary reads "3600
            // (default)"; "1800" shows as plain "1800".
            int cur_value = settings.getInt(umapKey,
				  							umapId);
            String newValue = pref.getText();
            // Preference text that is not a decimal int is not synced, because Integer.valueOf
            // throws on null or non-numeric text.
            int newVal;
            try {
                newVal = Integer.valueOf(newValue);
            } catch (NumberFormatException e) {
                return;
            }
            if(newVal==cur_value){
			   newValue = newValue + " (default)";
            }
		    pref.setSummary(newValue);
            // Only reached when the text parsed, so the handler never receives a value from
            // unparseable text.
            if(isToSettings)
			   settings.setInt(umapKey,umapId,newVal);    		
        }
        return;
    }
    
    /**
     * Always returns -1, and the result is not used here.
     */
    private int syncListPref(String prefKey,String umapKey,
    					     int umapId,boolean isToSettings){
    	ListPreference pref =
                (ListPreference)findPreferenceByKey(prefKey);
       String defaultVal = "";
        
       if(pref!=null){
			if(!isToSettings){
	            defaultVal = settings.getStringValue(umapKey,
											         umapId);
	            pref.setValue(defaultVal);
			}
            // defaultVal is overwritten here, so the comparison uses getString's value, not the
            // getStringValue result that seeded the pull.
            defaultVal = settings.getString(umapKey, 
    	                            				umapId);
            String   newValue = pref.getValue();
            // The summary shows the entry label of the selected value rather than the raw value.
            String   sTitle    = pref.getEntry().toString();

            // Both sides go through PrefValueParser.parseValue, so two strings count as matching
            // when they parse to the same int.
            int      iNewVal  = PrefValueParser.parseValue(newValue);
            int      iDefVal  = PrefValueParser.parseValue(defaultVal);
    
            if(iNewVal == iDefVal){
               sTitle = sTitle + " (default)";
            }
            pref.setSummary(sTitle);
            if(isToSettings)
			    settings.setString(umapKey,umapId,newValue);    		
        }
        return(-1);
    }


    
    /**
     * Same flow as syncListPref, for the single list keyed "pref_reg_pkg". Here
     * FeatureMode.sameMode decides whether the choice is marked as the default.
     */
    private int syncRegPkg(boolean isToSettings){
		ListPreference regPkg=(ListPreference)findPreferenceByKey("pref_reg_pkg");
		String  defaultVal = "";
        
        if(regPkg!=null){
			if(!isToSettings){
	            defaultVal = settings.getStringValue("framework.core",
												65538);
	            regPkg.setValue(defaultVal);
	        }
            defaultVal = settings.getString(  "framework.core", 
										    65538);
            String   newValue = regPkg.getValue();
            String   sTitle    = regPkg.getEntry().toString();

            if(FeatureMode.sameMode(newValue, defaultVal)){
               sTitle = sTitle + " (default)";
            }
    		regPkg.setSummary(sTitle);

			if(isToSettings)
			   settings.setString("framework.core",
							      65538,newValue);    		
	       
        }
        return(-1);

    }

    /**
     * All screen selection goes through this method, so a subclass can override it to show a
     * different screen.
     */
    protected void setScreen(int screenId){
    	setPreferenceFragment(screenId);
    }
    
    /**
     * Routes one key to its helper with the matching handler path and id. Unknown keys are
     * ignored, since the listener forwards every key changed in the default SharedPreferences.
     */
    protected void syncPref(String key,boolean isToSettings){
       if("pref_reg_pkg".equals(key)){
          syncRegPkg(isToSettings);
       }
       else if("pref_clear_reg".equals(key)){
          syncCheckBox("pref_clear_reg",
    		           "framework.core",
                       131073,
	    			   isToSettings);
       }
       //pref key for registration expire time.
       else if("pref_reg_expires".equals(key)){
		    syncIntPref("pref_reg_expires",
				        "framework.core",
				        65539,
					    isToSettings);
       }       
       //pref key for pref Ident.
       else if("pref_pref_tag".equals(key)){
    		syncListPref( "pref_pref_tag",
		                  "framework.core",
		                  65541,
		                  isToSettings);
       }
       //pref key for path Ident.
       else if("pref_path_tag".equals(key)){
   			syncListPref("pref_path_tag",
		                 "framework.core",
		                 65542,
		                 isToSettings);    	  
	             
       }
       //pref key for use Allow header.
       else if("pref_use_allow".equals(key)){
    		syncCheckBox("pref_use_allow",
			             "framework.core",
			             131074,
		                 isToSettings);    	  	       
       }
       //pref key for use Expires header.
       else if("pref_use_expires".equals(key)){
    		syncCheckBox("pref_use_expires",
		                 "framework.core",
		                 131075,
		                 isToSettings);    	  	       
       } 
       //pref key for Daemon recovery mechanism. 
       else if("pref_daemon_recovery".equals(key)){
		   syncIntPref("pref_daemon_recovery",
		               "framework.core",
		               65545,
					   isToSettings);	      
	   } 
	   //pref key for Daemon waiting time.
       else if("pref_daemon_wait".equals(key)){
		   syncIntPref("pref_daemon_wait",
		               "framework.core",
		               65554,
					   isToSettings);	      
       }	    
       //pref key for Default retry time.
       else if("pref_default_retry".equals(key)){
	    	syncIntPref("pref_default_retry",
				        "framework.core",
				        65546,
					    isToSettings);
   
       }
       //pref key for auto-restart
       else if("pref_auto_boot".equals(key)){
		   syncCheckBox("pref_auto_boot",
			    		"framework.core",
			    		131076,			    		
				        isToSettings);
  
       }
       //pref key for WifiLock
       else if("pref_wifi_lock".equals(key)){
		   syncCheckBox("pref_wifi_lock",
		 				"framework.core",
		 				131078,
				 		isToSettings);
            
       }
    }
    
    /**
     * Pull pass over all twelve keys. onResume runs it before registering the listener, so the
     * writes it makes into the preferences are not echoed back into the handler.
     */
    protected void syncAll(){
	    syncPref("pref_reg_pkg",false);
	    syncPref("pref_clear_reg",false);
	    syncPref("pref_reg_expires",false);
	    syncPref("pref_pref_tag",false);
	    syncPref("pref_path_tag",false);
	    syncPref("pref_use_allow",false);
	    syncPref("pref_use_expires",false);
	    syncPref("pref_daemon_recovery",false);
	    syncPref("pref_daemon_wait",false);
	    syncPref("pref_default_retry",false);
		syncPref("pref_auto_boot",false);	    	
	    syncPref("pref_wifi_lock",false);
    }

    
    //Activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        
        super.onCreate(savedInstanceState);
        // super.onCreate runs first, so the fragment manager and the attach listener are set up
        // before the screen fragment is added.
        setScreen(ResourceRegistry.preferenceScreens.getCorePrefScreenId());
    }
    
    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
        // prefs was set in onResume, which always precedes onPause.
        prefs.unregisterOnSharedPreferenceChangeListener(changeListener);    
    }
    
    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // A new handler is made on each resume, before syncAll reads from it.
        settings = new ImsSettingsHandler(this);
        syncAll();
        prefs.registerOnSharedPreferenceChangeListener(changeListener);
    }

    private class CorePrefChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener{
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
           Logger.debug(TAG, "onSharedPreferenceChanged; key=[" + key + "]");
           
           if(key==null) return;
           
           // Pushes the one changed key, then sets result code 1001 for any non-null key, matched
           // or not.
           syncPref(key,true);
           setResult(1001);
       }
    }
}
