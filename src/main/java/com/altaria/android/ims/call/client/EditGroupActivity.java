/*
 * Lets the user rename a contact group and choose its members, then writes the changes to the
 * Android contacts provider. onCreate finds every group row with the requested title, records
 * which contacts already belong to each one and which contacts come from each group's account, and
 * builds the list of candidate contacts. onViewInflated shows those candidates with checkboxes
 * whose state lives in checkedState, which both row clicks and checkbox clicks toggle. On save the
 * title is validated and applied to every matching group row, then each candidate whose checked
 * state differs from its original membership gets a membership data row inserted or deleted.
 */
package com.altaria.android.ims.call.client;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.SpitzApplication;

import app.call.ContactHelper;
import app.call.resolver.CallServiceResolver;
import app.contacts.ui.ImsActions;
import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class EditGroupActivity extends BaseListActivity implements ImsActions {
	
	private EditText  titleEdit;
	private Button saveButton;
	private Button cancelButton;
	/**
	 * Contact ids of each row of memberCursor, in cursor order; the save loop walks only this
	 * list, so only these contacts can have their membership changed.
	 */
	private ArrayList<Long>  contactIds= new ArrayList<Long>();
	private String originalTitle;
	private String groupTitle;
	private CursorAdapter adapter;
	/**
	 * Maps a contact id to true for each contact found in a membership row of any matching group;
	 * it never holds false, so a missing key means the contact was not originally a member.
	 */
	private HashMap<Long,Boolean> originalMembership;
	/**
	 * Current checkbox state by contact id, seeded from originalMembership in onViewInflated; a
	 * missing key reads as unchecked everywhere it is used.
	 */
	private HashMap<Long,Boolean>  checkedState;
	/**
	 * Maps a contact id to the group row id whose account supplied a raw contact for it; when a
	 * contact appears under several matching groups the last group row visited wins, and that
	 * group is the one used by inserts and deletes.
	 */
	private HashMap<Long,Long>  contactGroupIds;
	/**
	 * Static cursor, reassigned on each onCreate and read both by the contactIds loop and by
	 * buildMemberCursor.
	 */
	public static Cursor memberCursor;
	/**
	 * Rows of (group id, account name) for every group with the requested title; it stays open so
	 * the save handler can walk it again to rename each row.
	 */
	public static Cursor groupCursor;
	/**
	 * Set from the group_system extra; when true the title field is made read-only in
	 * onViewInflated.
	 */
	private boolean isSystem;

	private ContactHelper contactHelper;
	

	/**
	 * Builds the adapter's cursor from the ids gathered from memberCursor, so it must run after
	 * onCreate has set memberCursor.
	 */
	private Cursor buildMemberCursor() {
		Cursor c = contactHelper.buildCursor(ContactHelper.collectIds(memberCursor),true);
		
		return c;
	}
    
    protected CallServiceResolver getAppService(){
        return  (CallServiceResolver)SpitzApplication.getObject(2);
    }
    
	/** {@inheritDoc} */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setListContentWithTitle(ResourceIds.LayoutIds.editGroup(), ResourceIds.ViewIds.editGroupList(), 0, ResourceIds.StringIds.editGroupTitle(), ResourceIds.MenuIds.defaultMenu());
		
		contactHelper = new ContactHelper(this);
		

		Intent intent = this.getIntent();
		// This title is used to look up group rows, while group_display becomes originalTitle, the
		// text the field shows and the value a new title is compared against.
		groupTitle = intent.getStringExtra("group_title");
		isSystem = intent.getBooleanExtra("group_system", false);
	    originalTitle = intent.getStringExtra("group_display");
		
		originalMembership =new HashMap<Long,Boolean>();
		contactGroupIds = new HashMap<Long,Long>();
		
		// More than one group row can carry the same title; the loop below handles each of them,
		// so the screen edits all of them together.
		groupCursor = getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, new String[] {ContactsContract.Groups._ID,ContactsContract.Groups.ACCOUNT_NAME},ContactsContract.Groups.TITLE + " = ?", new String[] {String.valueOf(groupTitle)},null);
    	 if(groupCursor != null && groupCursor.moveToFirst()){
			 ArrayList<Long>  rawContactIds= new ArrayList<Long>();
    		 
    		 do{
    		//get original member
    			 long groupId = groupCursor.getLong(0);
    			 
    			 // Data rows of the group-membership mimetype that point at this group give the
    			 // contacts already in it.
    			 Cursor memberShip = getContentResolver().query(
    					 ContactsContract.Data.CONTENT_URI,
    					 new String[] { GroupMembership.CONTACT_ID},
    					 ContactsContract.Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + "=?",
    					 new String[] {
    					 GroupMembership.CONTENT_ITEM_TYPE,
    					 String.valueOf(groupId) },
    					 null
    					 );
    			 if (memberShip != null) {
    				 if (memberShip.moveToFirst()) {
    					 do {
    						 originalMembership.put(memberShip.getLong(0),true);
    					 } while (memberShip.moveToNext());
    				 }
    				 memberShip.close();
    			 }

    			 //get contactIds
				String groupName = groupCursor.getString(1);
				// Every raw contact of the group's account is a candidate member; its contact id
				// is recorded together with this group's id.
				Cursor c = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts.CONTACT_ID},ContactsContract.RawContacts.ACCOUNT_NAME + " = ?", new String[] {String.valueOf(groupName)},null);
    			 if(c != null ){
    				 if(c.moveToFirst()){
    					 do{
    				 		 // A contact with several raw contacts in the account, or in an
    				 		 // account shared by two matching groups, adds its id more than once.
    				 		 rawContactIds.add(c.getLong(0));
    						 contactGroupIds.put(c.getLong(0),groupId);
    					 }while(c.moveToNext());
					 }
    				 c.close();
    			 }

   	 		 }while(groupCursor.moveToNext());
    		 
    		 // Filled from the group rows found here. With no group row it is filled from an empty
    		 // list, so nothing an earlier instance left in the static field is shown.
    		 memberCursor = contactHelper.queryContacts(rawContactIds);
				}else{
					memberCursor = contactHelper.queryContacts(new ArrayList<Long>());
				}
		
		// contactIds takes the CONTACT_ID of each row the helper returned; the save loop depends
		// on this list.
		if(memberCursor != null && memberCursor.moveToFirst()){
			do{
				contactIds.add(memberCursor.getLong(memberCursor.getColumnIndex(ContactHelper.CONTACT_ID)));
			}while(memberCursor.moveToNext());
		}
		
    }
 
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
        // The maps are emptied only when finishing; a pause that keeps the activity alive keeps
        // the user's unsaved checks.
        if (isFinishing()) {    
            checkedState.clear();
            originalMembership.clear();
            contactGroupIds.clear();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onResume(){
        getAppService().onNumberDialed(this,getAppService().toDisplayString(this));
        super.onResume();
        
    }
	
	/** {@inheritDoc} */
    @Override
    public void onViewInflated(View mainContent){

    	// The adapter's cursor comes from buildMemberCursor, which reads memberCursor, so this
    	// depends on onCreate having run.
    	adapter = new GroupMemberAdapter(buildMemberCursor());
		setListAdapter(adapter);
    	//checked state of each contact, written to the database on save
		checkedState =new HashMap<Long,Boolean>();
		// Starting from the original membership means untouched rows compare equal on save and
		// cause no writes.
		checkedState.putAll(originalMembership);
    	
			saveButton = (Button)findViewById(ResourceIds.ViewIds.editGroupSave());
			saveButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					
					ContentValues values = new ContentValues(3);
					// Strips leading and trailing whitespace, including the full-width space,
					// which \s alone does not match; a title made only of spaces becomes empty and
					// is rejected.
					String title = titleEdit.getText().toString().replaceAll("^[\\s　]*", "").replaceAll("[\\s　]*$", "");
					
					if(title.length() == 0 || title.equals("")){
						Toast.makeText(EditGroupActivity.this, ResourceIds.StringIds.groupTitleEmpty(), Toast.LENGTH_SHORT).show();
					}else{
						
						// The duplicate check runs only for a changed title, so saving under the
						// original title is allowed even though that group's own row matches it.
						if(!title.equals(originalTitle)){
						Cursor cursor = getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, null, ContactsContract.Groups.DELETED + " = 0 AND  "+ContactsContract.Groups.TITLE + "=?", new String[] {title}, null );
				        // If another non-deleted group already has the new title, the handler
				        // returns before any title or membership change is written.
				        if(cursor != null && cursor.moveToFirst()){
				            	Toast.makeText(EditGroupActivity.this, ResourceIds.StringIds.groupTitleExists(), Toast.LENGTH_SHORT).show();
				            	cursor.close();
				    			return ;
				        }
				        if(cursor != null) cursor.close();
				        
				        // values carries the new title to every group row found in onCreate; it is
				        // cleared before each membership insert below so the TITLE column is not
				        // sent with it.
				        values.put(ContactsContract.Groups.TITLE,title);
				    	if(groupCursor != null && groupCursor.moveToFirst()){
				        	do{
				        		getContentResolver().update(ContactsContract.Groups.CONTENT_URI, values, ContactsContract.Groups._ID+"=?", new String[] {String.valueOf(groupCursor.getLong(0))});
				        	}while(groupCursor.moveToNext());
				    		
				    	}
						
						}
						
						
						// Walks the candidates in contactIds and writes only where the checked
						// state departs from the original membership.
						int size = contactIds.size();
				    	for (int i = 0 ; i < size ; i++){
			    	
				    	Cursor rawcursor = null;
			    		// For an original member, a write happens only when checkedState differs
			    		// from its stored true.
			    		if(originalMembership.containsKey(contactIds.get(i))){ 
			    			//original contact
			    			boolean orgValue =originalMembership.get(contactIds.get(i));
			    			boolean cancel = checkedState.get(contactIds.get(i));
			    			if(orgValue != cancel){
			    				//unchecked: remove the membership, checked: add it
			    				rawcursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID},ContactsContract.RawContacts.CONTACT_ID + " = '"+contactIds.get(i)+"'", null,null);
				        		if(rawcursor.moveToFirst()){
				    				if(!cancel){
					    				Logger.debug("EditGroupActivity", "onchange");
					    	    		long rawcontactId = rawcursor.getLong(rawcursor.getColumnIndex(ContactsContract.RawContacts._ID));
					    	    		long groupId =  contactGroupIds.get(contactIds.get(i));
						    			
					    				// Deletes only the membership row linking this raw contact
					    				// to this group, so memberships in other groups are left
					    				// in place.
					    				getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
					    						ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + "=?",
									             new String[] {String.valueOf(rawcontactId),GroupMembership.CONTENT_ITEM_TYPE,String.valueOf(groupId)});
				    				}else{
				    					// Clearing drops the TITLE value that may be left over
				    					// from the rename step.
				    					values.clear();
				    		        	values.put(ContactsContract.Data.RAW_CONTACT_ID,rawcursor.getLong(rawcursor.getColumnIndex(ContactsContract.RawContacts._ID)));
				    		        	values.put(ContactsContract.Data.MIMETYPE,  GroupMembership.CONTENT_ITEM_TYPE);
				    		        	values.put(GroupMembership.GROUP_ROW_ID, contactGroupIds.get(contactIds.get(i)).longValue());
				    		        	getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
				    		        	
				    				}
			    				
				    				
						          }
			    			}
			    			
				        	    
			    		}else{
			    			
				    		// A contact that was not a member is added only when its checkbox has
				    		// been set; a missing key counts as unchecked.
				    		boolean isNew = false;
				    		if(checkedState.containsKey(contactIds.get(i)))
				    			isNew = checkedState.get(contactIds.get(i));
				    		
				    		if(isNew){   								
				            	rawcursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID},ContactsContract.RawContacts.CONTACT_ID + " = '"+contactIds.get(i)+"'", null,null);
				        		if(rawcursor.moveToFirst()){
				        			values.clear();
				        		
					        	values.put(ContactsContract.Data.RAW_CONTACT_ID,rawcursor.getLong(rawcursor.getColumnIndex(ContactsContract.RawContacts._ID)));
					        	values.put(ContactsContract.Data.MIMETYPE,  GroupMembership.CONTENT_ITEM_TYPE);
					        	values.put(GroupMembership.GROUP_ROW_ID, contactGroupIds.get(contactIds.get(i)).longValue());
						        getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
				        		}
			        		}
			    			

			              
			    		
			    	} if(rawcursor != null) rawcursor.close();

			    	}
			    	// finish runs after all writes and only on the valid-title path, so the
			    	// empty-title and duplicate-title cases keep the screen open.
			    	finish();
			    	
				  }
				}
				
			});
			
			cancelButton = (Button)findViewById(ResourceIds.ViewIds.editGroupCancel());
			// Cancel closes without writing anything; onPause then clears the maps because the
			// activity is finishing.
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}	
			});
	    	
			titleEdit = (EditText)findViewById(ResourceIds.ViewIds.editGroupTitle());      	
			titleEdit.setText(originalTitle);
			
			// For system groups the field gets no input type and no focus, so its text cannot be
			// edited.
			if(isSystem){
        	titleEdit.setMovementMethod(null); 
        	titleEdit.setLinksClickable(false);
        	titleEdit.setInputType(0);
        	titleEdit.setFocusable(false);
        	titleEdit.setFocusableInTouchMode(false);
			}
    }
	
    /** {@inheritDoc} */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
    	Logger.debug("EditGroupActivity","onListItemClick id:"+id);
    	CheckBox checkBox = (CheckBox)v.findViewById(ResourceIds.ViewIds.editGroupCheck());
    	
    	boolean val = false;
    	// The row id is the adapter's _id, the same id bindView stores as the checkbox tag and
    	// checkedState key; a missing entry counts as unchecked, so the first click checks it.
    	if(checkedState.containsKey(id))
    		val = checkedState.get(id);
    	checkedState.put(id, !val);
    	// The map and the checkbox are flipped together so the shown state matches what save will
    	// write.
    	checkBox.setChecked(!val);
    	
    	super.onListItemClick(l, v, position , id);
    }
    
	/**
	 * Adapter over the helper's cursor: rows whose _id is -1 are drawn as section labels, and all
	 * other rows as contacts with a photo, name, number and checkbox.
	 */
	private class GroupMemberAdapter extends CursorAdapter {
		public GroupMemberAdapter(Cursor c) {
			// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the cursor for content
			// changes.
			super(EditGroupActivity.this, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}
		
		/** {@inheritDoc} */
		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {
			
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			
			if(id != -1L){
				ImageView photoView =  (ImageView)convertView.findViewById(ResourceIds.ViewIds.editGroupPhoto());
			 	int photoId = cursor.getInt(cursor.getColumnIndex("photoid"));
			 	// A photoid of -1 means there is no photo, so the default image is used without a
			 	// query.
			 	if (photoId != -1) {
					 Uri photoUri = ContentUris.withAppendedId(ContactHelper.PHOTO_URI, photoId);
					 Cursor photoCursor = null ;
					 byte[] photoData =null;
					 // Failures in the query or in the blob read are logged or ignored and leave
					 // photoData null, which falls back to the default image.
					 try{
					 photoCursor = getContentResolver().query(photoUri, new String[] {ContactHelper.PHOTO_DATA}, null, null, null);
					 }
					 catch (Exception e){
					 	Logger.error("EditGroupActivity","getPhotoDataQuery:Exception = "+e);
					 }
					 if (photoCursor != null) {
						 // If moveToFirst finds no row, the getBlob failure is caught and
						 // photoData stays null.
						 photoCursor.moveToFirst();
						 try{
							 photoData = photoCursor.getBlob(0);
						 }
						 catch(Exception e){}
        	    	     photoCursor.close();
					 }
        	     	if(photoData != null){
        	     		photoView.setImageBitmap(BitmapFactory.decodeByteArray(photoData, 0, photoData.length));
        	     		
        	     	}else{
        	     		photoView.setImageResource(ResourceIds.DrawableIds.defaultContactPhoto());
        	     	}
                } else {
                	photoView.setImageResource(ResourceIds.DrawableIds.defaultContactPhoto());
                }
        		
				TextView name = (TextView)convertView.findViewById(ResourceIds.ViewIds.editGroupName());
				String cName = cursor.getString(cursor.getColumnIndex("name"));
				
				if(cName == null || cName.length() == 0){
					name.setText(ResourceIds.StringIds.unknownName());
				}else{
				name.setText(cName);
			}
        		
				TextView number = (TextView)convertView.findViewById(ResourceIds.ViewIds.editGroupNumber());
				// The number is looked up on each bind through the helper; an empty number hides
				// the view instead of showing a blank line.
				String cNumber = contactHelper.getPhoneNumber(id);
				
				if(cNumber == null || cNumber.length() == 0){
					number.setVisibility(View.GONE);
				}else{
					number.setText(cNumber);
					number.setVisibility(View.VISIBLE);
					
				}
				final CheckBox checkBox = (CheckBox) convertView.findViewById(ResourceIds.ViewIds.editGroupCheck());
				checkBox.setTag(Long.valueOf(id));
				// An OnClickListener, not a checked-change listener, so the setChecked call below
				// during rebinding of a recycled view does not toggle the map.
				checkBox.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						long id =  (Long)v.getTag();
						boolean isChecked = false;
						if(checkedState.containsKey(id))
							isChecked = checkedState.get(id);
						
						checkedState.put(id, !isChecked);
					}
					
				});
			// Recycled views carry the previous row's check, so the state is reset from
			// checkedState on every contact-row bind.
			checkBox.setChecked(checkedState.containsKey(id) ? checkedState.get(id):false);
				
				TextView label = (TextView)convertView.findViewById(ResourceIds.ViewIds.editGroupLabel());
				label.setVisibility(View.GONE);
				LinearLayout layerContactContent= (LinearLayout) convertView.findViewById(ResourceIds.ViewIds.editGroupContent());
				layerContactContent.setVisibility(View.VISIBLE);
				
        		
        	}else{
        		// Label rows show the name column as a heading; the stored words Number, Other and
        		// Unknown are replaced by localized strings, and any other text is shown as it is.
        		TextView label = (TextView)convertView.findViewById(ResourceIds.ViewIds.editGroupLabel());
        		String buttonName = cursor.getString(cursor.getColumnIndex("name"));
        		if(buttonName.equals("Number"))
        			buttonName = getString(ResourceIds.StringIds.labelNumber());
        		else if(buttonName.equals("Other"))
        			buttonName = getString(ResourceIds.StringIds.labelOther());
        		else if(buttonName.equals("Unknown"))
        			buttonName = getString(ResourceIds.StringIds.unknownName());
        		
        		label.setText(buttonName);
        		label.setVisibility(View.VISIBLE);
        		LinearLayout layerContactContent= (LinearLayout) convertView.findViewById(ResourceIds.ViewIds.editGroupContent());
				layerContactContent.setVisibility(View.GONE);
        	}
   
    	
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout view = new LinearLayout(context);    	
	    	
        	// The item layout is inflated into a new LinearLayout wrapper, so the returned view is
        	// the wrapper and bindView finds the children inside it.
        	inflater.inflate(ResourceIds.LayoutIds.editGroupItem(), view, true);
            return view;
			
		}
	}
    
    
}
