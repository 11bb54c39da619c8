/*
 * Base for RecyclerView adapters over an in-memory list: the row count is the list size,
 * onCreateViewHolder inflates the layout a subclass names for each view type, and onBindViewHolder
 * passes the item at that position to the subclass's convert. VH caches child views per row, so
 * repeated binds of a recycled row skip findViewById.
 */
package com.velrotor.album.component;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter that inflates getLayoutId's layout for each row and lets subclasses bind it in
 * convert.
 */
public abstract class DataAdapter<T> extends RecyclerView.Adapter<DataAdapter.VH> {
    private final List<T> mDatas = new ArrayList<>();
    private int mPageSize = 20;

    public abstract int getLayoutId(int viewType);

    public abstract void convert(VH holder, T data, int position);

    /**
     * Returns the backing list itself, so callers fill or clear rows through it; the adapter sends
     * no change notifications of its own, so callers must.
     */
    public List<T> getDatas() {
        return mDatas;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPageSize(int pageSize) {
        this.mPageSize = pageSize;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        convert(holder, mDatas.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public static class VH extends RecyclerView.ViewHolder {
        private final SparseArray<View> mViews = new SparseArray<>();

        public VH(View itemView) {
            super(itemView);
        }

        public View getView(int id) {
            View view = mViews.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                mViews.put(id, view);
            }
            return view;
        }

        /**
         * Throws ClassCastException when the id names a view that is not a TextView.
         */
        public void setText(int id, CharSequence text) {
            ((TextView) getView(id)).setText(text);
        }
    }
}
