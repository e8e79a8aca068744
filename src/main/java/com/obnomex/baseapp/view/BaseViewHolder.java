/*
 * Registers itself as the click listener of the whole row in the constructor, so subclasses only
 * implement onClick and bind; BaseItemAdapter writes itemPosition before every bind.
 */
package com.obnomex.baseapp.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row that binds one item of a BaseItemAdapter and takes the taps on its row (rows that
 * should not react set their own listener to null). itemPosition is the adapter position of the
 * bound item.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public int itemPosition;

    public BaseViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    public abstract void bind(Object item);
}
