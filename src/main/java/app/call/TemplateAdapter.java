package app.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * An adapter over a {@link List} of items, inflating each row from a layout resource.
 */
public abstract class TemplateAdapter extends BaseAdapter {

    /**
     * Layout resources for the {@link View} elements of this adapter.
     */
    private int resource;
    private int dropDownResource;

    /**
     * The {@link LayoutInflater} to help inflate this adapter.
     */
    private LayoutInflater inflater;
    private Context context;
    private List<?> items;
    private boolean hasData = false;

    /**
     * The data list is fixed here. A null list gives zero rows for the adapter's whole life.
     */
    public TemplateAdapter(Context context, int layout, List<?> data) {
        this.context = context;
        // Row views and drop-down views come from this one layout.
        this.resource = layout; // use same value of layout as dropdown one
        this.dropDownResource = layout;
        this.items = data;
        hasData = (data != null) ? true : false;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Views may be recycled from another index, so implementations must set every field of the row
     * each time.
     */
    public abstract void bindView(int index, View view, Context context, Object data);

    /**
     * Inflates a new {@link View} for a drop-down row by calling
     * {@link LayoutInflater#inflate(int, ViewGroup, boolean)}.
     */
    public View newDropDownView(int index, Context context, Object data, ViewGroup parent) {
        return inflater.inflate(resource, parent, false);
    }

    /**
     * Inflates a new {@link View} for a row by calling
     * {@link LayoutInflater#inflate(int, ViewGroup, boolean)}.
     */
    public View newView(int index, Context context, Object data, ViewGroup parent) {
        return inflater.inflate(dropDownResource, parent, false);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows. While hasData is false, getItem returns null, getItemId
        // returns 0 and getDropDownView returns null.
        return hasData ? items.size() : 0;
    }

    @Override
    public View getDropDownView(int index, View view, ViewGroup parent) {
        if (hasData) {
            // Create a new one
            if (view == null) {
                // A view is inflated only when there is no recycled one. Binding below runs either
                // way.
                view = newDropDownView(index, context, items.get(index), parent);
            }
            bindView(index, view, context, items.get(index));
            return view;
        } else {
            return null;
        }
    }

    @Override
    public Object getItem(int index) {
        return hasData ? items.get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        // Ids come from the item's hashCode, so equal items share an id. A null element throws
        // NullPointerException.
        return hasData ? items.get(index).hashCode() : 0;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        if (!hasData) {
            // Unlike getDropDownView, which returns null here, a row request with no list is
            // treated as a caller error.
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (view == null) { // Create a new one
            view = newView(index, context, items.get(index), parent);
        }
        bindView(index, view, context, items.get(index));
        return view;
    }

}
