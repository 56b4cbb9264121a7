/*
 * A CoordinatorLayout behavior that lifts the view it is attached to above a Snackbar while the
 * Snackbar shows. When the Snackbar is removed, it animates the view back to translation 0.
 */
package com.pelvilor.lyricslibrary.Module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

public class MoveUpwardBehavior extends CoordinatorLayout.Behavior<View> {

    @SuppressWarnings("unused")
    public MoveUpwardBehavior() {
    }

    @SuppressWarnings("unused")
    public MoveUpwardBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Lifts the child by the part of the Snackbar that is on screen. A 120 px Snackbar fully
        // shown at translation 0 gives -120, while one still sliding in at translation 120 gives
        // min(0, 0) = 0, so the child never moves down.
        float translationY = Math.min(0, ViewCompat.getTranslationY(dependency) - dependency.getHeight());
        ViewCompat.setTranslationY(child, translationY);
        // Returning true tells the parent that the child's position changed.
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        ViewCompat.animate(child).translationY(0).start();
    }
}
