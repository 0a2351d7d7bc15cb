/*
 * Shows a list of strings in an AlertDialog and reports the tapped position to a listener. The
 * items travel in the fragment arguments, so they are restored when the system recreates the
 * fragment, while the listener is a plain field.
 */
package rsd.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * 选项列表对话框
 */
public class MatchTypeDialog extends DialogFragment {

    public interface OnItemClickListener {
        void onItemClick(DialogFragment fragment, int position);
    }

    private OnItemClickListener itemClickListener;

    /**
     * Varargs, so newInstance("A", "B") lists A at position 0 and B at position 1.
     */
    public static MatchTypeDialog newInstance(String... items) {
        MatchTypeDialog dialog = new MatchTypeDialog();
        Bundle args = new Bundle();
        args.putStringArray("items", items);
        dialog.setArguments(args);
        return dialog;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads the items back under the same "items" key newInstance stored them with.
        String[] items = getArguments() == null ? null : getArguments().getStringArray("items");
        return new AlertDialog.Builder(getActivity())
                .setItems(items, (dialog, which) -> onItemClick(which))
                .create();
    }

    /**
     * With no listener, for example after recreation, a tap only dismisses the dialog.
     */
    private void onItemClick(int position) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(this, position);
        }
    }
}
