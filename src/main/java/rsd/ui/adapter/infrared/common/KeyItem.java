/*
 * Wraps one remote controller key as a row of the key list; the adapter looks up its id for a
 * display name.
 */
package rsd.ui.adapter.infrared.common;

import rsd.kk.entity.RemoteController;
import rsd.ui.adapter.AdapterItem;

/**
 * key item
 */
public class KeyItem implements AdapterItem {
    public static final int TYPE = 18121803;

    public RemoteController.Key key;

    public KeyItem(RemoteController.Key key) {
        this.key = key;
    }

    @Override
    public int getItemType() {
        return TYPE;
    }
}
