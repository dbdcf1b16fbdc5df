/*
 * Hosts the Unity player and connects it to IntentPlugin: onCreate puts this activity and the
 * audio service into IntentPlugin's static fields, and both the starting intent and later ones
 * from onNewIntent are turned into IntentPlugin's path. It can lay a transparent full-screen web
 * view over Unity, load a fixed video page and start playback when loading reaches 100, run
 * JavaScript in that page, and copy the rendered pixels into the Unity GL texture whose id
 * IntentPlugin holds. webview_create must run before webview_execute_javascript or webview_update,
 * because both use the webview field.
 */
package com.brilenor.intentplugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.opengl.GLES10;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;

public class IntentPluginCardboardUnityActivity extends UnityPlayerActivity {

    // webview
    public WebView webview;
    public WebViewClient webview_client;
    public WebChromeClient webchrome_client;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before the intent is read, because getRealPathFromURI queries through this
        // instance's content resolver.
        IntentPlugin.instance = this;
        IntentPlugin.audio_manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        Intent intent = getIntent();
        get_intent(intent);
        Log.d("IntentPlugin", "onCreate");
    }
    public void onNewIntent (Intent intent)
    {
        Log.d("IntentPlugin", "onNewIntent");
        super.onNewIntent(intent);
        // Uses the intent passed in, since getIntent still returns the one that started the
        // activity unless setIntent is called.
        get_intent(intent);
    }
    public void get_intent(Intent intent)
    {
        if(intent!=null)
            IntentPlugin.set_path_by_intent(intent);
        else
            Log.d("IntentPlugin", "intent is null");
    }


    public void webview_create()
    {
        Log.d("init_webview","start");
        webview  = new WebView(this);
        FrameLayout layout = new FrameLayout(this);
        // addContentView puts the layout on top of Unity's existing content instead of replacing
        // it, so Unity keeps rendering underneath.
        this.addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams   webViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
        layout.addView(webview, webViewLayoutParams);

        WebSettings webSettings = webview.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginsEnabled(true);

        // Setting a plain WebViewClient makes links load inside this web view instead of being
        // handed to another app.
        webview_client = new WebViewClient() {
        };
        this.webview.setWebViewClient(webview_client);

        this.webview.loadUrl("https://webview-player.example/host/video");
        this.webview.setVisibility(View.VISIBLE);
        this.webview.requestFocus();

        webchrome_client = new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Every time progress reports 100, the page's player.playVideo is called, so each
                // finished load starts playback again.
                if(newProgress==100){
                    webview.loadUrl("javascript:player.playVideo()");
                }
            }
        };
        this.webview.setWebChromeClient(webchrome_client);

        this.webview.setBackgroundColor(Color.TRANSPARENT);
    }
    public void webview_execute_javascript(String command)
    {
        // Runs the command by loading a javascript: url, so no return value comes back to Java.
        this.webview.loadUrl("javascript:"+command);
    }
    public void webview_update()
    {
        // Draws the web view at its current size into an ARGB_8888 bitmap; before layout the width
        // or height is zero, and createBitmap throws on a zero size.
        Bitmap bitmap = Bitmap.createBitmap(this.webview.getWidth(), this.webview.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        this.webview.draw(canvas);
        if(bitmap!=null) {
            Log.d("webview_upload","upload texture: "+IntentPlugin.native_texture_id+" "+bitmap.getConfig().toString()+" "+bitmap.getWidth()+"x"+bitmap.getHeight());

            // DEBUG
            // save png file to /sdcard/Download/tmp.png
            try {
                // Each update also writes the frame as a PNG to a fixed path in the shared
                // Download folder, overwriting the last one; a failure there is ignored and the
                // texture upload still goes ahead.
                FileOutputStream out = new FileOutputStream(new File("/sdcard/Download/tmp.png"));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e){}

            GLES10.glBindTexture( GLES10.GL_TEXTURE_2D, IntentPlugin.native_texture_id );
            // Alignment 1 reads pixel rows with no padding, and texImage2D then replaces level 0
            // of the bound texture using the bitmap's size and format.
            GLES10.glPixelStorei ( GLES10.GL_UNPACK_ALIGNMENT, 1 );
            GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
            // Binding 0 afterwards leaves no texture bound, so later GL calls cannot change this
            // texture by accident.
            GLES10.glBindTexture( GLES10.GL_TEXTURE_2D, 0 );
        }
    }
}
