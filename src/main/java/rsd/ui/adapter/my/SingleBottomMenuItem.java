/*
 * Carries the same data as a menu row, but its own TYPE makes the adapter inflate the
 * single-bottom layout.
 */
package rsd.ui.adapter.my;

public class SingleBottomMenuItem extends MyMenuItem {

    public static final int TYPE = 18041896;

    public SingleBottomMenuItem(String text, int iconRes, int extra) {
        super(text, iconRes, extra);
    }

    @Override
    public int getItemType() {
        return TYPE;
    }
}
