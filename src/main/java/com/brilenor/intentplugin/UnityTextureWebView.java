/*
 * Subclasses WebView with only the context constructor and adds no behaviour.
 */
package com.brilenor.intentplugin;

import android.content.Context;
import android.webkit.WebView;

public class UnityTextureWebView extends WebView {
    public UnityTextureWebView(Context context) {
        super(context);
    }
}
