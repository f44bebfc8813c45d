package co.zallaza.quiz.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps a spinner adapter with a placeholder row at position 0, shown until something is chosen.
 * The placeholder's item is null, so position p of the spinner is row p - 1 of the wrapped adapter.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

    /**
     * Shift between spinner positions and wrapped-adapter rows.
     */
    protected static final int EXTRA = 1;
    protected SpinnerAdapter adapter;
    protected Context context;
    protected int nothingSelectedLayout;
    protected LayoutInflater layoutInflater;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter adapter, int nothingSelectedLayout, Context context) {
        this.adapter = adapter;
        this.context = context;
        this.nothingSelectedLayout = nothingSelectedLayout;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The placeholder view is never recycled, so a convert view always belongs to the adapter.
        if (position == 0) {
            return layoutInflater.inflate(nothingSelectedLayout, parent, false);
        }
        // Passing null makes the wrapped adapter build a new row each time instead of reusing a
        // view.
        return adapter.getView(position - EXTRA, null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down list shows an empty row for the placeholder, so it cannot be chosen.
        if (position == 0) {
            return new View(context);
        }
        return adapter.getDropDownView(position - EXTRA, null, parent);
    }

    @Override
    public int getCount() {
        return adapter.getCount() + EXTRA;
    }

    @Override
    public Object getItem(int position) {
        // The placeholder has no item, so a listener can read null as "nothing chosen".
        return position == 0 ? null : adapter.getItem(position - EXTRA);
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type means any view may come back as a convert view, which the null
        // convert views above cover.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // -1 marks the placeholder, which has no id in the wrapped adapter.
        return position == 0 ? -1 : adapter.getItemId(position - EXTRA);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // Never empty, because the placeholder is there even when the wrapped adapter has no rows.
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Changes in the wrapped adapter refresh the spinner, and getCount follows them because it
        // adds EXTRA.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because position 0 is disabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }
}
