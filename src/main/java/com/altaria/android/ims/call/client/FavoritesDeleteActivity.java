/*
 * Shows the favorites list with a checkbox on each row and deletes the checked ones after
 * confirmation. Checks live in checkedMap, are toggled by row clicks, survive saved instance state
 * as a text string, and enable the delete button whenever at least one is set. The delete button
 * opens dialog 0 through DialogHelper; confirming removes the checked ids from the favorites
 * provider by phone_id, then resets every remaining favorite to unchecked. FavoriteListController
 * supplies the adapter and is activated and refreshed in onResume, then deactivated in onPause.
 */
package com.altaria.android.ims.call.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.AppContract;

import app.call.PhoneNumberFormat;
import app.call.resolver.CallServiceResolver;
import app.util.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FavoritesDeleteActivity extends BaseListActivity  {
    /**
     * Key to checked flag; the binder, row clicks and resetCheckedMap all write to it, and
     * deleteSelected reads its keys as phone_id values.
     */
    protected final Map<Long,Boolean> checkedMap = new HashMap<Long,Boolean>();
    private FavoriteListController listController ;
    protected CallServiceResolver getAppService(){
        return  (CallServiceResolver)SpitzApplication.getObject(2);
    }
    /**
     * Joins one phone_id=? term per checked entry with OR and passes the ids as arguments, e.g.
     * {5=true, 7=false, 9=true} gives "phone_id=? OR phone_id=?" with 5 and 9 (the order follows
     * the map's iteration); it returns the provider's delete count.
     */
    protected int deleteSelected(Iterator<Map.Entry<Long,Boolean>> c){
        StringBuilder selected = new StringBuilder();
        List<String> value = new ArrayList<String>();      
        boolean isFirst = true;
        
        while(c.hasNext()){
            Map.Entry<Long,Boolean> entry =c.next();
            if(entry.getValue()){
                // isFirst places OR only between terms, never before the first one.
                if(isFirst) isFirst = false;
                else selected.append(" OR ");
                
                selected.append("phone_id").append("=?");
                value.add(String.valueOf(entry.getKey()));
            }
        }
        
        // With nothing checked, 0 is returned without calling the provider.
        if (value.size() == 0) return 0;
        
        // The argument array keeps the same order in which the terms were appended.
        String[] selection  = new String[value.size()];
        int i = 0;
        Iterator<String> iterator = value.iterator();
        while(iterator.hasNext())  selection[i++]= iterator.next();
        return getContentResolver().delete(AppContract.Favorites.CONTENT_URI, selected.toString(), selection);
    }
    
    private final FavoriteListController.ItemViewBinder itemBinder = new FavoriteListController.ItemViewBinder(){
         @Override
         public void bind(View view,FavoriteListController.FavoriteItem entry){
             TextView nameView    = (TextView) view.findViewById(ResourceIds.ViewIds.favoritesDeleteName());
             TextView typeView    = (TextView) view.findViewById(ResourceIds.ViewIds.favoritesDeleteType());
             TextView numberView  = (TextView) view.findViewById(ResourceIds.ViewIds.favoritesDeleteNumber());
             ImageView photoView  = (ImageView) view.findViewById(ResourceIds.ViewIds.favoritesDeletePhoto());
             CheckBox checkBox    = (CheckBox) view.findViewById(ResourceIds.ViewIds.favoritesDeleteCheck());
             
             nameView.setText(entry.name);
             typeView.setText(entry.type);
             numberView.setText(entry.number);
             numberView.setVisibility(entry.numberVisibility);
             photoView.setImageBitmap(entry.photo);
             // A row bound before any click gets an explicit false, so the unboxing below never
             // sees null.
             if (checkedMap.get(entry.id) == null) {
                 checkedMap.put(entry.id,Boolean.valueOf(false));
             }
             checkBox.setChecked(checkedMap.get(entry.id).booleanValue());
            }
    };

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setListContentWithTitle(
            ResourceIds.LayoutIds.favoritesDelete(), 
            ResourceIds.ViewIds.favoritesDeleteList(), 
            ResourceIds.DrawableIds.favoritesDeleteIcon(),
            ResourceIds.StringIds.favoritesDeleteTitle(), 
            ResourceIds.MenuIds.defaultMenu());
        // The controller builds rows from the favoritesDeleteItem layout and hands each one to
        // itemBinder.
        listController = new FavoriteListController(this,ResourceIds.LayoutIds.favoritesDeleteItem());
        listController.setItemViewBinder(itemBinder);
        PhoneNumberFormat.init(this);
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Releases the controller that onCreate created.
        listController.release();
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the search key so the default search behaviour does not start.
        if(event.getKeyCode()==KeyEvent.KEYCODE_SEARCH){
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onPause(){
        super.onPause();
        // The controller is deactivated while paused and is reactivated, with a refresh, in
        // onResume.
        listController.setActive(false);
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        // The button state is recomputed because the restored checks may include one that is set.
        restoreCheckedState(savedInstanceState);
        updateDeleteButton();
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onResume(){
        getAppService().onNumberDialed(this,getAppService().toDisplayString(this));
        super.onResume();
        listController.setActive(true);        
        listController.refresh();
    }
    
    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        saveCheckedState(outState);
    }
    
    private void saveCheckedState(Bundle outState){
        if(outState == null) return;
        
        StringBuilder str = new StringBuilder();
        Iterator<Map.Entry<Long,Boolean>> iterator = checkedMap.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<Long,Boolean> entry = iterator.next();
                // Each entry becomes key:value followed by a comma, e.g. {3=true, 8=false} gives
                // "3:true,8:false," (the order follows the map).
                str.append(entry.getKey()).append(':').append(entry.getValue()).append(',');
            }
        outState.putString("save_state_key_check_map_values",str.toString());
    }
    
    private void restoreCheckedState(Bundle savedInstanceState){
        if(savedInstanceState == null)return;
        
        String str = savedInstanceState.getString("save_state_key_check_map_values");
        if(str == null) return;
        
        // split drops the trailing empty piece left by the final comma, so "3:true,8:false,"
        // yields two pieces.
        String[] splitedStr = str.split(",");
        if(splitedStr == null) return;
      for (String mapStr : splitedStr) {
        long key = -1;
        boolean value = false;
        if(mapStr == null) continue;

        final String[] splitedMapStr = mapStr.split(":");

        // An unparsable key, as from an empty string, leaves key at -1, and that piece is skipped.
        try { key = Long.parseLong(splitedMapStr[0]);} catch (Exception e) {}

        // A piece with no colon throws on index 1 and keeps value false; parseBoolean returns true
        // only for "true", ignoring case.
        try { value = Boolean.parseBoolean(splitedMapStr[1]); } catch (Exception e) {}

          // -1 serves as the no-key marker, so a saved key of -1 is also dropped.
          if (key != -1) {
            checkedMap.put(key, value);
        }
        }
    }
    
    /**
     * The button is enabled if any value is true; an empty map leaves it disabled.
     */
    private void updateDeleteButton(){
        boolean enable = false;
        Iterator<Boolean> iterator = checkedMap.values().iterator();
        while(iterator.hasNext()){
            if(iterator.next().booleanValue()){
                enable = true;
                break;
            }
        }
        
        findViewById(ResourceIds.ViewIds.favoritesDeleteButton()).setEnabled(enable);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onViewInflated(View window){
        View btn = (Button) findViewById(ResourceIds.ViewIds.favoritesDeleteButton()); 
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
               // Shows dialog id 0, which onCreateDialog maps to the delete confirmation.
               DialogHelper.show(FavoritesDeleteActivity.this, 0, null);
            }
       });
       // Starts disabled because resetCheckedMap below leaves every entry false.
       btn.setEnabled(false);
        btn = (Button) findViewById(ResourceIds.ViewIds.favoritesDeleteCancel());
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                finish();
            }
       });
      
       // Rebuilds the map from the current favorites with every entry false, replacing any earlier
       // checks.
       FavoritesDeleteActivity.this.resetCheckedMap();
       setListAdapter(listController.getAdapter());
    }
    
    /** {@inheritDoc} */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
        super.onListItemClick(l, v, position, id);
        CheckBox checkBox = (CheckBox)v.findViewById(ResourceIds.ViewIds.favoritesDeleteCheck());
        // The checkbox is toggled first and its new state stored, so the map follows the view.
        checkBox.toggle();
        checkedMap.put(id,checkBox.isChecked());
        updateDeleteButton();
    }
        
    private Dialog createDeleteDialog(){
        final int titleRes  = ResourceIds.StringIds.deleteFavoritesTitle();
        final int messageRes= ResourceIds.StringIds.deleteFavoritesMessage();
        final int okRes     = ResourceIds.StringIds.deleteFavoritesOk();
        final int cancelRes = ResourceIds.StringIds.deleteFavoritesCancel();
        return new AlertDialog.Builder(this)
        .setTitle(titleRes)
        .setMessage(messageRes)
        .setPositiveButton(okRes,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton){
                // After the delete, the adapter is notified, the map is rebuilt from the remaining
                // favorites all unchecked, and updateDeleteButton then disables the button.
                deleteSelected(checkedMap.entrySet().iterator());
                listController.getAdapter().notifyDataSetChanged();
                resetCheckedMap();
                updateDeleteButton();
            }
        })
        .setNeutralButton(cancelRes,null)
        .create();
    }
    
    /** {@inheritDoc} */
    @Override
    public Dialog onCreateDialog(int id, Bundle args, DialogHelper dh){
        Dialog dialog;
        switch (id){
            // Id 0 is the id the delete button passes to DialogHelper.
            case 0 : 
                dialog = createDeleteDialog();
                break;
            default: 
                dialog = super.onCreateDialog(id,args,dh);
                break;
        }
        
        return dialog;
    }
    
    /** Marks every favorite as unchecked.*/
    private void resetCheckedMap(){
        // The query runs before the clear; ids of deleted favorites drop out of the map because
        // only current rows are added back.
        List<Long> phoneIdlist = queryPhoneIds();
        checkedMap.clear();

      for (Long phoneId : phoneIdlist) {
        checkedMap.put(phoneId, false);
        }
    }
    /** Returns the phone ids of all favorites, ordered by id.*/
    private List<Long> queryPhoneIds(){
        List<Long> resultlist = new ArrayList<Long>();
        // Reads phone_id, not _id, as the key; a null cursor or no rows gives an empty list.
        Cursor c = getContentResolver().query(AppContract.Favorites.CONTENT_URI, 
                new String[] {"_id",  "phone_id"}, 
                null, null, "_id ASC");
        
        if(c != null){
            if(c.moveToFirst()){
                do {
                    resultlist.add(Long.valueOf(c.getLong(c.getColumnIndex("phone_id"))));
                } while(c.moveToNext());
            }
            c.close();
        }
        
        return resultlist;
    }

}
