package com.brilenor.intentplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentPluginActivityTest {

    /** Resolves content://com.brilenor.test/<path> to the file /sdcard/<path>, as MediaStore does. */
    public static class PathProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {"/sdcard" + uri.getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PathProvider.class, "com.brilenor.test");
        IntentPlugin.set_path("");
        IntentPlugin.native_texture_id = -1;
    }

    private static ActivityController<IntentPluginCardboardUnityActivity> start(Intent intent) {
        return Robolectric.buildActivity(IntentPluginCardboardUnityActivity.class, intent).setup();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void openingAFileWithTheAppGivesItsPath() {
        ActivityController<IntentPluginCardboardUnityActivity> controller =
                start(view("content://com.brilenor.test/Movies/trip.mp4"));
        assertEquals("/sdcard/Movies/trip.mp4", IntentPlugin.get_path());

        controller.newIntent(view("content://com.brilenor.test/Pictures/cat.jpg"));
        assertEquals("/sdcard/Pictures/cat.jpg", IntentPlugin.get_path());
    }

    @Test
    public void pathRules() {
        Intent shared = view("content://com.brilenor.test/data.mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.brilenor.test/stream.mp4"));
        start(shared);
        assertEquals("/sdcard/stream.mp4", IntentPlugin.get_path());

        IntentPlugin.set_path_by_intent(view("content://com.google.android.apps.photos.contentprovider/0/1/"
                + "content%3A%2F%2Fcom.brilenor.test%2Fphotos%2F42/ORIGINAL/NONE/image%2Fjpeg/119542730"));
        assertEquals("/sdcard/photos/42", IntentPlugin.get_path());

        IntentPlugin.set_path_by_intent(view("https://example.com/clip.mp4"));
        assertEquals("https://example.com/clip.mp4", IntentPlugin.get_path());
    }

    @Test
    public void setPathFromExtras() {
        start(new Intent());
        assertFalse(IntentPlugin.set_path_from_extras(new Bundle()));

        Bundle extras = new Bundle();
        extras.putString("video", "content://com.brilenor.test/Movies/a.mp4");
        assertTrue(IntentPlugin.set_path_from_extras(extras));
        assertEquals("/sdcard/Movies/a.mp4", IntentPlugin.get_path());
    }

    @Test
    public void volumeRaiseAndLower() {
        IntentPluginCardboardUnityActivity activity = start(new Intent()).get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        IntentPlugin.volume_raise();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        IntentPlugin.volume_lower();
        IntentPlugin.volume_lower();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void sendMessageReachesUnity() {
        IntentPlugin.send_message("hello");
        assertTrue(logged("UnityPlayer", "IntentPluginConnector.JavaMessageReceiver(hello)"));
    }

    @Test
    public void galleryPickSetsThePathAndTellsTheReceiver() {
        start(new Intent());
        List<Intent> broadcasts = shadowOf(IntentPlugin.instance.getApplication()).getBroadcastIntents();

        IntentPluginGalleryActivity cancelled = openGallery();
        shadowOf(cancelled).receiveResult(
                shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertEquals("", IntentPlugin.get_path());
        assertTrue(broadcasts.isEmpty());

        IntentPluginGalleryActivity gallery = openGallery();
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.brilenor.test/DCIM/7.jpg")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gallery.isFinishing());
        assertEquals("/sdcard/DCIM/7.jpg", IntentPlugin.get_path());
        assertEquals(1, broadcasts.size());
        assertTrue(logged("IntentPluginBroadcastReceiver",
                "action:com.brilenor.intentplugin.IntentPluginBroadcastReceiver.on_result"));
    }

    private static IntentPluginGalleryActivity openGallery() {
        IntentPlugin.open_gallery();
        Intent started = shadowOf(IntentPlugin.instance).getNextStartedActivity();
        assertEquals(IntentPluginGalleryActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(IntentPluginGalleryActivity.class, started).setup().get();
    }

    @Test
    public void webViewOverThePlayer() {
        IntentPluginCardboardUnityActivity activity = start(new Intent()).get();
        activity.webview_create();
        assertNotNull(activity.webview.getParent());
        assertTrue(activity.webview.getSettings().getJavaScriptEnabled());
        assertEquals("https://webview-player.example/host/video", shadowOf(activity.webview).getLastLoadedUrl());

        activity.webchrome_client.onProgressChanged(activity.webview, 100);
        assertEquals("javascript:player.playVideo()", shadowOf(activity.webview).getLastLoadedUrl());
        IntentPlugin.webview_execute_javascript("player.pauseVideo()");
        assertEquals("javascript:player.pauseVideo()", shadowOf(activity.webview).getLastLoadedUrl());

        IntentPlugin.update_native_texture_with_webview();
        assertTrue(ShadowLog.getLogsForTag("webview_upload").isEmpty());
        ReflectionHelpers.setField(activity.webview, "mRight", 320);
        ReflectionHelpers.setField(activity.webview, "mBottom", 240);
        IntentPlugin.set_native_texture_id(7);
        IntentPlugin.update_native_texture_with_webview();
        assertTrue(logged("webview_upload", "upload texture: 7 ARGB_8888 320x240"));
    }
}
