package rsd.ui.adapter.about;

public class SpacedAboutItem extends AboutItem {

    public static final int ITEM_TYPE_WITH_SPACE = 18041897;

    public SpacedAboutItem(String text, int iconRes) {
        super(text, iconRes);
    }

    /**
     * Overriding the type makes the adapter use the layout with spacing for this item.
     */
    @Override
    public int getItemType() {
        return ITEM_TYPE_WITH_SPACE;
    }
}
