/*
 * Shows a cropped picture passed in by URI and, on the save menu action, writes the shown image to
 * a JPEG file, uploads it, and stores the returned file URL as the user's icon. Work runs as a
 * two-step chain: saveIcon fills iconFile and iconSaved, uploadIcon sends that file,
 * handleUploadResponse passes the URL to updateUserIcon, and handleUpdateResponse finishes with
 * RESULT_OK. One progress dialog stays up from the start of the upload until the second request
 * succeeds or either step fails. onDestroy disposes both request subscriptions and closes the
 * dialog.
 */
package rsd.ui.activity;

import io.reactivex.disposables.Disposable;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.brirebex.smarthome.base.util.BitmapUtil;
import com.brirebex.smarthome.base.util.FileNameUtil;
import com.brirebex.smarthome.base.util.FileUtil;
import com.brirebex.smarthome.iflyzte.R;
import com.brarevo.http.entity.BaseResponse;
import com.brarevo.http.entity.TextUtils;
import com.brarevo.http.entity.UpdateUserInfoRequest;
import com.brarevo.http.entity.UploadFileResponse;
import com.brarevo.http.entity.User;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rsd.ui.App;

public class RsdUserSetIconActivity extends BaseActivity {

    /**
     * Launches for a result; the caller only gets RESULT_OK after both the upload and the profile
     * update succeed.
     */
    public static void start(Activity activity, Uri cropedUri, int requestCode) {
        Intent intent = new Intent(activity, RsdUserSetIconActivity.class);

        intent.putExtra("uri", cropedUri);

        activity.startActivityForResult(intent, requestCode);

    }

    private ImageView iconImageView;
    private ProgressDialog progressDialog;
    private Disposable uploadSubscription;
    /**
     * Set by saveIcon and never reset, so a second save press skips re-encoding and uploads the
     * file already written.
     */
    private boolean iconSaved;
    /**
     * Written by saveIcon and read by uploadIcon, so saveIcon must run first.
     */
    private File iconFile;
    private Disposable updateSubscription;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri cropedUri = intent.getParcelableExtra("uri");

        setContentView(R.layout.rsd_user_set_icon_act);

        iconImageView = findViewById(R.id.iconIv);

        iconImageView.setImageURI(cropedUri);
    }

    @Override
    protected void onDestroy() {
        cancelUpload();

        cancelUpdate();

        dismissProgress();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rsd_user_set_icon, menu);
        return true;
    }

    private void saveIcon() {
        if (iconSaved) {
            return;
        }

        // The fixed file name means each save overwrites the same file.
        iconFile = FileUtil.getFile(this, "gallerySelect.jpg");

        // The bitmap is built from whatever drawable the ImageView holds, which is the picture set
        // from the URI in onCreate.
        final Bitmap iconBitmap = BitmapUtil.drawableToBitmap(iconImageView.getDrawable());

        // A failed write leaves iconSaved false, so the upload is skipped and the next save press
        // tries again.
        iconSaved = FileUtil.saveBitmap(iconBitmap, Bitmap.CompressFormat.JPEG, iconFile.getAbsolutePath());

        try {
            // Errors from recycling are swallowed so they cannot stop the upload that follows.
            if (iconBitmap != null && !iconBitmap.isRecycled()) {
                iconBitmap.recycle();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the save item is handled here; every other item falls through to the base class.
        if (itemId == R.id.save) {
            saveIcon();
            // Nothing is uploaded until the picture is written.
            if (iconSaved) {
                uploadIcon();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void dismissProgress() {
        // The field is only cleared when the dialog was showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showProgress() {
        // Closing any earlier dialog first keeps at most one dialog open and referenced.
        dismissProgress();

        progressDialog = new ProgressDialog(this, R.style.Ui_Progress_Theme);
        // The dialog cannot be dismissed by the user, so it only closes from the result handlers
        // or onDestroy.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("图片上传中...");
        progressDialog.show();
    }

    private void cancelUpload() {
        if (uploadSubscription != null && !uploadSubscription.isDisposed()) {
            uploadSubscription.dispose();
            uploadSubscription = null;
        }
    }

    private void uploadIcon() {
        showProgress();

        Map<String, RequestBody> params = new HashMap<>();

        // The body streams the JPEG written by saveIcon, sent with a wildcard image type.
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"), iconFile);
        // the part key also carries the file name of the multipart upload
        params.put("image\"; filename=\"" + FileNameUtil.newFileName(), fileBody);

        // The request runs on the IO scheduler and results arrive on the main thread, so the
        // handlers can touch the dialog and views.
        uploadSubscription = getApiClient().uploadFile(params)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(uploadFileResponse -> handleUploadResponse(uploadFileResponse),
                        throwable -> onUploadError(throwable));
    }

    private void handleUploadResponse(UploadFileResponse uploadResponse) throws Exception {
        // On success the dialog stays open because the profile update request follows; only the
        // failure branch closes it.
        if (uploadResponse.isSuccess()) {
            String fileurl = uploadResponse.fileurl;

            updateUserIcon(fileurl);
        } else {
            dismissProgress();

            showResponseError(getResources().getString(R.string.modify_fail), uploadResponse);
        }
    }

    private void onUploadError(Throwable throwable) throws Exception {

        dismissProgress();

        showNetworkPoorToast(getResources().getString(R.string.modify_fail));
    }


    private void cancelUpdate() {
        if (updateSubscription != null && !updateSubscription.isDisposed()) {
            updateSubscription.dispose();
            updateSubscription = null;
        }
    }

    /**
     * Without a token or a logged-in user the chain stops here with the same failure toast used
     * for network errors.
     */
    private void updateUserIcon(final String iconurl) {

        final String rsdToken = App.instance.getToken();
        if (TextUtils.isEmpty(rsdToken)) {
            dismissProgress();

            showNetworkPoorToast(getResources().getString(R.string.modify_fail));
            return;
        }

        final User user = App.instance.getLoginUser();
        if (user == null) {
            dismissProgress();

            showNetworkPoorToast(getResources().getString(R.string.modify_fail));
            return;
        }

        // Real name, email and address are copied from the cached user, so only the icon value
        // changes on the server.
        UpdateUserInfoRequest req = new UpdateUserInfoRequest(rsdToken, user.getRealname(), user.getEmail(), user.getAddress(), iconurl);
        updateSubscription = getApiClient().updateUserInfo(req)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> handleUpdateResponse(user, iconurl, response),
                        throwable -> onUpdateError(throwable));

    }

    /**
     * The cached User object is updated only after the server accepts the change, then the central
     * screen is asked to reload user info before returning RESULT_OK.
     */
    private void handleUpdateResponse(User user, String iconurl, BaseResponse response) throws Exception {

        dismissProgress();

        if (response.isSuccess()) {
            showShortToastRes(R.string.modify_success);
            user.setIcon(iconurl);

            CenterActivity.refreshUserInfo();

            setResult(Activity.RESULT_OK);

            finish();

        } else {

            showResponseError(getResources().getString(R.string.modify_fail), response);

        }

    }

    private void onUpdateError(Throwable throwable) throws Exception {

        dismissProgress();

        showNetworkPoorToast(getResources().getString(R.string.modify_fail));
    }

}
