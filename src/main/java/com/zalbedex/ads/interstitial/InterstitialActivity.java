/*
 * Shows one promo ad full screen from intent extras and finishes with a result that the caller
 * reads. The image loads asynchronously over the background colour, so a failed load still leaves
 * a coloured screen. A tap tries the store page and then finishes, and back finishes as well. Both
 * exits go through finishWithResult, so every result carries a code and the ad's package.
 */
package com.zalbedex.ads.interstitial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import shared.net.uri.util.UrlBuilder;

/**
 * The promo interstitial: the ad's image on its background colour. A tap opens the ad's store page
 * and answers 2, back answers 1, both under extra_backResult with the ad's package.
 */
public class InterstitialActivity extends Activity {

    /**
     * Created in onCreate and given the drawable only once the image load succeeds; until then
     * only its background shows.
     */
    public ImageView imageView;
    public String gpPackage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Read before the click listener is built, because the tap uses it for the store link and
        // finishWithResult returns it; null when the extra is missing.
        this.gpPackage = intent.getStringExtra("extra_gpPackage");
        this.imageView = new ImageView(this);
        // Without the extra the screen is black.
        this.imageView.setBackgroundColor(intent.getIntExtra("extra_bckColor", Color.BLACK));
        this.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store page opens only when some app handles market links; otherwise the
                // exception is swallowed and the screen still finishes with 2.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, UrlBuilder.build("market://details?id=", gpPackage)));
                } catch (ActivityNotFoundException e) {
                    // no store app
                }
                finishWithResult(2);
            }
        });
        setContentView(this.imageView);

        // The drawable is set from the listener rather than through a view target; returning false
        // leaves Glide's own handling in place. Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, so the
        // image loads at its own size.
        Glide.with(this).load(intent.getStringExtra("")).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                imageView.setImageDrawable(resource);
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        }).submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    @Override
    public void onBackPressed() {
        finishWithResult(1);
    }

    /**
     * RESULT_OK is set whatever the code, so the caller must tell back (1) from tap (2) by
     * extra_backResult; finish() delivers the result.
     */
    public void finishWithResult(int backResult) {
        Intent data = new Intent();
        data.putExtra("extra_backResult", backResult);
        data.putExtra("extra_adPackageName", this.gpPackage);
        setResult(RESULT_OK, data);
        finish();
    }
}
