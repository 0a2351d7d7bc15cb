package rsd.ui.activity.kk;

import android.util.SparseArray;

import rsd.kk.entity.Key;
import rsd.kk.entity.RemoteController;

/**
 * 通用红外设备界面与其按设备类型的视图代理
 */
public interface KKDeviceContract {

    interface ViewCallback {
        /**
         * Sets the activity's content view and wires the buttons to activity.sendKey.
         */
        void attach(KKCommonDeviceActivity activity);

        /**
         * True when the press was consumed.
         */
        boolean onBackPressed();

        void bindRemoteController(RemoteController remoteController, SparseArray<Key> keys);
    }
}
