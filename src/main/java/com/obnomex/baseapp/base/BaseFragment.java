/*
 * Base for fragments shown by BaseActivity: each subclass gives the tag that showFragment uses for
 * adding and for the back stack, and says whether it consumes back presses. onAttach rejects any
 * host that is not a BaseActivity and stores it; onCreate makes a handler on the main looper for
 * subclasses.
 */
package com.obnomex.baseapp.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.obnomex.baseapp.MainActivity;
import com.obnomex.p4p.P4PFragment;

public abstract class BaseFragment extends P4PFragment {

    protected Handler handler;
    protected BaseActivity activity;


    public abstract String getFragmentTag();

    public abstract boolean consumesBackPress();

    public BaseActivity getBaseActivity() {
        return activity;
    }

    public MainActivity getMainActivity() {
        // Returns null when the host is a BaseActivity of another kind.
        if (!(activity instanceof MainActivity)) return null;
        return ((MainActivity) activity);
    }

    public boolean isViewShown() {
        final View v = getView();
        // Uses the same shown test as BaseActivity.getTopFragment: attached to a parent ViewGroup
        // that is VISIBLE.
        if (v == null || getView().getParent() == null) return false;
        final ViewParent parent = getView().getParent();
        if (!(parent instanceof ViewGroup)) return false;
        return ((ViewGroup) parent).getVisibility() == View.VISIBLE;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host of another type fails fast at attach time.
        if (!(activity instanceof BaseActivity)) {
            throw new ClassCastException("Hosting activity must inherit from BaseActivity");
        }
        // The field stays null until the fragment is attached.
        this.activity = ((BaseActivity)getActivity());
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        this.handler = new Handler(Looper.getMainLooper());
    }

}
