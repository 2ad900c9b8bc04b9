/*
 * Builds the contact screen's tab fragments according to contact permission: without it, the
 * groups and recents tabs fall back to a ContactListFragment and tab changes are ignored. Each
 * factory method records its new fragment in currentFragment, and the menu callbacks forward to
 * that fragment before, or instead of, the base behavior, so the most recently created fragment
 * drives the menu.
 */
package app.ui;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import app.contacts.ui.CommonContactFragment;
import app.contacts.ui.ContactListFragment;
import app.dialpad.skin.GroupListFragment;
import app.util.Logger;

import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.client.ContactGroupsFragment;

public class ContactFragment extends CommonContactFragment {

    private int checkedId;
    private Fragment currentFragment;

    @Override
    protected boolean hasContactFragment() {
        return false;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The tab id is stored before the permission check, so onPrepareMenu sees the chosen tab
        // even when the switch itself is skipped.
        this.checkedId = checkedId;
        if (!hasContactPermission(getActivity())) {
            Logger.debug("ContactFragment", "onCheckedChanged ignore: no contact permissions");
            return;
        }
        super.onCheckedChanged(group, checkedId);
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // Every fragment stored in currentFragment must implement MenuProvider, or this cast
        // throws ClassCastException.
        if (null != currentFragment) {
            ((MenuProvider) currentFragment).onCreateMenu(menu, menuInflater);
        }
        super.onCreateMenu(menu, menuInflater);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        if (null != currentFragment) {
            // When a child fragment exists, its answer is returned directly and the base handler
            // is not consulted.
            return ((MenuProvider) currentFragment).onMenuItemSelected(menuItem);
        }
        return super.onMenuItemSelected(menuItem);
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        // Menu preparation happens only while the tab stored by onCheckedChanged is the group list
        // tab (the one whose menu items change); on other tabs nothing is prepared.
        if (this.checkedId == ResourceIds.ViewIds.recentsTab()) {
            if (null != currentFragment) {
                ((MenuProvider) currentFragment).onPrepareMenu(menu);
            }
            super.onPrepareMenu(menu);
        }
    }

    @Override
    protected Fragment createContactsFragment() {
        ContactListFragment fragment = new ContactListFragment();
        // currentFragment holds whichever tab fragment was created last.
        currentFragment = fragment;
        return fragment;
    }

    @Override
    protected Fragment createGroupsFragment() {
        ListFragment fragment;
        if (hasContactPermission(getActivity())) {
            fragment = new ContactGroupsFragment();
        } else {
            fragment = new ContactListFragment();
        }
        currentFragment = fragment;
        return fragment;
    }

    @Override
    protected Fragment createRecentsFragment() {
        Fragment fragment;
        if (hasContactPermission(getActivity())) {
            fragment = new GroupListFragment();
        } else {
            fragment = new ContactListFragment();
        }
        currentFragment = fragment;
        return fragment;
    }
}
