/*
 * Behaves exactly like ThirdLoginItem except for the view type it reports, TYPE; label and
 * loginType go to the base constructor as given.
 */
package rsd.ui.adapter.thirdlogin;

public class ThirdLoginSpaceItem extends ThirdLoginItem {

    public static final int TYPE = 18122403;

    public ThirdLoginSpaceItem(String label, int loginType) {
        super(label, loginType);
    }

    /**
     * Own type, so the adapter uses the layout with spacing rather than the base one.
     */
    @Override
    public int getItemType() {
        return TYPE;
    }
}
