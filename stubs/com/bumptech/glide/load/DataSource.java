// Stand-in for Glide's DataSource: only the value the stand-in reports.
package com.bumptech.glide.load;

public enum DataSource {
    REMOTE
}
