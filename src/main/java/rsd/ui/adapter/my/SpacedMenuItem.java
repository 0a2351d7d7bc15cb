/*
 * Carries the same data as a menu row, but its own TYPE makes the adapter inflate the layout with
 * space.
 */
package rsd.ui.adapter.my;

public class SpacedMenuItem extends MyMenuItem {

    public static final int TYPE = 18041897;

    public SpacedMenuItem(String text, int iconRes, int extra) {
        super(text, iconRes, extra);
    }

    @Override
    public int getItemType() {
        return TYPE;
    }
}
