/*
 * Shows the logged-in user's profile as a list: an avatar row plus name, account, email and
 * address rows, all read from App.instance. Tapping name, email or address opens an input dialog,
 * and the value is sent through updateUserInfo as a full profile update. The avatar row starts a
 * chain: a chooser, then camera or gallery, then a crop written into tempImageFile, then
 * RsdUserSetIconActivity. When that screen returns OK, the list is rebuilt. Request codes 1 to 3
 * come from the constructor and 4 is used directly. tempImageFile is shared across all these steps
 * and is deleted in onDestroy.
 */
package rsd.ui.activity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.PermissionChecker;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.brirebex.smarthome.base.utils.BitmapUtils;
import com.brirebex.smarthome.base.utils.ImageUtils;
import com.brirebex.smarthome.base.utils.ScreenUtils;
import com.brirebex.smarthome.base.utils.ValidationUtils;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.BaseResponse;
import com.brarevo.http.entity.UpdateUserInfoRequest;
import com.brarevo.http.entity.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rsd.dialog.MatchTypeDialog;
import rsd.ui.App;
import rsd.ui.adapter.AdapterItem;
import rsd.ui.adapter.userinfo.RsdUserInfoQuickAdapter;
import rsd.ui.adapter.userinfo.UserIconItem;
import rsd.ui.adapter.userinfo.UserInfoItem;

/**
 * 个人信息
 */
public class RsdUserInfoActivity extends BaseActivity {

    /**
     * The request codes are final fields fixed here. They must differ from each other and from 4,
     * because onActivityResult tells the steps apart only by these numbers.
     */
    public RsdUserInfoActivity() {
        cameraRequestCode = 1;
        galleryRequestCode = 2;
        cropRequestCode = 3;
    }


    RsdUserInfoQuickAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rsd_userinfo_act);
        initViews();
    }

    private List<AdapterItem> buildItems() {
        List<AdapterItem> result = new ArrayList<>();
        // With no logged-in user nothing is added, and the method returns null rather than an
        // empty list.
        User user = App.instance.getLoginUser();
        if (user != null) {
            String iconUrl = App.instance.getUserIconUrl();
            // An empty icon URL is passed as null so the item sees a single "no icon" value.
            result.add(new UserIconItem(TextUtils.isEmpty(iconUrl) ? null : iconUrl));
            // The number in each item is its kind, which onInfoClick and updateUserInfo switch on:
            // 1 name, 2 account, 3 email, 4 address.
            result.add(new UserInfoItem(1, "昵称", user.getRealname()));
            result.add(new UserInfoItem(2, "账号", user.getMobilephone()));
            result.add(new UserInfoItem(3, "电子邮箱", user.getEmail()));
            result.add(new UserInfoItem(4, "我的地址", user.getAddress()));
        }

        return result.isEmpty() ? null : result;
    }

    private void initViews() {

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RsdUserInfoQuickAdapter(buildItems()) {

            @Override
            public void onIconClick(final UserIconItem item) {
                showAvatarDialog();
            }

            @Override
            public void onInfoClick(final UserInfoItem item) {
                String title;
                String notice;
                // Only kinds 1, 3 and 4 are editable. Kind 2, the account number, falls to default
                // and opens no dialog.
                switch (item.kind) {
                    case 1:
                        title = getString(R.string.edit_personal_name);
                        notice = getString(R.string.edit_personal_name_notice);
                        break;
                    case 3:
                        title = getString(R.string.edit_personal_email);
                        notice = getString(R.string.edit_personal_email_notice);
                        break;
                    case 4:
                        title = getString(R.string.edit_personal_adress);
                        notice = getString(R.string.edit_personal_adress_notice);
                        break;
                    default:
                        return;
                }

                // The entered text goes to onInfoInput together with the tapped item, so the
                // update knows which field changed.
                showInputDialog(title, notice, ob -> onInfoInput(item, ob));

            }

            private void onInfoInput(final UserInfoItem model, final String content) throws Exception {
                updateUserInfo(model, content);
            }
        };
        recyclerView.setAdapter(adapter);

        findViewById(R.id.logoutBtn).setOnClickListener(this::onLogoutClick);
    }

    private void onLogoutClick(View view) {
        logout();
    }

    private void logout() {
        // Clears the stored session, then closes this screen.
        App.instance.clearSession();
        finish();
    }

    private void cancelUpdate() {
        if (updateSubscription != null && !updateSubscription.isDisposed()) {
            updateSubscription.dispose();
            updateSubscription = null;
        }
    }

    private void dismissAvatarDialog() {
        // Dismisses the chooser and drops the reference so a later call does not act on it again.
        if (avatarDialog != null) {
            avatarDialog.dismiss();
            avatarDialog = null;
        }
    }

    private void showAvatarDialog() {
        // Closing any earlier chooser first keeps a single dialog on screen.
        dismissAvatarDialog();

        final MatchTypeDialog matchDialog = MatchTypeDialog.newInstance("拍照", "从手机相册选择");
        matchDialog.setItemClickListener((fragment, position) -> onAvatarOptionSelected(matchDialog, fragment, position));
        matchDialog.show(getSupportFragmentManager(),"UserProfile");
        avatarDialog=matchDialog;
    }

    private MatchTypeDialog avatarDialog;

    private void onAvatarOptionSelected(final MatchTypeDialog matchDialog, final DialogFragment dialogFragment, final int position) {

        // Position 0 is the camera and 1 the gallery. The dialog closes only after the intent is
        // launched. Any other position leaves it open.
        if (position == 0) {
            openCamera();
            matchDialog.dismiss();
        } else if (position == 1) {
            openGallery();
            matchDialog.dismiss();
        }
    }

    private Disposable updateSubscription;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request is handled. An empty permissions array can arrive when the
        // request is interrupted, so it returns.
        if (requestCode == cameraRequestCode) {
            if (permissions.length == 0) {
                return;
            }

            // Finds the CAMERA entry by name and reads the grant at the same index. When granted,
            // openCamera runs again and now passes its permission check.
            for (int i = 0; i < permissions.length; i++) {
                if (TextUtils.equals(permissions[i], Manifest.permission.CAMERA)) {
                    int res = grantResults[i];
                    if (res == PermissionChecker.PERMISSION_GRANTED) {
                        //获取了照相权限
                        openCamera();
                    } else if (res == PermissionChecker.PERMISSION_DENIED) {
                        showShortToast("已被禁止使用相机权限,请到设置中打开");
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera result ignores data: the photo was written to tempImageFile through
        // EXTRA_OUTPUT.
        if (requestCode == cameraRequestCode) {
            if (resultCode == RESULT_OK) {
                cropCapturedPhoto();
            }
        } else if (requestCode == galleryRequestCode) {
            if (resultCode == RESULT_OK) {
                // A gallery result may carry no intent; cropGalleryImage reports the null URI.
                Uri uri = data == null ? null : data.getData();
                cropGalleryImage(uri);
            }
        } else if (requestCode == cropRequestCode) {
            if (resultCode == RESULT_OK) {
                openSetIcon();
            }
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                if (adapter != null) {
                    adapter.setNewData(buildItems());
                }
            }
        }
    }

    private void openSetIcon() {

        // The crop writes into tempImageFile, so a missing file means no cropped image was
        // produced.
        if (!tempFileExists()) {
            showLongToast("未生成切图！");
            return;
        }

        RsdUserSetIconActivity.start(this, Uri.fromFile(tempImageFile), 4);

    }

    //拍照获取图像
    private void cropCapturedPhoto() {
        // The capture should have filled tempImageFile; if the file is absent, the camera saved
        // nothing.
        if (!tempFileExists()) {
            showLongToast("没有生成拍照图片！");
            return;
        }

        // The crop intent reads from and writes back to the same temp file.
        Intent intent = ImageUtils.cropFileIntent(this, tempImageFile);

        if (intent.resolveActivity(getPackageManager()) == null) {
            showLongToast("无法打开裁剪界面！");
            return;
        }

        /*
         * 重设指定大小
         */
        int screenWidth = ScreenUtils.getScreenWidth();
        int screenHeight = ScreenUtils.getScreenHeight();
        // Decodes the photo scaled to the screen size and overwrites the file, so the crop sees
        // the smaller image. If decoding returns null, the original file is left as it is.
        Bitmap scaleBitmap = BitmapUtils.decodeScaledBitmap(tempImageFile.getAbsolutePath(), screenWidth, screenHeight);
        if (scaleBitmap != null) {
            ImageUtils.saveBitmap(scaleBitmap, tempImageFile.getAbsolutePath(), 100);
        }

        startActivityForResult(intent, cropRequestCode);
    }

    //获取相册图片
    private void cropGalleryImage(final Uri data) {
        // Without a picked URI there is nothing to crop.
        if (data == null) {
            showLongToast("未获取图册文件！");
            return;
        }

        // A fresh temp file becomes the crop output; the picked image itself is read from the URI.
        deleteTempFile();

        if (!createTempFile()) {
            showLongToast("创建临时文件出错！");
            return;
        }

        Log.e("onFromGallery", "tempFile = " + tempImageFile.getAbsolutePath());

        Intent intent = ImageUtils.cropUriIntent(data, tempImageFile);

        if (intent.resolveActivity(getPackageManager()) == null) {
            showLongToast("无法打开裁剪界面！");
            return;
        }

        startActivityForResult(intent, cropRequestCode);
    }

    //打开相册
    private void openGallery() {
        // Picks from the shared external image store; the result URI arrives under
        // galleryRequestCode.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        if (intent.resolveActivity(getPackageManager()) == null) {
            showLongToast("无法打开相册！");
            return;
        }

        startActivityForResult(intent, galleryRequestCode);
    }

    //打开相机
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Bails out when no app can take pictures, before asking for any permission.
        if (intent.resolveActivity(getPackageManager()) == null) {
            showLongToast("无法打开照相机！");
            return;
        }

        //6.0以上需要动态申请相机权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PermissionChecker.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
                Log.e("startCamera", "获取拍照权限");
                return;
            }
        }

        // The previous temp file is removed before a new uniquely named one is created for this
        // capture.
        deleteTempFile();

        if (!createTempFile()) {
            showLongToast("创建临时文件出错！");
            return;
        }

        Log.e("startCamera", "tempFile = " + tempImageFile.getAbsolutePath());

        // The grant flags let the camera app read and write the URI made for the temp file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri uri = ImageUtils.getFileUri(this, tempImageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        startActivityForResult(intent, cameraRequestCode);
    }

    private File tempImageFile;
    private final int cameraRequestCode;
    private final int galleryRequestCode;
    private final int cropRequestCode;

    private boolean createTempFile() {
        // If the app's external pictures directory is unavailable this can be null, and
        // File.createTempFile then falls back to the system temp directory. A failure is logged
        // and reported as false.
        File pictureDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            tempImageFile = File.createTempFile("cameraSelect", ".jpg", pictureDir);
            return true;
        } catch (IOException e) {
            Log.e("createTempFile", "", e);
        }
        return false;
    }

    private boolean tempFileExists() {
        return tempImageFile != null && tempImageFile.exists();
    }

    private void deleteTempFile() {
        if (tempImageFile != null && tempImageFile.exists()) {
            // The field is cleared only after a successful delete, so a file that could not be
            // removed stays referenced.
            if (tempImageFile.delete()) {
                tempImageFile = null;
            }
        }
    }

    /**
     * On success, writes the new value into the User taken when the request was built, then
     * rebuilds the list from App.instance.getLoginUser(). Other kinds return without a refresh.
     */
    private void onUpdateResponse(final UserInfoItem model, final User user, final String content, final BaseResponse resp) throws Exception {
        if (resp.isSuccess()) {
            showShortToastRes(R.string.modify_success);
            if (model.kind == 3) {
                user.setEmail(content);
            } else if (model.kind == 4) {
                user.setAddress(content);
            } else if (model.kind == 1) {
                user.setRealname(content);
                // Only a name change also asks CenterActivity to refresh its user info.
                CenterActivity.refreshUserInfo();
            } else {
                return;
            }

            if (adapter != null) {
                adapter.setNewData(buildItems());
            }

        } else {
            // A server rejection leaves the stored user untouched.
            showResponseError(getResources().getString(R.string.modify_fail), resp);
        }
    }

    private void onUpdateError(Throwable e) throws Exception {
        // Nothing needs reverting, because the User is only changed after a successful response.
        showNetworkPoorToast(getResources().getString(R.string.modify_fail));

    }

    private void updateUserInfo(final UserInfoItem model, final String content) {

        // Without a session token the edit is dropped silently.
        final String sessionId = App.instance.getToken();
        if (TextUtils.isEmpty(sessionId)) {
            return;
        }

        UpdateUserInfoRequest request;

        // Each request carries the full profile: the edited field comes from content and the rest
        // from this User. For example, editing the address sends the current name, the current
        // email, the new address and the current icon.
        User user = App.instance.getLoginUser();
        if (model.kind == 3) {
            if (TextUtils.isEmpty(content)) {
                showShortToast("邮箱不能为空");
                return;
            }

            // Email is checked for being empty and for format; name and address are checked only
            // for being empty.
            if (!ValidationUtils.isEmail(content)) {
                showShortToast("邮箱含有不合法字符");
                return;
            }
            request = new UpdateUserInfoRequest(sessionId, user.getRealname(), content, user.getAddress(), user.getIcon());

        } else if (model.kind == 4) {
            if (TextUtils.isEmpty(content)) {
                showShortToast("地址不能为空");
                return;
            }

            request = new UpdateUserInfoRequest(sessionId, user.getRealname(), user.getEmail(), content, user.getIcon());

        } else if (model.kind == 1) {
            if (TextUtils.isEmpty(content)) {
                showShortToast("昵称不能为空");
                return;
            }

            request = new UpdateUserInfoRequest(sessionId, content, user.getEmail(), user.getAddress(), user.getIcon());

        } else {
            return;
        }

        // Runs on the IO scheduler and delivers on the main thread. The same User object is passed
        // along so onUpdateResponse updates the cached profile in place.
        updateSubscription = getApiClient().updateUserInfo(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> onUpdateResponse(model, user, content, resp), throwable -> onUpdateError(throwable));
    }


    @Override
    protected void onDestroy() {
        // Removes the temp image, cancels a pending update and closes the chooser before the
        // activity goes away.
        deleteTempFile();
        cancelUpdate();
        dismissAvatarDialog();
        super.onDestroy();
    }

}
