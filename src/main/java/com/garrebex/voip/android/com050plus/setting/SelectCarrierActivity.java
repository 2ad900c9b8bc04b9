/*
 * Lets the user choose a carrier and one of its plans, then saves the choice and moves on. Stored
 * values from OssUtil are first resolved against the carrier history from CallServiceResolver.
 * applyCarrierSetting must run before applyPlanSetting because the plan lookup uses the
 * selectedCarrier it sets. Buttons open list dialogs 10 and 11, built in onCreateDialog, which
 * rewrite selectedCarrier and selectedPlan. updateNextButton recomputes whether Next is usable
 * after each change. Next saves the choice and, based on the launch extras, opens the
 * inheriting-plan screen, the main screen, or simply finishes.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.SpitzApplication;

import carrier.CarrierType;
import oss.OssUtil;
import app.call.resolver.CallServiceResolver;
import app.jaltatix.ConfigKeys.ServiceCode;
import app.util.DialogHelper;
import app.util.Logger;

import java.util.ArrayList;

public class SelectCarrierActivity extends BasicOssActivity {
   private static final String TAG = "SelectCarrierActivity";
   private Context context;
   /**
    * Read only when the screen was started with key_is_carry_on_otoku set, and forwarded to
    * SelectInheritingPlanActivity.
    */
   private CarrierType oldCarrier;
   /**
    * Either a channel id taken from the carrier history or the name of CarrierType.OTHER.
    */
   private String selectedCarrier;
   /**
    * A plan id for selectedCarrier, or null when the carrier has no plans or the user chose the
    * "other" entry.
    */
   private String selectedPlan;
   private boolean isFirstChoice;
   private boolean isCarryOnOtoku;

   /**
    * Obtained in onCreate; it supplies the carrier history, the plan lists and the default channel
    * id.
    */
   private CallServiceResolver carrierSettings = null;

   /**
    * Each history row is a String[] with the channel id at [0] and a string resource name at [1].
    * The list gets one extra last entry for the "other" choice, so a history of 2 rows gives 3
    * items, and item 2 maps to OTHER.
    */
   private Dialog createCarrierDialog() {
      final ArrayList<String[]> carrierHistory = carrierSettings.getHistory(context);
      final String[] carriers = new String[carrierHistory.size() + 1];
      for (int i = 0; i < carrierHistory.size(); i++) {
         carriers[i] = getString(getResources().getIdentifier(carrierHistory.get(i)[1], "string", getPackageName()));
      }

      carriers[carrierHistory.size()] = getString(R.string.com0220_radio04);

      final Dialog dialog =
            new AlertDialog.Builder(this).setTitle(R.string.com0220_txt03).setItems(carriers, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  final Button buttonCarrier = (Button)findViewById(R.id.com0220_btn02);
                  final String carrierName = carriers[which];
                  buttonCarrier.setText(carrierName);
                  // whether or not user choice another carrier, plan must be set again.
                  final Button buttonPlan = (Button)findViewById(R.id.com0220_btn03);
                  // The appended entry is recognised by comparing label text, and choosing it
                  // clears the plan and disables the plan button.
                  if (carrierName.equals(getString(R.string.com0220_radio04))) {
                     // background:an alien carrier or un-select
                     selectedCarrier = CarrierType.OTHER.name();
                     selectedPlan = null;
                     buttonPlan.setText("");
                     buttonPlan.setEnabled(false);
                  } else {
                     // apply new carrier
                     final String carrierChannelId = carrierHistory.get(which)[0];
                     selectedCarrier = carrierChannelId;
                     // Change selected plan
                     final ArrayList<String[]> plans = carrierSettings.queryContacts(context, carrierChannelId);
                     if (!plans.isEmpty()) {
                        // Select default(the first) plan
                        selectedPlan = plans.get(0)[0];
                        buttonPlan.setText(getString(getResources().getIdentifier(plans.get(0)[1], "string", getPackageName())));
                        buttonPlan.setEnabled(true);
                     } else {
                        selectedPlan = null;
                        buttonPlan.setText("");
                        buttonPlan.setEnabled(false);
                     }
                  }
                  updateNextButton();
               }      
            }).create();

      return dialog;
   }

   /**
    * The plan list is read for the selectedCarrier at the time the dialog is built, and
    * planNames[i] corresponds to plans.get(i), so which picks the matching plan id.
    */
   private Dialog createPlanDialog() {
      final ArrayList<String[]> plans = carrierSettings.queryContacts(context, selectedCarrier);
      final String[] planNames = new String[plans.size()];

      for (int i = 0; i < plans.size(); i++) {
         final String[] planSetting = plans.get(i);
         planNames[i] = getString(getResources().getIdentifier(planSetting[1], "string", getPackageName()));
      }

      final Dialog dialog =
            new AlertDialog.Builder(this).setTitle(R.string.com0220_txt04).setItems(planNames, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  final Button buttonPlan = (Button)findViewById(R.id.com0220_btn03);
                  buttonPlan.setText(planNames[which]);
                  selectedPlan = plans.get(which)[0];

                  updateNextButton();
               }      
            }).create();

      return dialog;
   }

   /**
    * OTHER enables Next with no plan; any other carrier needs both a carrier and a plan, for
    * example carrier X with a null plan leaves Next disabled.
    */
   private void updateNextButton() {
      // Decide enabled Next button
      final Button buttonNext = (Button)findViewById(R.id.com0220_btn01);
      boolean enabled = false;
      if (CarrierType.OTHER.name().equals(selectedCarrier)) {
        enabled = true;
      } else if ((selectedCarrier == null) || (selectedPlan == null)) {
         enabled = false;
      } else {
        enabled = true;
      }
      buttonNext.setEnabled(enabled);
   }

   /**
    * Maps a stored carrier to a displayed label and a selectedCarrier. NONE, null or empty falls
    * back to the resolver's channel id, and then to OTHER if that is null.
    */
   private void applyCarrierSetting(String currentCarrier) {
      Logger.debug(TAG, "Current selected carrier(from ImsSettings)=[" + currentCarrier + "]");

      final Button buttonCarrier = (Button)findViewById(R.id.com0220_btn02);
      int carrierResId = 0;
      if (CarrierType.NONE.name().equals(currentCarrier) || (currentCarrier == null) || (currentCarrier.length() == 0)) {
         String channelId = carrierSettings.getChannelId(context);
         if (channelId == null) {
            channelId = CarrierType.OTHER.name();
         }
         currentCarrier = channelId;
      }
      if (currentCarrier.equals(CarrierType.OTHER.name())) {
         carrierResId = R.string.com0220_radio04;
         selectedCarrier = currentCarrier;
      } else {
         // The loop does not stop at the first match, so if an id appears twice the last matching
         // row decides the label.
         for (String[] carrier : carrierSettings.getHistory(context)) {
            if (currentCarrier.equals(carrier[0])) {
               // Background:a user carrier
               selectedCarrier = currentCarrier;
               carrierResId = getResources().getIdentifier(carrier[1], "string", getPackageName());
            }
         }
      }
      // Reached when the id is not in the history, or when its resource name does not resolve,
      // because getIdentifier returns 0 for unknown names. Example: stored NONE and a channel id
      // missing from the history end up as OTHER.
      if (carrierResId == 0) {
         // apply default carrier setting
         carrierResId = R.string.com0220_radio04;
         selectedCarrier = CarrierType.OTHER.name();
      }

      buttonCarrier.setText(carrierResId);

      updateNextButton();
   }

   /**
    * Depends on selectedCarrier having been set by applyCarrierSetting. A null or empty stored
    * plan picks the carrier's first plan. A plan id not in the list resets the carrier to OTHER as
    * well as clearing the plan.
    */
   private void applyPlanSetting(String currentPlan) {
      Logger.debug(TAG, "Current selected plan(from ImsSettings)=[" + currentPlan + "]");

      final Button buttonPlan = (Button)findViewById(R.id.com0220_btn03);
      final ArrayList<String[]> plans = carrierSettings.queryContacts(context, selectedCarrier);
      if (plans.isEmpty()) {
         // the selected carrier has no plans
         buttonPlan.setText("");
         buttonPlan.setEnabled(false);
         selectedPlan = null;

         updateNextButton();
         return;
      }

      int planResId = 0;
      if ((currentPlan == null) || (currentPlan.length() == 0)) {
         // apply default plan setting
         currentPlan = plans.get(0)[0];
         final String[] planSetting = plans.get(0);
         planResId = getResources().getIdentifier(planSetting[1], "string", getPackageName());
      } else {
         for (String[] plan : plans) {
            if (currentPlan.equals(plan[0])) {
               planResId = getResources().getIdentifier(plan[1], "string", getPackageName());
            }
         }
      }

      if (planResId != 0) {
         buttonPlan.setText(planResId);
         selectedPlan = currentPlan;
         buttonPlan.setEnabled(true);
      } else {
         // unknown plan: fall back to the other carrier
         buttonPlan.setText("");
         selectedPlan = null;
         buttonPlan.setEnabled(false);
         selectedCarrier = CarrierType.OTHER.name();
         final Button buttonCarrier = (Button)findViewById(R.id.com0220_btn02);
         buttonCarrier.setText(R.string.com0220_radio04);
      }

      updateNextButton();
   }

   @Override
   protected ServiceCode getStateListener() {
      return ServiceCode.COM0220;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      Logger.debug(TAG, "onCreate");
      super.onCreate(savedInstanceState);
      setContentView(R.layout.com0220);
      context = this;

      // Defaults to true when the extra is missing; the back key is disabled only when this is not
      // the first choice.
      isFirstChoice = this.getIntent().getBooleanExtra("key_is_first_choice", true);
      if (!isFirstChoice) {
         disableBackKey();
      }

      isCarryOnOtoku = this.getIntent().getBooleanExtra("key_is_carry_on_otoku", false);
      if (isCarryOnOtoku) {
         oldCarrier = OssUtil.getOssPlan(context);
      }

      carrierSettings = (CallServiceResolver)SpitzApplication.getObject(2);

      // Apply currently stored values
      applyCarrierSetting(OssUtil.getCarrier(context));
      applyPlanSetting(OssUtil.getPlan(context));

      // Add listeners for the next button
      final Button buttonNext = (Button)findViewById(R.id.com0220_btn01);
      buttonNext.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            final Context c = SelectCarrierActivity.this;
            Logger.info(TAG, "mCurrentCarrier = " + selectedCarrier + " mCurrentPlan = " + selectedPlan);

            // Store Carrier & Plan
            OssUtil.updateCarrier(c, selectedCarrier);
            // When no plan is selected, the plan already stored is left as it is rather than
            // cleared.
            if (selectedPlan != null) {
               OssUtil.updatePlan(c, selectedPlan);
            }

            // ready to carry on otoku service
            Logger.debug(TAG, "isFirstChoice=[" + isFirstChoice + "], isCarryOnOtoku=[" + isCarryOnOtoku + "]");
            // Only a first-choice launch navigates onward; any other launch just closes and
            // returns to the caller.
            if (isFirstChoice) {
               if (isCarryOnOtoku) {
                  final Intent intent = new Intent(SelectCarrierActivity.this, SelectInheritingPlanActivity.class);
                  intent.putExtra("key_is_old_carrier", oldCarrier);
                  startActivity(intent);
               } else { // if otoku service is not carried on, let's go to the main screen immediately.
                  OssUtil.startMainActivityWithDialerTab(c);
               }
            } else { // otherwise just close this screen
               finish();
            }
         }
      });

      // Add listeners for a carrier button
      final Button buttonCarrier = (Button)findViewById(R.id.com0220_btn02);
      buttonCarrier.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // pops up a Dialog to select a carrier
            DialogHelper.showDialog(SelectCarrierActivity.this, 10, null);
         }
      });

      // Add listeners for a plan button
      final Button buttonPlan = (Button)findViewById(R.id.com0220_btn03);
      buttonPlan.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Skips the dialog when the current carrier has no plans, which also covers OTHER when
            // the resolver returns an empty list for it.
            if (carrierSettings.queryContacts(context, selectedCarrier).isEmpty()) {
               // don't pop up a list when this carrier has no plan.
               return;
            }
            // pops up a Dialog to select a plan
            DialogHelper.showDialog(SelectCarrierActivity.this, 11, null);
         }
      });

   }

   @Override
   protected void onDestroy() {
      Logger.debug(TAG, "onDestroy");
      super.onDestroy();
   }

   @Override
   protected void onPause() {
      Logger.debug(TAG, "onPause");
      super.onPause();
   }

   @Override
   protected void onRestart() {
      Logger.debug(TAG, "onRestart");
      super.onRestart();
   }

   @Override
   protected void onResume() {
      Logger.debug(TAG, "onResume");
      super.onResume();

      // Apply currently stored values
      applyCarrierSetting(OssUtil.getCarrier(context));
      applyPlanSetting(OssUtil.getPlan(context));
   }

   @Override
   protected void onStart() {
      Logger.debug(TAG, "onStart");
      super.onStart();
   }

   @Override
   protected void onStop() {
      Logger.debug(TAG, "onStop");
      super.onStop();
   }

   @Override
   public Dialog onCreateDialog(int id, Bundle bundle, DialogHelper helper) {
      switch (id) {
         case 10: // carrier selection
            return createCarrierDialog();
         case 11: // plan selection
            return createPlanDialog();
         default:
            return super.onCreateDialog(id, bundle, helper);
      }
   }
}
