/*
 * Gives a third-party login entry its own view type, TYPE, so an adapter can tell it apart from
 * other entries; label and loginType pass to ThirdLoginItem unchanged.
 */
package rsd.ui.adapter.thirdlogin;

public class ThirdLoginSingleItem extends ThirdLoginItem {

    public static final int TYPE = 18122402;

    public ThirdLoginSingleItem(String label, int loginType) {
        super(label, loginType);
    }

    /**
     * Own type, so the adapter uses the single-bottom layout rather than the base one.
     */
    @Override
    public int getItemType() {
        return TYPE;
    }
}
