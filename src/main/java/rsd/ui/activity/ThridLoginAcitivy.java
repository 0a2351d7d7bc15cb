/*
 * Shows the user's third-party account bindings, currently a single item of type 0. A tap on the
 * item opens a web login to bind it or, when already bound, a dialog to unbind it. A confirmed
 * unbind calls the unbind API with the stored token as a bearer token. On success it clears the
 * local token and sends the cleared token on through tertokenS. Both requests run on the io
 * scheduler with results on the main thread. Their disposables and the dialog are released in
 * onDestroy. Two BaseActivity hooks flip the item's bound flag and redraw the list.
 */
package rsd.ui.activity;

import io.reactivex.disposables.Disposable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.TertokenData;
import com.brarevo.http.entity.TertokenSRequest;
import com.brarevo.http.entity.User;

import java.util.ArrayList;
import java.util.List;

import rsd.hytlife.entity.BaseResponse;
import rsd.hytlife.entity.UnBindRequest;
import rsd.hytlife.http.ApiConfig;
import rsd.ui.App;
import rsd.ui.adapter.AdapterItem;
import rsd.ui.adapter.thirdlogin.ThirdLoginItem;
import rsd.ui.adapter.thirdlogin.ThridLoginQuickAdapter;

public class ThridLoginAcitivy extends BaseActivity {
    Disposable unbindDisposable;
    Disposable tokenDisposable;

    private ThridLoginQuickAdapter adapter;
    private AlertDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rsd_thrid_login_act);

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops pending results from reaching this activity after it is destroyed.
        dismissUnbindDialog();
        disposeUnbind();
        disposeToken();
        super.onDestroy();
    }

    private void initViews() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new ThridLoginQuickAdapter(buildItems());
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener((adapter, view, position) -> {
            onItemClick(adapter, view, position);
        });
    }

    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Reads from the adapter field rather than the parameter. Null items and items of other
        // types are ignored.
        AdapterItem item = this.adapter.getItem(position);
        if (item == null) return;

        if (!(item instanceof ThirdLoginItem)) return;

        onThirdItemClick((ThirdLoginItem) item);
    }

    private void onThirdItemClick(ThirdLoginItem item) {
        // Only type 0 is handled; taps on other types do nothing.
        switch (item.loginType) {
            case 0:
                if (item.bound) {
                    showUnbindDialog();
                } else {
                    // The authorize URL can be set through a system property; otherwise the
                    // built-in default is used.
                    HytlifeWebLoginViewActivity.start(this, "宏益通绑定",
                            System.getProperty("rsd.hyt.oauth.url", "https://dd.iot.hytlife.com/oauth/authorize.php?redirect_uri=http://www.baidu.com&client_id=YOUR_CLIENT_ID&state=16&response_type=code&req=authorize&skey=YOUR_SKEY"));
                }
                break;
        }
    }

    private void dismissUnbindDialog() {
        // The field is cleared only when the dialog was still showing; a dialog closed by its
        // buttons stays referenced until it is replaced.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showUnbindDialog() {
        // Closes any earlier dialog so that at most one unbind dialog is shown.
        dismissUnbindDialog();

        this.dialog =
                new AlertDialog.Builder(this)
                        .setTitle("解绑宏益通")
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            onUnbindConfirmed(dialog, which);
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();

        this.dialog.show();
    }

    private void onUnbindConfirmed(DialogInterface dialog, int which) {
        unbind();
    }

    private void disposeUnbind() {
        if (unbindDisposable != null && !unbindDisposable.isDisposed()) {
            unbindDisposable.dispose();
            unbindDisposable = null;
        }
    }

    private void unbind() {
        String rsdToken = App.instance.getRsdToken();
        // Unbinding needs both a stored token and a logged-in user; without either, nothing is
        // sent and no message appears.
        if (TextUtils.isEmpty(rsdToken)) return;

        User user = App.instance.getLoginUser();
        if (user == null) return;

        String bearerToken = ApiConfig.toBearerToken(rsdToken);

        UnBindRequest request = new UnBindRequest(user.getId());
        unbindDisposable = App.instance.getHytlifeApi()
                .unbindDevice(bearerToken, request)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        (BaseResponse baseResponse) -> {
                            onUnbindResponse(baseResponse);
                        },
                        (Throwable throwable) -> {
                            onUnbindError(throwable);
                        });
    }

    private void onUnbindResponse(BaseResponse baseResponse) throws Exception {
        // On success the local token is cleared first, then the cleared state is submitted through
        // requestToken.
        if (baseResponse.isSuccess()) {

            showShortToast("解绑宏益通成功");

            App.instance.clearRsdToken();
            requestToken("");

        } else {

            // 弹出错误提示
            if (TextUtils.isEmpty(baseResponse.msg)) {
                showShortToast("解绑宏益通失败");
            } else {
                showShortToast(baseResponse.msg);

            }
        }
    }

    private void onUnbindError(Throwable throwable) throws Exception {
        showShortToast("解绑宏益通失败");
    }

    private void disposeToken() {
        if (tokenDisposable != null && !tokenDisposable.isDisposed()) {
            tokenDisposable.dispose();
            tokenDisposable = null;
        }
    }
    private void requestToken(String rsdToken) {
        // Needs the app login token; without it, nothing is sent. The given token is wrapped in
        // TertokenData and serialized to JSON as the request's data field.
        String token = App.instance.getToken();
        if (TextUtils.isEmpty(token)) return;

        String data = App.instance.getGson().toJson(new TertokenData(rsdToken));
        TertokenSRequest request = new TertokenSRequest(data);
        this.tokenDisposable = getApiService()
                .tertokenS(token, request)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        result ->
                                onTokenSubmitResult(result),
                        throwable ->
                                ignoreError(throwable));
    }

    /**
     * Results and errors of the token submit are consumed without any visible effect.
     */
    private static void onTokenSubmitResult(com.brarevo.http.entity.BaseResponse result) throws Exception {
    }

    private static void ignoreError(Throwable throwable) throws Exception {
    }

    private List<AdapterItem> buildItems() {
        List<AdapterItem> itemList = new ArrayList<>();

        ThirdLoginItem item = new ThirdLoginItem("宏益通账号", 0);
        // The initial bound state comes from whether a token is stored now.
        item.bound = App.instance.hasRsdToken();
        itemList.add(item);

        return itemList;
    }

    @Override
    public void onLoginStateChanged() {
        if (adapter == null) return;

        ThirdLoginItem item = adapter.findItemByType(0);
        if (item == null) return;

        // A login change marks the type 0 item as bound.
        item.bound = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefreshData() {
        if (adapter == null) return;

        ThirdLoginItem item = adapter.findItemByType(0);
        if (item == null) return;

        // A data refresh marks the type 0 item as unbound.
        item.bound = false;
        adapter.notifyDataSetChanged();
    }
}
