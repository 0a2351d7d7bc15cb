/*
 * Base fragment that cancels and drops any toast stored in its toast field when destroyed.
 */
package rsd.ui.xiaoda;

import android.support.v4.app.Fragment;
import android.widget.Toast;

public class ToastFragment extends Fragment {

    Toast toast;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
