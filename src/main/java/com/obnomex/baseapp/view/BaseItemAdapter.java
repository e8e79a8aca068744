/*
 * Shares row binding for adapters whose rows are BaseViewHolders. Subclasses create the holders
 * per view type, and this class casts each holder, records its position and passes it the item.
 */
package com.obnomex.baseapp.view;

import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter over a list of items of any kind; subclasses give the view types and holders, each
 * holder (a BaseViewHolder) binds its item.
 */
public abstract class BaseItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Public and mutable; after changing it, callers must notify the adapter themselves, since
     * nothing here does.
     */
    public List<Object> items;
    protected LayoutInflater inflater;

    public BaseItemAdapter(List<Object> items, LayoutInflater inflater) {
        this.items = items;
        this.inflater = inflater;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder from onCreateViewHolder must extend BaseViewHolder, or this cast throws
        // ClassCastException.
        BaseViewHolder viewHolder = (BaseViewHolder) holder;
        viewHolder.itemPosition = position;
        viewHolder.bind(items.get(position));
    }
}
