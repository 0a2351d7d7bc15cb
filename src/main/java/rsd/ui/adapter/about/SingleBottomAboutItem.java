/*
 * About row that keeps its parent's text and icon but reports its own view type, so the adapter
 * binds it with the single-bottom layout.
 */
package rsd.ui.adapter.about;

public class SingleBottomAboutItem extends AboutItem {

    public static final int ITEM_TYPE_SINGLE_BOTTOM = 18041896;


    public SingleBottomAboutItem(String text, int iconRes) {
        super(text, iconRes);
    }

    @Override
    public int getItemType() {
        return ITEM_TYPE_SINGLE_BOTTOM;
    }

}
