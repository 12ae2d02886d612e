// Stand-in for Glide's RequestBuilder: fetches the image off the main thread, decodes it with
// BitmapFactory and answers the listener on the main thread.
package com.bumptech.glide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RequestBuilder {
    public final Activity activity;
    public String model;
    public RequestListener<Drawable> requestListener;

    public RequestBuilder(Activity activity) {
        this.activity = activity;
    }

    public RequestBuilder load(String url) {
        this.model = url;
        return this;
    }

    public RequestBuilder listener(RequestListener<Drawable> requestListener) {
        this.requestListener = requestListener;
        return this;
    }

    // The image keeps its own size: the app asks for Integer.MIN_VALUE, Glide's original size.
    public void submit(int width, int height) {
        // Returns nothing in this stub, where Glide's submit returns a FutureTarget that can be
        // waited on or cancelled.
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.model);
    }

    public class LoadTask extends AsyncTask<String, Void, Object> {
        @Override
        public Object doInBackground(String... urls) {
            try (InputStream in = new URL(urls[0]).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap != null ? bitmap : new GlideException("cannot decode " + urls[0]);
            } catch (IOException e) {
                return new GlideException("cannot fetch " + urls[0] + ": " + e);
            }
        }

        @Override
        public void onPostExecute(Object result) {
            if (requestListener == null) return;
            if (result instanceof Bitmap) {
                Drawable drawable = new BitmapDrawable(activity.getResources(), (Bitmap) result);
                // The listener's return value is ignored here; in Glide, returning true keeps the
                // resource from reaching the target.
                requestListener.onResourceReady(drawable, model, null, DataSource.REMOTE, true);
            } else {
                requestListener.onLoadFailed((GlideException) result, model, null, true);
            }
        }
    }
}
