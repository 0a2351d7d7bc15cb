/*
 * Builds the About screen: a list of three entries (rate the app, service agreement, check for
 * updates), a version label and a logout button. A tap on a list entry is turned into an action by
 * reading the entry's iconRes value, which getAboutItems sets to 0, 1 or 2. Logout clears the
 * session held by App and closes the screen.
 */
package rsd.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.brirebex.smarthome.base.util.AppInfo;
import com.brirebex.smarthome.iflyzte.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rsd.ui.App;
import rsd.ui.adapter.AdapterItem;
import rsd.ui.adapter.about.AboutItem;
import rsd.ui.adapter.about.AboutQuickAdapter;
import rsd.ui.adapter.about.SingleBottomAboutItem;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rsd_about_act);

        RecyclerView listView = findViewById(R.id.recyclerView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        AboutQuickAdapter adapter = new AboutQuickAdapter(getAboutItems());
        listView.setAdapter(adapter);
        // The click callback hands over the generic BaseQuickAdapter, so the typed adapter is
        // captured here to let getItem return an AdapterItem.
        adapter.setOnItemClickListener((adapter1, view, position) -> handleItemClick(adapter, adapter1, view, position));

        TextView vesionTv = findViewById(R.id.vesionTv);
        String versionName = AppInfo.getVersionName(this);
        int versionCode = AppInfo.getVersionCode(this);
        // Locale.getDefault controls the digits of %d; for example versionName "1.2.0" and
        // versionCode 12 give "版本号:1.2.0(12)".
        vesionTv.setText(String.format(Locale.getDefault(), "版本号:%s(%d)", versionName, versionCode));

        findViewById(R.id.logoutBtn).setOnClickListener(view -> onLogoutClicked(view));
    }

    private void onLogoutClicked(View view) {
        logout();
    }

    private void logout() {
        App.instance.clearSession();
        finish();
    }

    private void handleItemClick(AboutQuickAdapter adapter, BaseQuickAdapter adapter2, View view, int position) {
        AdapterItem adapterItem = adapter.getItem(position);
        // Null entries and entries that are not AboutItem are ignored; the action is chosen from
        // iconRes, not from the position.
        if (adapterItem == null) return;
        if (!(adapterItem instanceof AboutItem)) return;

        AboutItem aboutItem = (AboutItem) adapterItem;
        handleMenuAction(aboutItem.iconRes);
    }

    /**
     * The codes match the second constructor argument in getAboutItems; any other value does
     * nothing.
     */
    private void handleMenuAction(int menuId) {
        switch (menuId) {
            case 0:
                openMarket();
                break;
            case 1:
                openServiceProtocol();
                break;
            case 2:
                // prompt=true lets showUpdateDialog show its "no update" and format toasts.
                checkAppUpdate(true);
                break;
        }
    }

    private void openServiceProtocol() {
        // A "rsd.about.url" system property replaces the default page address when it is set.
        RsdWebViewActivity.start(this, "服务协议", System.getProperty("rsd.about.url", "https://service.example:9283/html/protocol/136092a66fb348919f532e0228b9655f.html"));
    }

    private void openMarket() {
        try {
            // The store link uses the app's package name, and NEW_TASK starts the store in its own
            // task.
            Uri mUri = Uri.parse("market://details?id=" + "com.brirebex.smarthome.iflyzte");
            Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mIntent);
        } catch (Exception e) {
            Log.e("BaseActivity", "toMarket", e);
        }
    }

    /**
     * List order is display order; each entry's second argument is the action code
     * handleMenuAction switches on.
     */
    public List<AdapterItem> getAboutItems() {
        List<AdapterItem> items = new ArrayList<>();
        items.add(new AboutItem("去评分", 0));
        items.add(new AboutItem("服务协议", 1));
        items.add(new SingleBottomAboutItem("检查更新", 2));
        return items;
    }
}
