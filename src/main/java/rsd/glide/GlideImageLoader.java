/*
 * Central place for Glide loads: each public method picks a RequestManager from a context or view,
 * plus request options, and funnels into load. getInstance lazily creates one shared loader.
 */
package rsd.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.brirebex.smarthome.iflyzte.R;

/**
 * Loads remote images with Glide. A null url clears the view (avatars show the default one).
 */
public final class GlideImageLoader {
    private static GlideImageLoader instance;

    /**
     * Creates the loader on the first call and returns that same object afterwards.
     */
    public static GlideImageLoader getInstance() {
        if (instance == null) {
            instance = new GlideImageLoader();
        }
        return instance;
    }

    public void loadImage(Context context, String url, ImageView imageView) {
        // Passes a null listener, so nothing observes success or failure.
        loadImage(context, url, imageView, null);
    }

    /**
     * For adapters: the load follows the lifecycle of the view's window.
     */
    public void loadImage(View view, String url, ImageView imageView) {
        load(Glide.with(view), url, imageView, null, new RequestOptions());
    }

    public void loadImage(Context context, String url, ImageView imageView, RequestListener<Drawable> listener) {
        load(Glide.with(context), url, imageView, listener, new RequestOptions());
    }

    public void loadBackground(Context context, String url, ImageView imageView) {
        // centerCrop scales the image to fill the view and crops the overflow.
        load(Glide.with(context), url, imageView, null, RequestOptions.centerCropTransform());
    }

    public void loadAvatar(Context context, String url, ImageView imageView) {
        // The default avatar shows while loading, when the load fails and when url is null;
        // circleCrop makes the image round.
        load(Glide.with(context), url, imageView, null, RequestOptions.circleCropTransform()
                .placeholder(R.drawable.rsd_default_avatar).error(R.drawable.rsd_default_avatar)
                .fallback(R.drawable.rsd_default_avatar));
    }

    public void loadDefaultAvatar(Context context, ImageView imageView) {
        // Clearing first cancels any pending load into this view, so a late remote avatar can't
        // replace the default drawable.
        Glide.with(context).clear(imageView);
        imageView.setImageResource(R.drawable.rsd_default_avatar);
    }

    private void load(RequestManager manager, String url, ImageView imageView, RequestListener<Drawable> listener, RequestOptions options) {
        // into starts the request and binds it to imageView, replacing any earlier Glide request
        // on that view.
        manager.load(url).apply(options).listener(listener).into(imageView);
    }
}
