package com.brilenor.intentplugin;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Does Unity's part by hand: Android opens the file or URI given as -Dopen=... with the plug-in's
 * activity, as "open with" does, and a Unity script reads the path.
 * Run: mvn -q test -Dtest=UnityHostExample -Dopen=/some/video.mp4
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void openWith() {
        String open = System.getProperty("open", "/sdcard/Movies/video.mp4");
        Uri uri = open.contains("://") ? Uri.parse(open) : Uri.fromFile(new File(open));
        Robolectric.buildActivity(IntentPluginCardboardUnityActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
        System.out.println("IntentPlugin.get_path() = " + IntentPlugin.get_path());
    }
}
