/*
 * An image view whose content switches to a second image when it is selected or pressed. Both
 * images come from XML attributes and are combined once, at construction, into a StateListDrawable
 * used as the image.
 */
package com.brirebex.smarthome.base.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.brirebex.smarthome.iflyosclient.R;

/**
 * 类似button，带有selected/pressed状态
 */
public class HasDrawableImageView extends AppCompatImageView {
    private Drawable activeDrawable;
    private Drawable inactiveDrawable;


    public HasDrawableImageView(Context context) {
        // Built from code, attrs is null, so no state image is set.
        this(context, null);
    }

    public HasDrawableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HasDrawableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read only during construction, so the image setup is fixed by the layout.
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

        // Both images are required. When both are present, the state drawable replaces any src
        // from the layout; otherwise the layout's image stays.
        if ((activeDrawable != null && inactiveDrawable != null)) {
            setImageDrawable(createStateDrawable(activeDrawable,
                    inactiveDrawable));
        }
    }

    /**
     * Entry order matters: the first matching state wins. After setSelected(true) or during a
     * press, the active image shows; in any other state, the inactive one.
     */
    public StateListDrawable createStateDrawable(Drawable activeDrawable, Drawable inactiveDrawable) {
        StateListDrawable stateBg = new StateListDrawable();
        stateBg.addState(new int[]{android.R.attr.state_selected}, activeDrawable);
        stateBg.addState(new int[]{android.R.attr.state_pressed}, activeDrawable);
        stateBg.addState(new int[]{}, inactiveDrawable);
        return stateBg;
    }
}
