/*
 * Shows a TV remote screen: fixed buttons on a main panel (including signal source, home and
 * mute), a number-pad panel, a more panel, and a two-column grid of the bound remote's other keys.
 * attach stores the activity, inflates the layout, opens on main, wires every fixed button to
 * onClick and creates the grid adapter, so it must precede bindRemoteController. Both fixed
 * buttons and grid items call the activity's sendKey with an integer key id. isHiddenKey filters
 * out of the grid the codes that fixed buttons send, and panel changes always leave exactly one
 * panel showing.
 */
package rsd.ui.activity.kk;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.brirebex.smarthome.iflyzte.R;

import java.util.ArrayList;
import java.util.List;

import rsd.kk.entity.Key;
import rsd.kk.entity.RemoteController;
import rsd.ui.adapter.AdapterItem;
import rsd.ui.adapter.infrared.common.KKCommonDeviceQuickAdapter;
import rsd.ui.adapter.infrared.common.KeyItem;

public class TvViewDelegate implements KKDeviceContract.ViewCallback{

    /**
     * Assigned first in attach, before listeners exist, so every sendKey call finds it set.
     */
    private KKCommonDeviceActivity activity;
    private RecyclerView recyclerView;

    /**
     * One of these panels is visible at a time; onClick and onBackPressed always set all three in
     * one step.
     */
    private RelativeLayout mainLayout;
    private RelativeLayout numLayout;
    private RelativeLayout moreLayout;
    private KKCommonDeviceQuickAdapter adapter;


    @Override
    public void attach(KKCommonDeviceActivity activity) {
        this.activity = activity;
        // Must precede the findViewById calls, which search this layout.
        activity.setContentView(R.layout.device_kk_tv_view);

        mainLayout = activity.findViewById(R.id.mainLayout);
        numLayout = activity.findViewById(R.id.numLayout);
        moreLayout = activity.findViewById(R.id.moreLayout);
        recyclerView = activity.findViewById(R.id.recyclerView);

        mainLayout.setVisibility(View.VISIBLE);
        numLayout.setVisibility(View.GONE);
        moreLayout.setVisibility(View.GONE);

        // Covers buttons on all three panels, visible or not; each id must exist in
        // device_kk_tv_view, as findViewById's result is used without a check.
        int[] views = {
                R.id.kkProPowerIv, //电源键
                R.id.kk_tv_signalsource,//信号源
                R.id.kkProMenuIv, //菜单
                R.id.kkProBackIv, //返回键

                R.id.okBtn,//确定
                R.id.downBtn,//下
                R.id.upBtn,//上
                R.id.leftBtn, //左
                R.id.rightBtn,//右

                R.id.mainBtn,   //主页
                R.id.muteBtn, //静音
                R.id.moreBtn,//更多

                R.id.numberBtn, //数字键

                R.id.voice_addBtn,//音量加
                R.id.voice_cutBtn,//音量减

                //数字键

                R.id.num1Tv,
                R.id.num2Tv,
                R.id.num3Tv,
                R.id.num4Tv,
                R.id.num5Tv,
                R.id.num6Tv,
                R.id.num7Tv,
                R.id.num8Tv,
                R.id.num9Tv,
                R.id.changeTV,
                R.id.num0Tv,
                R.id.numMoreBtn,
                R.id.numReturnBtn,

                //更多键
                R.id.moreNumBtn,
                R.id.moreReturnBtn
        };
        for (int id : views){
            activity.findViewById(id).setOnClickListener(this::onClick);
        }

        // Starts without data; a tapped grid item sends its own key id, just as a fixed button
        // sends its constant.
        adapter = new KKCommonDeviceQuickAdapter(null){
            @Override
            public void onKeyItemClick(KeyItem holder) {
                activity.sendKey(holder.key.id);
            }
        };
        recyclerView.setAdapter(adapter);
        // Two columns, vertical: seven extra keys give four rows, the last half full.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false));


    }

    /**
     * Consumes the press only when the number or more panel is open, switching back to main; on
     * main it returns false and leaves visibility as is.
     */
    @Override
    public boolean onBackPressed() {
        if ((numLayout != null && numLayout.getVisibility() == View.VISIBLE) ||
                moreLayout != null && moreLayout.getVisibility() == View.VISIBLE) {
            mainLayout.setVisibility(View.VISIBLE);
            numLayout.setVisibility(View.GONE);
            moreLayout.setVisibility(View.GONE);

            return true;
        }

        return false;
    }

    /**
     * Replaces the grid on each call, keeping the remote's key order minus hidden codes; a null
     * remote, a null key list or an empty list clears it through setNewData(null). The adapter
     * only exists after attach, and the key map is set on it before the data.
     */
    @Override
    public void bindRemoteController(RemoteController remoteController, SparseArray<Key> keys) {
        adapter.keys = keys;

        if (remoteController != null && remoteController.keys != null && !remoteController.keys.isEmpty()) {
            List<AdapterItem> list = new ArrayList<>();
            for (RemoteController.Key key : remoteController.keys) {
                // Example: keys 111, 136 and 400 produce a one-item grid with 400, because the
                // signal-source and home buttons send 111 and 136.
                if (isHiddenKey(key.id)) continue;

                KeyItem item = new KeyItem(key);
                list.add(item);
            }

            adapter.setNewData(list);
        } else {
            adapter.setNewData(null);
        }
    }


    // 界面上已有固定按钮的键不再显示在列表中
    public boolean isHiddenKey(int code) {
        // Checked both ways, these codes match exactly what onClick sends; adding a fixed button
        // without its code here would show that key twice.
        boolean hidden = false;

        switch (code) {
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 1:
            case 56:
            case 61:
            case 66:
            case 71:
            case 76:
            case 81:
            case 86:
            case 91:
            case 96:
            case 101:
            case 106:
            case 111:
            case 116:
            case 136:
            case 9527:
            case 10195:
                hidden = true;
                break;
        }

        return hidden;
    }


    /**
     * Each case sends one constant key id or swaps panels, never both; unlisted view ids do
     * nothing.
     */
    private void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.kkProPowerIv: //电源键
                activity.sendKey(1);
                break;

            // Signal source sends 111, home sends 136 and mute sends 106, and all three are in
            // isHiddenKey.
            case R.id.kk_tv_signalsource:
                activity.sendKey(111);
                break;

            case R.id.kkProMenuIv: //菜单
                activity.sendKey(45);
                break;

            case R.id.kkProBackIv: //返回键
                activity.sendKey(116);
                break;

            case R.id.mainBtn:
                activity.sendKey(136);
                break;

            case R.id.muteBtn:
                activity.sendKey(106);
                break;


            case R.id.voice_addBtn:// 增加音量键
                activity.sendKey(50);
                break;

            case R.id.voice_cutBtn:// 减少音量键
                activity.sendKey(51);
                break;



            case R.id.okBtn:// 确定
                activity.sendKey(9527);
                break;
            case R.id.upBtn:// 上
                activity.sendKey(46);
                break;
            case R.id.downBtn:// 下
                activity.sendKey(47);
                break;
            case R.id.leftBtn:// 左
                activity.sendKey(48);
                break;
            case R.id.rightBtn:// 右
                activity.sendKey(49);
                break;


            // The number pad opens from main or from the more panel; the more panel opens from
            // main or from the number pad; both return to main.
            case R.id.numberBtn: //输入界面显示
                mainLayout.setVisibility(View.GONE);
                numLayout.setVisibility(View.VISIBLE);
                moreLayout.setVisibility(View.GONE);
                break;

            case R.id.numReturnBtn:
                mainLayout.setVisibility(View.VISIBLE);
                numLayout.setVisibility(View.GONE);
                moreLayout.setVisibility(View.GONE);
                break;

            case R.id.numMoreBtn:
                mainLayout.setVisibility(View.GONE);
                numLayout.setVisibility(View.GONE);
                moreLayout.setVisibility(View.VISIBLE);
                break;



            case R.id.moreNumBtn:
                mainLayout.setVisibility(View.GONE);
                numLayout.setVisibility(View.VISIBLE);
                moreLayout.setVisibility(View.GONE);
                break;

            case R.id.moreReturnBtn:
                mainLayout.setVisibility(View.VISIBLE);
                numLayout.setVisibility(View.GONE);
                moreLayout.setVisibility(View.GONE);
                break;

            case R.id.moreBtn:
                mainLayout.setVisibility(View.GONE);
                numLayout.setVisibility(View.GONE);
                moreLayout.setVisibility(View.VISIBLE);
                break;



            // Digit n sends 56 + 5n, so 0 sends 56, 5 sends 81 and 9 sends 101.
            case R.id.num0Tv:
                activity.sendKey(56);
                break;

            case R.id.num1Tv:
                activity.sendKey(61);
                break;

            case R.id.num2Tv:
                activity.sendKey(66);
                break;

            case R.id.num3Tv:
                activity.sendKey(71);
                break;

            case R.id.num4Tv:
                activity.sendKey(76);
                break;

            case R.id.num5Tv:
                activity.sendKey(81);
                break;

            case R.id.num6Tv:
                activity.sendKey(86);
                break;

            case R.id.num7Tv:
                activity.sendKey(91);
                break;

            case R.id.num8Tv:
                activity.sendKey(96);
                break;

            case R.id.num9Tv:
                activity.sendKey(101);
                break;

            // The number panel stays open after this code is sent.
            case R.id.changeTV://数字键的切换
                activity.sendKey(10195);
                break;


        }
    }
}
