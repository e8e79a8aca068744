/*
 * Hosts BaseFragment screens on the support fragment manager and sends back presses to the topmost
 * visible one. showFragment adds a fragment over the existing ones and records the step on the
 * back stack under the fragment's tag. onBackPressed asks getTopFragment for the last shown
 * BaseFragment and lets it consume the press; otherwise it pops one back stack entry, or finishes
 * when the stack is empty. Any exception on that path also finishes the activity.
 */
package com.obnomex.baseapp.base;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.p4p.P4PActivity;

import java.util.List;

public class BaseActivity extends P4PActivity {
    protected BaseFragment currentFragment;

    public void showFragment(final BaseFragment fragment, final int fragmentContainerId, boolean useAnimations, int animationResIn, int animationResOut) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The same two resources serve as enter/exit and as pop-enter/pop-exit, so going back
        // plays the same animations.
        if (useAnimations) transaction.setCustomAnimations(animationResIn, animationResOut, animationResIn, animationResOut);
        // add, not replace, keeps the views of earlier fragments in the container.
        transaction.add(fragmentContainerId, fragment, fragment.getFragmentTag());
        transaction.addToBackStack(fragment.getFragmentTag());
        transaction.commit();
    }

    protected BaseFragment getTopFragment() {
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() != 0) {
            // Walks from the end of the list, so the most recently added shown BaseFragment wins.
            for (int i = fragments.size() - 1; i >= 0; --i) {

                final Fragment f = fragments.get(i);
                if (f != null) {
                    // The test checks the visibility of the view's parent container, not of the
                    // fragment's own view.
                    final boolean isShown = f.getView() != null && f.getView().getParent() != null && ((ViewGroup) f.getView().getParent()).getVisibility() == View.VISIBLE;
                    if (isShown && f instanceof BaseFragment) {
                        return (BaseFragment) f;
                    }
                }
            }
        }
        return null;
    }

    public void popBackStackSafely() {
        // Any Throwable from the pop is discarded, so callers never see a failure.
        try {
            getSupportFragmentManager().popBackStack();
        } catch (Throwable t) {
        }
    }

    /**
     * The View parameter fits an android:onClick handler in a layout; the view itself is ignored.
     */
    public void finishFromLayout(View v) {
        onBackPressed();
    }

    /**
     * Lets the visible fragment consume the back press, otherwise pops the back stack
     * or finishes the activity.
     */
    @Override
    public void onBackPressed() {
        try {
            currentFragment = getTopFragment();
            // When the top fragment returns true, the press ends here without popping or
            // finishing.
            if (currentFragment.consumesBackPress()) return;
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                popBackStackSafely();
            } else {
                finish();
            }
        } catch (Exception e) {
            finish();
        }
    }


}
