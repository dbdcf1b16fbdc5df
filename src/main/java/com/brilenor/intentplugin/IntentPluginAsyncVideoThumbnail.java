/*
 * Makes and saves a video thumbnail off the UI thread and then tells Unity where it is.
 * doInBackground takes the video path and then the save path, and returns the save path on success
 * or an empty string. onPostExecute runs on the UI thread and messages Unity only when the path is
 * non-empty.
 */
package com.brilenor.intentplugin;

import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class IntentPluginAsyncVideoThumbnail extends AsyncTask<String, Integer, String>
{
    @Override
    protected String doInBackground(String... video_path_and_save_path) {
        String returned_path = "";
        String video_path = video_path_and_save_path[0];
        String save_path = video_path_and_save_path[1];
        if(IntentPlugin.create_and_save_thumbnail(video_path, save_path,false))
            returned_path = save_path;
        return returned_path;
    }

    @Override
    protected void onPostExecute(final String saved_thumbnail_path) {
        Log.d("IntentPluginUnity", "onPostExecute: "+saved_thumbnail_path);
        if(!saved_thumbnail_path.isEmpty())
            UnityPlayer.UnitySendMessage("onPostExecute", "onPostExecute", saved_thumbnail_path);
    }
}
