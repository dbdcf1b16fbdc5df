package com.brilenor.intentplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Started by IntentPlugin.open_gallery: asks the system gallery for an image, makes the picked
 * image the plug-in's path and tells the broadcast receiver.
 */
public class IntentPluginGalleryActivity extends Activity {

    static final int PICK_IMAGE = 1;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pick, PICK_IMAGE);
        Log.d("IntentPluginGallery", "onCreate");
    }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==PICK_IMAGE && resultCode==RESULT_OK) {
            IntentPlugin.set_path_by_intent(data);
            IntentPlugin.on_gallary_picked();
        }
        finish();
    }
}
