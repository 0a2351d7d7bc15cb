/*
 * Loads the device contacts once the contacts permission is available, lists them with every entry
 * selected, and uploads the selected ones to the contact service. Reading runs on the io scheduler
 * through an RxJava Observable, and the list replaces the adapter data on the main thread. A
 * select-all toggle drives both the icon and the adapter's selection. Uploading needs the App
 * token, which is encrypted and sent with the request built by the adapter, and success closes the
 * screen. Both subscriptions are disposed in onDestroy.
 */
package rsd.ui.activity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.brirebex.smarthome.iflyzte.R;

import java.util.ArrayList;
import java.util.List;

import rsd.account.EncryptUtil;
import rsd.contact.ContactUtils;
import rsd.contact.entity.ContactBean;
import rsd.contact.entity.ContactRequest;
import rsd.contact.entity.ContactResponse;
import rsd.ui.App;
import rsd.ui.adapter.phonebook.PhonebookItem;
import rsd.ui.adapter.phonebook.PhonebookQuickAdapter;

/**
 * 同步通讯录
 */
public class PhoneBookActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rsd_phonebook_act);

        initViews();


        // With the permission already granted the contacts load at once; otherwise loading waits
        // for onRequestPermissionsResult with request code 2.
        if(hasPermission(Manifest.permission.READ_CONTACTS)) {
            loadContacts();
        } else {
            requestPermission(new String[]{Manifest.permission.READ_CONTACTS}, 2);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing both subscriptions stops results that would update the adapter or show toasts
        // after the screen is gone.
        cancelLoad();

        cancelSync();

        super.onDestroy();
    }

    PhonebookQuickAdapter adapter;

    ImageView allCheckIcon;

    private void initViews() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Starts empty; rows arrive in onContactsLoaded.
        adapter = new PhonebookQuickAdapter(null);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.saveAllTv).setOnClickListener(this::onSaveAllClick);

        allCheckIcon = findViewById(R.id.allCheckIv);
        // Shows the unchecked icon before any contacts exist; the adapter must already be created
        // because setAllChecked uses it.
        setAllChecked(false);
        allCheckIcon.setOnClickListener(this::onAllCheckIconClick);
        // The icon and the label toggle the same flag.
        findViewById(R.id.allCheckTv).setOnClickListener(this::onAllCheckTextClick);
    }

    private void onSaveAllClick(View v) {
        syncContacts();
    }

    private void onAllCheckIconClick(View v) {
        setAllChecked(!allChecked);
    }

    private void onAllCheckTextClick(View v) {
        setAllChecked(!allChecked);
    }

    /**
     * Mirrors the select-all state shown by allCheckIcon; only setAllChecked writes it.
     */
    boolean allChecked;

    private void setAllChecked(boolean enable) {
        allChecked = enable;

        allCheckIcon.setImageResource(allChecked ? R.drawable.center_scene_edit_choosed : R.drawable.center_scene_edit_unchoosed);

        adapter.selectAll(allChecked);
    }

    Disposable syncSubscription;

    private void cancelSync() {
        if(syncSubscription != null && !syncSubscription.isDisposed()) {
            syncSubscription.dispose();
            syncSubscription = null;
        }
    }

    private void syncContacts() {
        String token = App.instance.getToken();
        // Without a token the tap does nothing and shows no message.
        if(TextUtils.isEmpty(token)) {
            return;
        }

        ContactRequest request = adapter.buildSelectedRequest();
        // A null request from the adapter shows a long toast and stops before any upload.
        if(request == null) {
            showLongToast("无通讯录信息，在设置中打开获取通讯录信息权限！");
            return;
        }

        // The request carries the encrypted token rather than the raw one, alongside the request
        // body.
        String content = EncryptUtil.encrypt(token);

        syncSubscription = App.instance.getContactApi()
                .uploadContacts(content, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSyncResponse, this::onSyncError);
    }

    private void onSyncResponse(ContactResponse response) throws Exception {
        // Success closes the screen; a failure shows the server's message, or a fixed failure text
        // when that message is empty.
        if(response.isSuccess()) {
            showShortToast("同步通讯录成功");
            finish();
        } else if(TextUtils.isEmpty(response.message)) {
            showShortToast("同步通讯录失败");
        } else {
            showShortToast(response.message);
        }
    }

    private void onSyncError(Throwable error) throws Exception {
        showShortToast("同步通讯录失败");
    }

    Disposable loadSubscription;

    private void cancelLoad() {
        if(loadSubscription != null && !loadSubscription.isDisposed()) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
    }

    // Reads the contacts on a background thread
    private void loadContacts() {
        // The whole contact list is emitted as one item; errors go to ignoreError, which leaves
        // the list empty.
        loadSubscription = Observable.create((ObservableOnSubscribe<Object>) this::readContacts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> onContactsLoaded((List) list), PhoneBookActivity::ignoreError);
    }

    private void readContacts(ObservableEmitter emitter) throws Exception {
        try {
            // Catching Throwable routes any read failure to onError instead of letting it escape
            // the create block.
            emitter.onNext(ContactUtils.readContacts(getApplicationContext()));
            emitter.onComplete();
        } catch (Throwable e) {
            emitter.onError(e);
        }
    }

    private void onContactsLoaded(List list) throws Exception {
        // A null list leaves the current rows and selection as they are.
        if(list == null) {
            return;
        }

        List<PhonebookItem> phonebookItems = new ArrayList<>();
        for(ContactBean contactBean : (List<ContactBean>) list) {
            // Every contact starts selected, matching the setAllChecked(true) call after the data
            // is set.
            phonebookItems.add(new PhonebookItem(contactBean, true));
        }

        adapter.setNewData(phonebookItems);

        // Runs after setNewData so the select-all state is applied once the new rows are in place.
        setAllChecked(true);
    }

    private static void ignoreError(Throwable error) throws Exception {

    }


    public boolean hasPermission(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 2, the one used in onCreate, is handled here; a denial shows a toast
        // and leaves the list empty.
        if (2 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                showShortToast("权限拒绝");
            }
        }
    }
}
