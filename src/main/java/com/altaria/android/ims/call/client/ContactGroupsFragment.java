package com.altaria.android.ims.call.client;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Groups;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.ListFragment;

/**
 * The contact groups of the device, with their member counts. A tap opens the group for editing.
 */
public class ContactGroupsFragment extends ListFragment implements MenuProvider {

    private static final String[] PROJECTION = {Groups._ID, Groups.TITLE, Groups.SUMMARY_COUNT, Groups.SYSTEM_ID};

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Cursor groups = requireContext().getContentResolver().query(Groups.CONTENT_SUMMARY_URI, PROJECTION,
                Groups.DELETED + " = 0", null, Groups.TITLE + " ASC");
        setListAdapter(new SimpleCursorAdapter(requireContext(), android.R.layout.simple_list_item_2, groups,
                new String[]{Groups.TITLE, Groups.SUMMARY_COUNT}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        Cursor group = (Cursor) l.getItemAtPosition(position);
        String title = group.getString(group.getColumnIndexOrThrow(Groups.TITLE));
        Intent intent = new Intent(getActivity(), EditGroupActivity.class);
        intent.putExtra("group_title", title);
        intent.putExtra("group_system", !group.isNull(group.getColumnIndexOrThrow(Groups.SYSTEM_ID)));
        intent.putExtra("group_display", title);
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        // Closes the groups cursor with the view that showed it.
        if (getListAdapter() != null) {
            ((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        return false;
    }
}
