/*
 * Shows contacts as checkable rows and turns the checked ones into a request. Taps and selectAll
 * change the flags on the items in the adapter's own list and then redraw every row. That list is
 * the only selection state, and buildSelectedRequest reads it back.
 */
package rsd.ui.adapter.phonebook;

import android.view.View;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.brirebex.smarthome.iflyzte.R;

import java.util.ArrayList;
import java.util.List;

import rsd.contact.entity.ContactRequest;

public class PhonebookQuickAdapter extends BaseMultiItemQuickAdapter<PhonebookItem, BaseViewHolder> {
    public PhonebookQuickAdapter(List<PhonebookItem> data) {
        super(data);
        // Every PhonebookItem reports this type, so all rows use this layout.
        addItemType(PhonebookItem.PHONEBOOK_ITEM, R.layout.rsd_phonebook_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, PhonebookItem item) {
        bindItem(helper, item);
    }

    protected void bindItem(BaseViewHolder helper, PhonebookItem item) {
        helper.setText(R.id.nameTv, item.contact.name);
        helper.setText(R.id.phoneTv, item.contact.phoneNumber);
        helper.setImageResource(R.id.checkIv, item.checked?R.drawable.center_scene_edit_choosed:R.drawable.center_scene_edit_unchoosed);

        // The listener is set again on every bind, so a recycled view always toggles the item it
        // currently shows.
        helper.getView(R.id.itemView).setOnClickListener(v -> toggleChecked(item, v));
    }

    private void toggleChecked(PhonebookItem item, View view) {
        item.checked = !item.checked;

        // Redraws all rows so that the check icon chosen in bindItem follows the new flag.
        notifyDataSetChanged();
    }

    public void selectAll(boolean checked) {
        if (mData == null || mData.isEmpty()) {
            return;
        }
        for (PhonebookItem item : mData) {
            item.checked = checked;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null both for an empty list and when nothing is checked. Otherwise it returns the
     * checked contacts in list order: rows A, B and C with A and C checked give [A, C].
     */
    public ContactRequest buildSelectedRequest() {
        if (mData == null || mData.isEmpty()) {
            return null;
        }

        List<ContactRequest.Contact> contacts = new ArrayList<>();
        for (PhonebookItem item : mData) {
            if (item.checked) {
                contacts.add(new ContactRequest.Contact(item.contact.name, item.contact.phoneNumber));
            }
        }

        if (contacts.isEmpty()) {
            return null;
        }
        return new ContactRequest(1, contacts);
    }
}
