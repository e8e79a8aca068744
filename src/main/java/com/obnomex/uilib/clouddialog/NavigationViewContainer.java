/*
 * A ViewAnimator that holds a stack of navigation entries and four animations loaded from
 * resources for pushing and popping views. After a configuration change it drops the in and out
 * animations, refreshes every entry on the stack and shows the last child. Listeners on the
 * push-in and pop-out animations run when those animations end; the pop listener then clears the
 * active entry and asks the runtime to collect garbage.
 */
package com.obnomex.uilib.clouddialog;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import de.tortano.epaper.android.uni.R;

import java.util.Objects;
import java.util.Stack;

@SuppressWarnings("unused")
public class NavigationViewContainer extends ViewAnimator{
	/**
	 * The top of the stack is the last element; onConfigurationChanged walks it from index 0
	 * upward.
	 */
	private Stack<NavigationEntry> backStack = new Stack<NavigationEntry>();
	private Animation pushInAnimation;
	private Animation pushOutAnimation;
	private Animation popInAnimation;
	private Animation popOutAnimation;
	/**
	 * Reset to null each time the pop-out animation ends.
	 */
	private NavigationEntry activeEntry = null;

	public NavigationViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);


		popInAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_in);
		popOutAnimation = AnimationUtils.loadAnimation(context, R.anim.pop_out);

		pushInAnimation = AnimationUtils.loadAnimation(context, R.anim.push_in);
		pushOutAnimation = AnimationUtils.loadAnimation(context, R.anim.push_out);


		// The listener fields are instance initializers, which run before this constructor body,
		// so they are non-null here. Push-out and pop-in get no listener.
		pushInAnimation.setAnimationListener(pushAnimationListener);

		popOutAnimation.setAnimationListener(popAnimationListener);

		// ViewAnimator makes every child except the displayed one GONE, so with this off only the
		// displayed child is measured.
		setMeasureAllChildren(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Without animations, the jump to the last child below happens at once instead of playing
		// a transition.
		setInAnimation(null);
		setOutAnimation(null);
		for (int i=0;i<backStack.size();i++) {
			backStack.get(i).refresh();
			Objects.requireNonNull(backStack.get(i));
		}
		// Shows the child with the highest index.
		setDisplayedChild(getChildCount()-1);
	}

	Animation.AnimationListener popAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			// Stack.peek throws EmptyStackException on an empty stack, hence the size check.
			if (backStack.size()>0){
				Objects.requireNonNull(backStack.peek());
			}
			if (activeEntry!=null){
				Objects.requireNonNull(activeEntry);
				Objects.requireNonNull(activeEntry);
			}
			activeEntry = null;
			// Only a request; the runtime may or may not collect.
			System.gc();
		}
	};
	Animation.AnimationListener pushAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			if (backStack.size()>0){
				Objects.requireNonNull(backStack.peek());
			}
			if (backStack.size() > 1) {
				// size()-2 is the entry just below the top, guarded by size() > 1.
				Objects.requireNonNull(backStack.get(backStack.size()-2));
			}
		}
	};
}
