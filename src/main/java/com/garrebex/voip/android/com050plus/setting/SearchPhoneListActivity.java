/*
 * Runs a search for a 050 number by its last four digits and lets the user pick the result. The
 * search button is enabled only while the field holds exactly four characters. A click clears the
 * previous result and starts an asynchronous "compatibility" request through RequestTask.
 * SearchResponseListener then checks the response, shows the single returned number in the list,
 * or shows an error or message. Tapping the listed number stores it in encrypted preferences and
 * opens EnterCustomerInformationActivity.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.garrebex.voip.android.com050plus.R;

import app.phone.PhoneListAdapter;
import app.oss.OssHttpException;
import app.oss.RequestTask;
import app.oss.ResponseListener;
import oss.FieldErrorDisplay;
import app.form.ApiRequest;
import app.auth.No050Record;
import app.auth.BasicOssHttpResponse.ErrorCode;
import app.auth.BasicOssHttpResponse.ListType;
import app.jaltatix.ConfigKeys.ServiceCode;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchPhoneListActivity extends BasicOssActivity {

   private static final String TAG = "SearchPhoneListActivity";

   private EditText phoneEditText;
   private Button searchButton;
   /**
    * Holds what the list shows: one empty string after onCreate, then at most the one number added
    * after a successful search.
    */
   private PhoneListAdapter resultAdapter;

   /**
    * Handles the search button: it resets the result area, then sends the lookup built from the
    * typed digits.
    */
   private class SearchButtonListener implements View.OnClickListener {
      @Override
      public void onClick(final View v) {
         Logger.info(TAG, "[Search] is pushed.");

         // The label and list are hidden and the adapter emptied before the request starts, so an
         // earlier result or the initial empty entry is not shown while a new search is pending or
         // if it fails.
         findViewById(R.id.com0206_textview).setVisibility(View.GONE);
         findViewById(R.id.com0206_listview).setVisibility(View.GONE);
         resultAdapter.clear();

         final HashMap<String, String> params = buildRequestParams();
         // A fresh RequestTask is created and stored for each click, with the search button as its
         // related view list and this class's listener to receive the outcome.
         setOssSession(new RequestTask(SearchPhoneListActivity.this, new SearchResponseListener(), buildButtonList()));
         getOssSession().start(new ApiRequest(SearchPhoneListActivity.this, createHttpClient(), "compatibility", params));
      }

   }

   /**
    * Turns the parsed response into UI: a result row, an error dialog, a message or a field error,
    * depending on the validation outcome and the response or error code.
    */
   private class SearchResponseListener implements ResponseListener {

      @Override
      public void onResponse(Map<String, Object> respMap) {
         Logger.info(TAG, "Received TelNoRequester response.");
         final No050Record tResp = new No050Record((HashMap)respMap);

         switch (validateOssResponse(tResp)) {
            case NO_ERR:
               final Integer tel050Cnt = tResp.getNo050Cnt();
               // A successful response is accepted only if the declared count is present, non-zero
               // and equal to the number of entries actually returned; a missing count or a
               // mismatch such as 2 declared but 1 returned is reported as a bad response.
               if (tel050Cnt == null) {
                  Logger.warn(TAG, "Invalid data. NumOf050TelCount is nothing.");
                  showErrorResource(R.string.oss_app_err_bad_response_9710, ServiceCode.COM0601);
               } else if (tel050Cnt.intValue() == 0) {
                  Logger.warn(TAG, "NumOf050TelCount is zero.");
                  showMessageResource(R.string.oss_err_code_msg_e0036_no_code);
               } else if (tel050Cnt.intValue() != tResp.countNo050()) {
                  Logger.warn(TAG, "Invalid data. NumOf050TelCount=[" + tResp.getNo050Cnt() + "], NumOf050Tel=[" + tResp.countNo050() + "]");
                  showErrorResource(R.string.oss_app_err_bad_response_9710, ServiceCode.COM0601);
               } else {
                  // Only entry 0 is added, even when the count is greater than one.
                  resultAdapter.add(tResp.getNo050(0));
                  findViewById(R.id.com0206_textview).setVisibility(View.VISIBLE);
                  findViewById(R.id.com0206_listview).setVisibility(View.VISIBLE);
               }

               // hide a keyboard
               hideKeyboard();
               break;

            case EXCEPTIONAL_RESP_CD:
               // Of the unusual response codes, only E4000 produces a dialog; every other code is
               // ignored.
               switch (tResp.getResponseCode()) {
                  case E4000:
                     showErrorResource(tResp.getResponseCode().getMessageId(), ServiceCode.COM0201);
                     break;
                  default:
                     // NOP
               }
               break;
            case EXCEPTIONAL_ERR_CD:
               final ErrorCode tErrCd = tResp.getErrorCode();
               switch (tErrCd) {
                  case E0071:
                  case E0072:
                  case E0035:
                     // The raw error code is formatted into the generic error text rather than
                     // mapped to its own message.
                     showError(String.format(getString(R.string.oss_app_err_default_msg), tResp.getErrCd()), ServiceCode.COM0601);
                     break;
                  case E0021:
                  case E0022:
                  case E0023:
                     final FieldErrorDisplay tErrDisp = new FieldErrorDisplay(SearchPhoneListActivity.this);
                     // These input-validation codes are shown against the digit field area
                     // (com0206_mtxt01 inside com0206_root) instead of as a dialog.
                     tErrDisp.showError(tErrDisp.new ValidationError(0, getString(tErrCd.getMessageId())), R.id.com0206_root, R.id.com0206_mtxt01);
                     break;
                  case E0036:
                     showMessageResource(tErrCd.getMessageId());
                     break;
                  default:
                     // NOP
               }
            default:
               // NOP
         }
      }

      @Override
      public void onError(OssHttpException exception) {
         Logger.error(TAG, "Failed to send TelNoRequester. ", exception);

         // Transport failures are handed to the shared request handler from the base activity; no
         // screen state is changed here.
         createRequestHandler().handle(exception);
      }
   }

   private final TextWatcher textWatcher = new TextWatcher() {
      public void afterTextChanged(Editable s) {}
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         // Exactly four characters are required: with 3 or 5 characters the button stays disabled,
         // so a request is never sent with any other length.
         searchButton.setEnabled(s.length() == 4);
      }
   };

   /**
    * Builds the two request fields: the list type code LOWER4 and the digits as typed, with no
    * trimming.
    */
   private HashMap<String, String> buildRequestParams() {

      final HashMap<String, String> tReqParams = new HashMap<String, String>(2);
      tReqParams.put("getNmKd", ListType.LOWER4.getCode());
      tReqParams.put("underFore", phoneEditText.getText().toString());

      return tReqParams;
   }

   /**
    * Used both for setRelatedButtons2 in onCreate and for each RequestTask, so both receive the
    * same single search button.
    */
   private List<View> buildButtonList() {
      List<View> relatedButtons = new ArrayList<View>(1);
      relatedButtons.add(findViewById(R.id.com0206_btn01));
      return relatedButtons;
   }

   /**
    * Does nothing when no view has focus, because there is then no window token to hide the
    * keyboard from.
    */
   private void hideKeyboard() {
      View view = getCurrentFocus();
      if (view != null) {
         InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
   }

   @Override
   protected ServiceCode getStateListener() {
      return ServiceCode.COM0206;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      Logger.debug(TAG, "onCreate");
      super.onCreate(savedInstanceState);
      // Keeps the soft keyboard from opening automatically when the screen is shown.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      setContentView(R.layout.com0206);

      disableBackKey();

      setRelatedButtons2(buildButtonList());

      // Add listeners for Search button
      searchButton = (Button)findViewById(R.id.com0206_btn01);
      // Starts disabled because the field is empty, and the TextWatcher is the only code that
      // re-enables it.
      searchButton.setEnabled(false);
      searchButton.setOnClickListener(new SearchButtonListener());

      // Add listeners for EditText
      phoneEditText = (EditText)findViewById(R.id.com0206_etxt01);
      phoneEditText.addTextChangedListener(textWatcher);

      resultAdapter = new PhoneListAdapter(this);
      // The placeholder entry is never visible: the list is hidden below, and each search clears
      // the adapter before anything is shown.
      resultAdapter.add("");
      findViewById(R.id.com0206_textview).setVisibility(View.GONE);

      final ListView listView = (ListView)findViewById(R.id.com0206_listview);
      listView.setAdapter(resultAdapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
            // The clicked item is cast to String, which matches the values this class adds to the
            // adapter.
            final String tel050 = (String)((ListView)listView).getItemAtPosition(position);
            Logger.info(TAG, "[" + tel050 + "] is selected.");

            // Store a selected 050 telephone number
            saveSelectedTelNo(tel050);

            // Move to the customer information screen
            final Intent intent = new Intent(SearchPhoneListActivity.this, EnterCustomerInformationActivity.class);
            startActivity(intent);
         }
      });
      listView.setVisibility(View.GONE);
   }

   /**
    * Stores the chosen number together with the LOWER4 pattern, so later screens can read both the
    * number and how it was found.
    */
   private void saveSelectedTelNo(String aDriveTelNo) {
      saveEncryptedString("oss_preference_0207", "telno_050", aDriveTelNo);
      saveEncryptedString("oss_preference", "tel_no_pattern", ListType.LOWER4.getCode());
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
}
