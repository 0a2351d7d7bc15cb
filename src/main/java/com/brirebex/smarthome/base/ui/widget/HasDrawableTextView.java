/*
 * A text view whose background switches between two images by state, read from the same XML
 * attributes as HasDrawableImageView. The combined StateListDrawable is set as the background, and
 * the view's existing padding is kept.
 */
package com.brirebex.smarthome.base.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.brirebex.smarthome.iflyosclient.R;

/**
 * 类似button，带有selected/pressed状态的背景
 */
public class HasDrawableTextView extends AppCompatTextView {
    private Drawable activeDrawable;
    private Drawable inactiveDrawable;


    public HasDrawableTextView(Context context) {
        // Built from code, attrs is null, so no state background is set.
        this(context, null);
    }

    public HasDrawableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HasDrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read only here, during construction.
        loadAttributes(attrs);
    }

    private void loadAttributes(AttributeSet attrs) {
        if (attrs != null) {
            // The TypedArray is recycled right after both drawables are read.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HasDrawableImageView);
            activeDrawable = a.getDrawable(R.styleable.HasDrawableImageView_selectedDrawable);
            inactiveDrawable = a.getDrawable(R.styleable.HasDrawableImageView_defaultDrawable);
            a.recycle();
        }

        // Both images are required. If either is missing, the layout's own background stays.
        if ((activeDrawable != null && inactiveDrawable != null)) {
            // Uses setBackgroundKeepPadding so the new background does not shift the text.
            setBackgroundKeepPadding(this, createStateDrawable(activeDrawable,
                    inactiveDrawable));
        }
    }

    /**
     * The first matching entry wins: selected, then pressed, then the empty catch-all set for
     * every other state.
     */
    public StateListDrawable createStateDrawable(Drawable activeDrawable, Drawable inactiveDrawable) {
        StateListDrawable stateBg = new StateListDrawable();
        stateBg.addState(new int[]{android.R.attr.state_selected}, activeDrawable);
        stateBg.addState(new int[]{android.R.attr.state_pressed}, activeDrawable);
        stateBg.addState(new int[]{}, inactiveDrawable);
        return stateBg;
    }

    /**
     * Setting a background can replace a view's padding with the drawable's own padding, for
     * example a nine-patch's. So the four values are read first and restored afterwards. Left and
     * right are used, not start and end.
     */
    public static void setBackgroundKeepPadding(View view, Drawable background) {
        int pb = view.getPaddingBottom();
        int pt = view.getPaddingTop();
        int pr = view.getPaddingRight();
        int pl = view.getPaddingLeft();
        view.setBackground(background);
        view.setPadding(pl, pt, pr, pb);
    }
}
