/*
 * A text view that shows, above its text, a drawable that switches between two images by state.
 * The images come from the selectedDrawable and defaultDrawable XML attributes, and are combined
 * into a StateListDrawable at construction.
 */
package com.brirebex.smarthome.base.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.brirebex.smarthome.iflyosclient.R;

/**
 * 带有DrawableTop的TextView
 */
public class DrawableTopTextView extends AppCompatTextView {
    private Drawable activeDrawable;
    private Drawable inactiveDrawable;


    public DrawableTopTextView(Context context) {
        // Built from code, attrs is null, so no state drawable is set.
        this(context, null);
    }

    public DrawableTopTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawableTopTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read only here, during construction. Changing the drawables later needs a
        // new createStateDrawable call by the caller.
        loadAttributes(attrs);
    }

    private void loadAttributes(AttributeSet attrs) {
        if (attrs != null) {
            // Uses the HasDrawableImageView styleable, so all three widgets share the same
            // attribute names.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HasDrawableImageView);
            activeDrawable = a.getDrawable(R.styleable.HasDrawableImageView_selectedDrawable);
            inactiveDrawable = a.getDrawable(R.styleable.HasDrawableImageView_defaultDrawable);
            // The TypedArray is recycled right after both drawables are read.
            a.recycle();
        }

        // Both images are required. If either is missing, nothing is changed, and any top drawable
        // from the text view's own attributes stays.
        if ((activeDrawable != null && inactiveDrawable != null)) {
            Drawable drawable = createStateDrawable(activeDrawable,
                    inactiveDrawable);
            // setCompoundDrawables draws with the bounds as given, so without these intrinsic
            // bounds the drawable would have zero size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            setCompoundDrawables(null, drawable,null,null);
        }
    }

    /**
     * StateListDrawable uses the first entry that matches. Selected is checked before pressed, and
     * the empty state set matches anything, so it must come last, or the inactive image would
     * always show.
     */
    public StateListDrawable createStateDrawable(Drawable activeDrawable, Drawable inactiveDrawable) {
        StateListDrawable stateBg = new StateListDrawable();
        stateBg.addState(new int[]{android.R.attr.state_selected}, activeDrawable);
        stateBg.addState(new int[]{android.R.attr.state_pressed}, activeDrawable);
        stateBg.addState(new int[]{}, inactiveDrawable);
        return stateBg;
    }
}
