// Stand-in for Glide, which Maven cannot resolve here: only the members this app calls.
package com.bumptech.glide;

import android.app.Activity;

public class Glide {

    /**
     * Gives a RequestBuilder straight away, where Glide returns a RequestManager.
     */
    public static RequestBuilder with(Activity activity) {
        return new RequestBuilder(activity);
    }
}
