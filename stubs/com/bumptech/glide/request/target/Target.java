// Stand-in for Glide's Target: the stand-in loads into no target and passes null.
package com.bumptech.glide.request.target;

public interface Target<R> {
}
