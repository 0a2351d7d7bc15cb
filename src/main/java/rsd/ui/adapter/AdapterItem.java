package rsd.ui.adapter;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * Item shared by the multi-type quick adapters.
 */
public interface AdapterItem extends MultiItemEntity {
}
