/*
 * Shows up to ten selectable numbers taken from a record passed in the intent. The record's
 * declared count must first be present, non-zero and equal to its number of entries. Any failed
 * check shows an error or a message and returns before the list is built. Picking an entry stores
 * it together with the LIST pattern code and opens EnterCustomerInformationActivity.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garrebex.voip.android.com050plus.R;

import app.auth.BasicOssHttpResponse;
import app.auth.No050Record;
import app.jaltatix.ConfigKeys;
import app.phone.PhoneListAdapter;
import app.util.IntentExtras;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 050番号の選択画面におけるUI処理を実装しています。
 */
public class RandomPhoneListActivity extends BasicOssActivity {

	private static final String TAG = "RandomPhoneListActivity";
	/**
	 * Upper bound on how many entries parsePhoneList reads from the record.
	 */
	private final int listLimit = 10;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate");
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com0205);
        disableBackKey();
        
        // The record is built from the HashMap extra named param.
        HashMap<String, Object> data = IntentExtras.getExtra(getIntent(), "param", HashMap.class);
        No050Record rec = new No050Record(data);
        
        Integer count = rec.getNo050Cnt();
        
        // The checks run in order: missing count, zero count, then a count that does not match the
        // entries. Each shows a dialog and returns early. Example: a declared count of 5 with 4
        // entries fails the third check.
        if (count == null) {
        	Logger.warn(TAG, "Invalid data. NumOf050TelCount is nothing.");
        	showErrorResource(R.string.oss_app_err_bad_response_9710, ConfigKeys.ServiceCode.COM0601);
        	return;
        }
        if (count == 0){
        	Logger.warn(TAG, "Number of 050 TEL no count is zero.");
        	showMessageResource(R.string.oss_err_code_msg_e0035_no_code);
        	return;
        }else if (count != rec.countNo050()) {
        	Logger.warn(TAG, "Invalid data. NumOf050TelCount=[" + rec.getNo050Cnt() + "], NumOf050Tel=[" + rec.countNo050() + "]");
        	showErrorResource(R.string.oss_app_err_bad_response_9710, ConfigKeys.ServiceCode.COM0601);
        	return;
        }
        
        ArrayList<String> phoneList = parsePhoneList(rec);
        
        final PhoneListAdapter listAdapter = new PhoneListAdapter(this, phoneList);
        
        ListView listView = (ListView)findViewById(R.id.com0205_listview);
        listView.setAdapter(listAdapter); 
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The number is read back from the list at the tapped position, not looked up in
				// the record.
				ListView listView = (ListView)parent;
				String phoneNo = (String)listView.getItemAtPosition(position);
				Logger.debug(TAG, "[" + phoneNo + "] is selected.");
			    
				savePhoneSettings(phoneNo);
				
				startActivity(new Intent(RandomPhoneListActivity.this, EnterCustomerInformationActivity.class));
			}
        	
        });
        
        // Blank entries are dropped, so a record whose first ten entries are all empty passes the
        // count checks but yields an empty list. That case shows the bad-response error after the
        // list has been set up.
        if (phoneList.size() == 0) {
        	Logger.warn(TAG, "Invalid data.");
        	showErrorResource(R.string.oss_app_err_bad_response_9710, ConfigKeys.ServiceCode.COM0601);
        }
    }
    
    @Override
    protected void onStart() {
        Logger.info(TAG, "onStart");
        
        super.onStart();      
    }

    @Override
    protected void onRestart() {
        Logger.info(TAG, "onRestart");
        
        super.onRestart();       
    }

    @Override
    protected void onResume() {
        Logger.info(TAG, "onResume");
        
        super.onResume();        
    }

    @Override
    protected void onPause() {
        Logger.info(TAG, "onPause");
        
        super.onPause();       
    }

    @Override
    protected void onStop() {
        Logger.info(TAG, "onStop");
        
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.info(TAG, "onDestroy");
    
        super.onDestroy();
    }

    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COM0205; 
    }
    
    /**
     * 電話番号リストを回線番号情報から編成します。
     * @param pRecord パース済みの回線番号情報
     * @return リスト形式の電話番号
     */
    private ArrayList<String> parsePhoneList(No050Record pRecord) {
    	ArrayList<String> phoneList = new ArrayList<String>();
    	int count = pRecord.countNo050();
    	// Reads at most ten entries: 12 entries give 10 reads, 3 give 3. Null or empty entries
    	// among them are skipped, so the list can be shorter still.
    	count = (count < listLimit) ? pRecord.countNo050() : listLimit;
    	for (int i = 0; i < count; i++) {
    		String phoneNo = pRecord.getNo050(i);
    		if (phoneNo != null && phoneNo.length() != 0) {
    			phoneList.add(phoneNo);
    		}
    	}
    	return phoneList;
    }
    
    /**
     * 電話番号を永続領域に保存します。
     * @param pPhoneNo 保存対象の電話No(050)
     */
    private void savePhoneSettings(String pPhoneNo) {
        // Saves the chosen number and the LIST pattern code through saveEncryptedString under two
        // preference names, before the next screen opens.
        saveEncryptedString("oss_preference_0207", "telno_050", pPhoneNo);
        saveEncryptedString("oss_preference", "tel_no_pattern", BasicOssHttpResponse.ListType.LIST.getCode());
    }
}
