package com.altaria.android.ims.call;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

/**
 * The list of a BaseListActivity. It takes its divider, empty text and empty text size (resource
 * ids, 0 for none) from its arguments, and tells its listener when its views exist and when a row
 * is clicked.
 */
public class ListHostFragment extends ListFragment {
    public interface ListHostListener {
        void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id);

        void onViewInflated(View rootView);
    }

    private ListHostListener listener;

    public void setListener(ListHostListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        int dividerId = args.getInt("divider_resource_id");
        int emptyTextId = args.getInt("empty_text");
        int emptyTextSizeId = args.getInt("empty_text_size");
        if (dividerId != 0) {
            getListView().setDivider(ContextCompat.getDrawable(requireContext(), dividerId));
        }
        if (emptyTextId != 0) {
            setEmptyText(getString(emptyTextId));
            if (emptyTextSizeId != 0 && getListView().getEmptyView() instanceof TextView) {
                ((TextView) getListView().getEmptyView()).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(emptyTextSizeId));
            }
        }
        if (listener != null) {
            listener.onViewInflated(view);
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        if (listener != null) {
            listener.onListItemClick(l, v, position, id);
        }
    }
}
