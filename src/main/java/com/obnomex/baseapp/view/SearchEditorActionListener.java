/*
 * Handles editor actions of a search field: it runs the fragment's search with the field's text,
 * hides the keyboard and closes the drawer, in that order.
 */
package com.obnomex.baseapp.view;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.obnomex.baseapp.util.DateFormats;

/**
 * The keyboard's search (or enter) key in the side menu's search field: searches as the search button does.
 */
public class SearchEditorActionListener implements TextView.OnEditorActionListener {

    protected final BurgerMenuFragment fragment;

    public SearchEditorActionListener(BurgerMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Search and done actions count, and so does an enter key event; any other action,
        // including one with a null event, returns false so the field handles it as usual.
        if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE
                && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
            return false;
        }
        fragment.performSearch(v.getText().toString());
        DateFormats.hideKeyboard(v.getContext(), v);
        fragment.getMainActivity().closeDrawer();
        return true;
    }
}
