package com.altaria.android.ims.call;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import app.util.DialogHelper;

/**
 * Hosts its list in a ListHostFragment. Until setListContent or setListContentWithOptions has run,
 * getListView returns null and setListAdapter does nothing.
 */
public abstract class BaseListActivity extends LifecycleCallbacksSupportListActivity
      implements ListHostFragment.ListHostListener, DialogHelper.DialogCallbacks {
   private ListHostFragment listHost;

   public ListView getListView() {
      return listHost == null ? null : listHost.getListView();
   }

   public void setListAdapter(ListAdapter adapter) {
      if (listHost != null) {
         listHost.setListAdapter(adapter);
      }
   }

   public void setListContent(int contentId, int listId) {
      // Passes 0 for the divider, the empty text and the empty text size.
      setListContentWithOptions(contentId, listId, 0, 0, 0);
   }

   /**
    * The list screens' form: the list hosted as setListContent hosts it and the screen titled
    * titleId (0 keeps its label). Their theme has no action bar to show iconId, and they build
    * their menus in code, so iconId and menuId are not drawn or inflated.
    */
   public void setListContentWithTitle(int contentId, int listId, int iconId, int titleId, int menuId) {
      setListContent(contentId, listId);
      if (titleId != 0) {
         setTitle(titleId);
      }
   }

   public void setListContentWithOptions(int contentId, int listId, int dividerId,
                                         int emptyTextId, int emptyTextSize) {
      // Each call creates a new host fragment and replaces whatever is in listId. The commit runs
      // later, so the fragment's views do not exist yet when this returns.
      setContentView(contentId);
      listHost = new ListHostFragment();
      listHost.setListener(this);
      Bundle args = new Bundle();
      args.putInt("divider_resource_id", dividerId);
      args.putInt("empty_text", emptyTextId);
      args.putInt("empty_text_size", emptyTextSize);
      listHost.setArguments(args);
      getSupportFragmentManager()
            .beginTransaction()
            .replace(listId, listHost)
            .commit();
   }

   @Override
   protected void onCreate(Bundle state) {
      super.onCreate(state);
      if (getActionBar() != null) {
         getActionBar().show();
      }
   }

   @Override
   public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
   }

   @Override
   public void onViewInflated(View rootView) {
   }
}
