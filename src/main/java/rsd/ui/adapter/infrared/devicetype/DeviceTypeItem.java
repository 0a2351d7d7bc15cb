/*
 * Describes one device type tile: a label plus two icon resources. These are combined into a state
 * drawable that shows the active icon while the tile is selected or pressed, and the plain icon
 * otherwise.
 */
package rsd.ui.adapter.infrared.devicetype;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

import rsd.kk.entity.DeviceType;
import rsd.ui.App;
import rsd.ui.adapter.AdapterItem;

public class DeviceTypeItem implements AdapterItem {
    public static final int TYPE = 18121801;

    public DeviceType deviceType;

    public String name;
    public String label;
    public int activeIconRes;
    public int iconRes;

    public DeviceTypeItem(String name, String label, int activeIconRes, int iconRes) {
        this.name = name;
        this.label = label;
        this.activeIconRes = activeIconRes;
        this.iconRes = iconRes;
    }

    /**
     * Returns null unless both resources are positive, so an item built with 0 for either icon
     * gets no drawable.
     */
    StateListDrawable getStateDrawable() {
        if (activeIconRes <= 0 || iconRes <= 0) {
            return null;
        } else {
            return createStateDrawable(activeIconRes, iconRes);
        }
    }

    /**
     * 创建选中状态drawable
     */
    public StateListDrawable createStateDrawable(@DrawableRes int activeIconRes, @DrawableRes int iconRes) {
        // Both drawables load through App.instance, so the application object must exist before
        // any tile is bound.
        Drawable activeDrawable = ContextCompat.getDrawable(App.instance, activeIconRes);
        Drawable drawable = ContextCompat.getDrawable(App.instance, iconRes);

        // A new drawable is made on each call, so tiles share no state.
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_selected}, activeDrawable);
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, activeDrawable);
        // StateListDrawable uses the first state set that matches. The empty set matches every
        // state, so it must come last; added first, the active icon would never show.
        stateDrawable.addState(new int[]{}, drawable);

        return stateDrawable;
    }

    @Override
    public int getItemType() {
        return TYPE;
    }
}
