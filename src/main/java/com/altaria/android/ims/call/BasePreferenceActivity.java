/*
 * Hosts a preference screen in a PreferenceHostFragment placed in the activity's content view and
 * gives subclasses key lookups into it. setPreferenceFragment adds that fragment at most once. The
 * attach listener set up in onCreate stores it in preferenceHost whenever it attaches, including
 * after recreation. Until then findPreferenceByKey and getRootPreferenceScreen return null. The
 * host and dialog callbacks are left empty for subclasses to override.
 */
package com.altaria.android.ims.call;

import app.notification.ResourceRegistry;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.util.DialogHelper;
import app.util.Logger;

public abstract class BasePreferenceActivity extends AppCompatActivity implements PreferenceHostFragment.PreferenceHostListener,
      DialogHelper.DialogCallbacks {
   private static final String TAG = "BasePreferenceActivity";
   /**
    * Set false in the constructor and never changed here, so the Logger calls it guards stay off.
    */
   private boolean debug;
   private PreferenceHostFragment preferenceHost;

   public BasePreferenceActivity() {
      debug = false;
   }

   /**
    * Returns null while no PreferenceHostFragment has attached, so every caller must check the
    * result.
    */
   protected Preference findPreferenceByKey(CharSequence key) {
      return preferenceHost != null ? preferenceHost.findPreference(key) : null;
   }

   /** The root of the shown preferences, or null until a PreferenceHostFragment has attached. */
   protected PreferenceScreen getRootPreferenceScreen() {
      return preferenceHost != null ? preferenceHost.getPreferenceScreen() : null;
   }

   public void setPreferenceFragment(int preferenceResId) {
      Fragment fragment = getSupportFragmentManager()
                                .findFragmentById(android.R.id.content);

      if (debug) {
         Logger.log(TAG,
            "setPreferenceFragment: " + preferenceResId + " fragment: " + fragment);
      }

      // A fragment already in android.R.id.content, such as one restored after recreation, is
      // kept. Repeated calls therefore never stack a second host.
      if (fragment != null)
         return;

      Bundle args = new Bundle();
      // The screen's resource id reaches the fragment only through its arguments, under this key.
      args.putInt("preference_resource",
         preferenceResId);
      fragment = new PreferenceHostFragment();
      fragment.setArguments(args);
      getSupportFragmentManager()
            .beginTransaction()
            .replace(android.R.id.content, fragment)
            .commit();
   }

   @Override
   public void onHostReady() {
   }

   @Override
   public PreferenceDialogFragmentCompat onCreatePreferenceDialog(Preference preference) {
      return null;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      if (debug) {
         Logger.log(TAG, "onCreate: " + savedInstanceState);
      }

      // The theme is applied before super.onCreate so it is in effect when the views are created.
      setTheme(ResourceRegistry.noIdsHolder.getThemeId());
      // Registered before super.onCreate, which restores saved fragments, so a host restored there
      // is also caught and stored in preferenceHost.
      getSupportFragmentManager()
            .addFragmentOnAttachListener(new FragmentOnAttachListener() {
               @Override
               public void onAttachFragment(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
                  if (fragment instanceof PreferenceHostFragment) {
                     if (BasePreferenceActivity.this.debug) {
                        Logger.log(TAG, "onAttachFragment");
                     }

                     BasePreferenceActivity.this.preferenceHost = (PreferenceHostFragment)fragment;
                  }

               }
            });
      super.onCreate(savedInstanceState);
      if (this.getSupportActionBar() != null) {
         this.getSupportActionBar().show();
      }

   }

   @Override
   public void onViewInflated(View rootView) {
   }

   /**
    * Builds the dialog with the given id that DialogHelper shows for this screen; none here.
    */
   @Override
   public Dialog onCreateDialog(int id, Bundle args, DialogHelper dialogHelper) {
      return null;
   }
}
