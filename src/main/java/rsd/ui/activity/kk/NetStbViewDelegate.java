/*
 * Shows a network set-top-box remote made only of fixed buttons, and turns each tap into an
 * integer key id passed to the activity's sendKey. attach must run first: it stores the activity,
 * inflates the layout and registers the listeners that onClick depends on. This screen has no key
 * grid and no sub-panels, so binding a remote controller changes nothing and back presses are
 * never consumed here.
 */
package rsd.ui.activity.kk;

import android.util.SparseArray;
import android.view.View;

import com.brirebex.smarthome.iflyzte.R;

import rsd.kk.entity.Key;
import rsd.kk.entity.RemoteController;

public class NetStbViewDelegate implements KKDeviceContract.ViewCallback{

    private KKCommonDeviceActivity activity;

    @Override
    public void attach(KKCommonDeviceActivity activity) {
        this.activity = activity;
        // The layout has to be set before the findViewById calls below, or they find nothing.
        activity.setContentView(R.layout.device_kk_net_stb_view);

        int[] views = {
                R.id.kkNetStbPowerIv,   //电源键
                R.id.kkNetStbBackIv,    //返回
                R.id.okBtn,             //确定

                R.id.upBtn,             //向上
                R.id.downBtn,           //向下
                R.id.leftBtn,           //向左
                R.id.rightBtn,          //向右

                R.id.kkNetStbMainIv,    //主页
                R.id.voice_addBtn,      //音量加
                R.id.voice_cutBtn,      //音量减

                R.id.kkNetStbMenuIv     //菜单

        };
        // Each id must exist in device_kk_net_stb_view, because the result of findViewById is
        // dereferenced directly; all eleven views share the one onClick switch.
        for (int id : views){
            activity.findViewById(id).setOnClickListener(this::onClick);
        }

    }

    @Override
    public boolean onBackPressed() {
        // With no sub-panel to close, this always leaves the press unconsumed.
        return false;
    }

    @Override
    public void bindRemoteController(RemoteController remoteController, SparseArray<Key> keys) {
        // No key list here: the fixed buttons send through the activity, which holds the remote.
    }


    /**
     * Each case forwards one constant key id; a view id not listed sends nothing.
     */
    public void onClick(View v) {
        int id = v.getId();

        switch (id){
            case R.id.kkNetStbPowerIv:      //电源键
                activity.sendKey(1);
                break;

            case R.id.kkNetStbBackIv:       //返回
                activity.sendKey(116);
                break;

            case R.id.kkNetStbMainIv:          //主页
                activity.sendKey(136);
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


            case R.id.voice_addBtn:         //声音加
                activity.sendKey(50);
                break;

            case R.id.voice_cutBtn:         //声音减
                activity.sendKey(51);
                break;

            case R.id.kkNetStbMenuIv:       //菜单
                activity.sendKey(45);
                break;


        }


    }



}
