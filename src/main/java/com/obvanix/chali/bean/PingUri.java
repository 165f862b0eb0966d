/*
 * Mutable holder for a single android.net.Uri, given at construction and replaceable through
 * setUri.
 */
package com.obvanix.chali.bean;

import android.net.Uri;

public class PingUri {
    Uri uri;

    public PingUri(Uri uri) {
        this.uri = uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
