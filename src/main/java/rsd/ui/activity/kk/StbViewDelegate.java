/*
 * Runs a set-top-box remote screen: a main panel of fixed buttons, a number-pad panel and a more
 * panel, plus a two-column grid of any remaining keys from the bound remote controller. attach
 * must be called first, since it stores the activity, inflates the layout, wires the listeners and
 * creates the adapter that bindRemoteController fills. Every tap, whether on a fixed button or a
 * grid item, ends in the activity's sendKey with an integer key id. isHiddenKey keeps codes
 * already sent by fixed buttons out of the grid, and the panel switches keep only one panel
 * visible.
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

public class StbViewDelegate implements KKDeviceContract.ViewCallback {


    /**
     * Set as the first step of attach, before any listener is registered, so onClick and grid taps
     * always find it set.
     */
    private KKCommonDeviceActivity activity;


    private RecyclerView recyclerView;
    /**
     * Grid adapter; its items and key map come only from bindRemoteController.
     */
    private KKCommonDeviceQuickAdapter adapter;


    /**
     * The three panels are toggled as a group: each transition sets all three, so exactly one
     * stays visible.
     */
    private RelativeLayout mainLayout;
    private RelativeLayout numLayout;
    private RelativeLayout moreLayout;


    @Override
    public void attach(KKCommonDeviceActivity activity) {
        this.activity = activity;
        // The layout must be inflated before the lookups below can find these views.
        activity.setContentView(R.layout.device_kk_stb_view);

        mainLayout = activity.findViewById(R.id.mainLayout);
        numLayout = activity.findViewById(R.id.numLayout);
        moreLayout = activity.findViewById(R.id.moreLayout);
        recyclerView = activity.findViewById(R.id.recyclerView);

        // Always opens on the main panel, regardless of the visibility the layout declares.
        mainLayout.setVisibility(View.VISIBLE);
        numLayout.setVisibility(View.GONE);
        moreLayout.setVisibility(View.GONE);

        int[] views = {
                R.id.kkStbPowerIv,   //电源键
                R.id.kkStbMenuIv,    //菜单
                R.id.kkStbReseeIv,   //回看
                R.id.okBtn,             //确定

                R.id.upBtn,             //向上
                R.id.downBtn,           //向下
                R.id.leftBtn,           //向左
                R.id.rightBtn,          //向右

                R.id.muteBtn,     //静音
                R.id.kkStbBackIv,            //返回键
                R.id.moreBtn,    //更多

                R.id.numberBtn,//数字键
                R.id.voice_addBtn,      //音量加
                R.id.voice_cutBtn,      //音量减
                R.id.channel_addBtn,     //频道+
                R.id.channel_cutBtn,    //频道-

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


        // Includes buttons on the hidden number and more panels; each id must be present in
        // device_kk_stb_view, since setOnClickListener is called on findViewById's result
        // directly.
        for (int id : views) {
            activity.findViewById(id).setOnClickListener(this::onClick);
        }

        // Grid taps send the tapped key's id, following the same path as the fixed buttons.
        adapter = new KKCommonDeviceQuickAdapter(null) {
            @Override
            public void onKeyItemClick(KeyItem holder) {
                activity.sendKey(holder.key.id);
            }

        };

        recyclerView.setAdapter(adapter);
        // Two columns, vertical scrolling: eight extra keys make four rows.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false));
    }

    /**
     * Going back from the number or more panel restores main and reports true; on main it returns
     * false without touching visibility.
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
     * Rebuilds the grid on every call, keeping the remote's key order and skipping hidden codes. A
     * null remote, a null key list or an empty list calls setNewData(null), which empties the
     * grid. This must follow attach, which is where the adapter is created.
     */
    @Override
    public void bindRemoteController(RemoteController remoteController, SparseArray<Key> keys) {
        adapter.keys = keys;
        if (remoteController != null && remoteController.keys != null && !remoteController.keys.isEmpty()) {
            List<AdapterItem> list = new ArrayList<>();

            for (RemoteController.Key key : remoteController.keys) {
                // Example: with keys 43, 106 and 500, only 500 reaches the grid, because the
                // channel-up and mute buttons already send 43 and 106.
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
        // Checked both ways, the listed codes are exactly the set onClick sends; a new fixed
        // button needs its code here, or it would also show up as a grid item.
        boolean hidden = false;

        switch (code) {
            case 43:
            case 44:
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
            case 116:
            case 2267:
            case 9527:
            case 10195:
                hidden = true;
                break;
        }

        return hidden;
    }

    /**
     * Each case either sends one constant key id or swaps panels; a panel swap sends nothing, and
     * an unlisted view id does nothing.
     */
    private void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.kkStbPowerIv:      //电源键
                activity.sendKey(1);
                break;

            case R.id.okBtn:                //确定
                activity.sendKey(9527);
                break;


            case R.id.upBtn:                //向上
                activity.sendKey(46);
                break;

            case R.id.downBtn:              //向下
                activity.sendKey(47);
                break;


            case R.id.leftBtn:              //向左
                activity.sendKey(48);
                break;

            case R.id.rightBtn:             //向右
                activity.sendKey(49);
                break;


            case R.id.voice_addBtn:           //声音加
                activity.sendKey(50);
                break;

            case R.id.voice_cutBtn:           //声音减
                activity.sendKey(51);
                break;

            case R.id.kkStbMenuIv:           //菜单
                activity.sendKey(45);
                break;


            // Channel up and down send 43 and 44, and both codes are in isHiddenKey.
            case R.id.channel_addBtn:
                activity.sendKey(43);
                break;

            case R.id.channel_cutBtn:
                activity.sendKey(44);
                break;

            case R.id.kkStbReseeIv:
                activity.sendKey(2267);
                break;

            case R.id.muteBtn:
                activity.sendKey(106);
                break;

            case R.id.kkStbBackIv:
                activity.sendKey(116);
                break;

            // The number pad opens from main or from the more panel; the more panel opens from
            // main or from the number pad; both have a return button to main.
            case R.id.numberBtn://数字键

                mainLayout.setVisibility(View.GONE);
                numLayout.setVisibility(View.VISIBLE);
                moreLayout.setVisibility(View.GONE);
                break;


            case R.id.numMoreBtn:
                mainLayout.setVisibility(View.GONE);
                numLayout.setVisibility(View.GONE);
                moreLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.moreBtn:
                mainLayout.setVisibility(View.GONE);
                numLayout.setVisibility(View.GONE);
                moreLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.moreReturnBtn:
                mainLayout.setVisibility(View.VISIBLE);
                numLayout.setVisibility(View.GONE);
                moreLayout.setVisibility(View.GONE);
                break;

            case R.id.moreNumBtn:
                mainLayout.setVisibility(View.GONE);
                numLayout.setVisibility(View.VISIBLE);
                moreLayout.setVisibility(View.GONE);
                break;

            case R.id.numReturnBtn:
                mainLayout.setVisibility(View.VISIBLE);
                numLayout.setVisibility(View.GONE);
                moreLayout.setVisibility(View.GONE);
                break;


            // Digits follow 56 + 5n: 0 sends 56, 4 sends 76 and 9 sends 101.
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

            // Sends its code without leaving the number panel.
            case R.id.changeTV://数字键的切换
                activity.sendKey(10195);
                break;

        }
    }


}
