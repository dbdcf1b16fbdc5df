/*
 * Connects a Unity game on Android to platform services through static methods: it keeps a media
 * file path resolved from incoming intents, steps the music volume, makes and saves video
 * thumbnails, uploads images with Cloudinary, and drives a web view whose pixels go into a GL
 * texture. Shared state lives in static fields; the activity sets instance and audio_manager in
 * its onCreate, and until then most methods do nothing or return null, while open_gallery needs
 * instance already set. Path resolution runs set_path_by_intent or set_path_from_extras into
 * getRealPathFromURI, which queries the content resolver, and stores the result through set_path.
 * Results go back to Unity either as UnitySendMessage strings or through fields it reads, such as
 * real_path and last_uploaded_public_id.
 */
package com.brilenor.intentplugin;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.cloudinary.Cloudinary;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IntentPlugin
{
    public static IntentPluginCardboardUnityActivity instance;
    public static AudioManager audio_manager;

    /**
     * Sends msg as a string to a Unity scene object; nothing is returned here, so any answer from
     * Unity has to arrive some other way.
     */
    public static void send_message(String msg)
    {
        UnityPlayer.UnitySendMessage("IntentPluginConnector", "JavaMessageReceiver", msg);
    }

    // real_path
    static String real_path="";
    /**
     * real_path starts as the empty string and each call overwrites it, so get_path returns only
     * the most recent path.
     */
    public static void set_path(String l_real_path)
    {
        Log.d("IntentPluginUnity:set_path",l_real_path);
        real_path=l_real_path;
    }
    public static String get_path()
    {
        return real_path;
    }

    // volume
    public static void volume_raise()
    {
        // Steps the music stream up one notch and shows the system volume UI; this is a no-op
        // until the activity's onCreate stores audio_manager.
        if(audio_manager!=null)
            audio_manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }
    public static void volume_lower()
    {
        // Same as volume_raise but one notch down, and likewise a no-op while audio_manager is
        // null.
        if(audio_manager!=null)
            audio_manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    // thumbnail
    public static Bitmap create_thumbnail(String video_path,boolean require_micro)
    {
        Bitmap thumbnail;
        // MICRO_KIND asks for the small square thumbnail and MINI_KIND for the larger one;
        // createVideoThumbnail returns null when no frame can be taken, which callers must check.
        if(require_micro) {
            thumbnail = ThumbnailUtils.createVideoThumbnail(video_path, MediaStore.Video.Thumbnails.MICRO_KIND);
        }else{
            thumbnail = ThumbnailUtils.createVideoThumbnail(video_path, MediaStore.Video.Thumbnails.MINI_KIND);
        }
        return thumbnail;
    }
    /**
     * With async false the success flag is discarded; with async true the result is reported to
     * Unity later by IntentPluginAsyncVideoThumbnail.
     */
    public static void create_and_save_thumbnail(String video_path,String save_path,boolean require_micro,boolean async)
    {
        if(!async){
            create_and_save_thumbnail(video_path,save_path,require_micro);
        }else {
            create_and_save_thumbnail_async(video_path,save_path,require_micro);
        }
    }
    /**
     * Returns false when no thumbnail could be made or writing threw an IOException; otherwise
     * save_path is created or overwritten with the PNG.
     */
    public static boolean create_and_save_thumbnail(String video_path,String save_path,boolean require_micro)
    {
        boolean success=false;
        Log.d("IntentPluginUnity",video_path);
        Bitmap thumbnail = create_thumbnail(video_path,require_micro);
        if(thumbnail!=null)
            try {
                FileOutputStream out = new FileOutputStream(new File(save_path));
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                success = true;
            } catch (IOException e){
            }
        return success;
    }
    static void create_and_save_thumbnail_async(String video_path,String save_path,boolean require_micro)
    {
        // A fresh task is made for every call because an AsyncTask instance can run only once; the
        // task asks for MINI_KIND whatever require_micro is.
        IntentPluginAsyncVideoThumbnail async_video_thumbnail = new IntentPluginAsyncVideoThumbnail();
        async_video_thumbnail.execute(video_path,save_path);
    }

    // upload
    static void upload_image(final String url,FileOutputStream fout)
    {
        // Uploads on the caller's thread, and any exception ends the call silently, so the caller
        // cannot tell whether it worked.
        Cloudinary cloudinary = new Cloudinary(url);
        try {
            cloudinary.uploader().upload(fout, Cloudinary.asMap());
        }catch (Exception e)
        {
        }
    }
    /**
     * Returns at once and does the work on a new pooled thread: it decodes the image file,
     * re-encodes it as PNG in memory, uploads those bytes with the given type and tags, and stores
     * the returned public_id for callers to read. A file that does not decode, or a failed upload,
     * leaves last_uploaded_public_id unchanged.
     */
    static void upload_image(final String url,final String image_path,final String tags,final String type)
    {
        ExecutorService executer = Executors.newCachedThreadPool();
        executer.execute(new Runnable() {
            @Override
            public void run() {
                Cloudinary cloudinary = new Cloudinary(url);
                Bitmap thumbnail = BitmapFactory.decodeFile(image_path);
                if (thumbnail != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
                    try {
                        Map result = cloudinary.uploader().upload(new ByteArrayInputStream(out.toByteArray()), Cloudinary.asMap("type",type,"tags",tags));
                        last_uploaded_public_id = (String) result.get("public_id");
                    } catch (Exception e) {
                    }
                    try
                    {
                        out.close();
                    }catch(Exception e){}
                }
            }
        });
    }
    /**
     * Starts empty, and only a successful upload overwrites it.
     */
    public static String last_uploaded_public_id = "";
    static String cloudinary_url="";



    // webview
    public static int native_texture_id=-1;
    /**
     * native_texture_id stays -1 until Unity passes the id of its GL texture, and
     * update_native_texture_with_webview does nothing while it is -1.
     */
    public static void set_native_texture_id(int id)
    {
        native_texture_id = id;
    }
    public static void update_native_texture_with_webview()
    {
        // webview_update issues GLES calls, so this must run on a thread with Unity's GL context
        // current.
        if(instance!=null && native_texture_id!=-1) {
            instance.webview_update();
        }
    }
    public static void webview_execute_javascript(String js)
    {
        // The activity must also have run webview_create, since it uses its webview field.
        if(instance!=null)
            instance.webview_execute_javascript(js);
    }

    //
    public static void open_gallery()
    {
        // Starts IntentPluginGalleryActivity from the Unity activity, so instance must already
        // have been set by onCreate.
        Intent i = new Intent(instance,IntentPluginGalleryActivity.class);
        instance.startActivity(i);
    }
    public static void on_gallary_picked()
    {
        // IntentPluginBroadcastReceiver logs this on_result action when it receives it.
        Intent bc_intent = new Intent("com.brilenor.intentplugin.IntentPluginBroadcastReceiver.on_result");
        if(instance!=null)
            instance.sendBroadcast(bc_intent);
    }
    public static void set_path_by_intent(Intent intent)
    {
        // Order of preference: a resolvable EXTRA_STREAM uri, then the intent data resolved to a
        // file path, then the data uri's own string; an intent with neither leaves real_path
        // unchanged.
        if(intent!=null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                // shared stream takes precedence over the intent data
                Uri stream_uri = (Uri) b.get(Intent.EXTRA_STREAM);
                if (stream_uri != null) {
                    String stream_real_path = IntentPlugin.getRealPathFromURI(stream_uri);
                    if (stream_real_path != null) {
                        set_path(stream_real_path);
                        return;
                    }
                }
            }
            Uri uri = intent.getData();
            if (uri != null) {
                String uri_real_path = IntentPlugin.getRealPathFromURI(uri);
                if (uri_real_path != null && !uri_real_path.equals("")) {
                    set_path(uri_real_path);
                } else {
                    String uri_path = uri.toString();
                    // An empty uri string still sets a path carrying the brilenor-failed: prefix,
                    // so Unity can see that a uri came in but could not be read.
                    if (uri_path.equals("")) {
                        set_path("brilenor-failed:" + uri.toString());
                    } else {
                        set_path(uri_path);
                    }
                }
            }
        }
    }
    /**
     * Every key that resolves overwrites the path, so the last one wins; returns true when a path
     * was set.
     */
    public static boolean set_path_from_extras(Bundle b)
    {
        // Each extra is tried as a uri whatever its key; a value that does not resolve leaves the
        // path as it is.
        boolean success=false;
        if(b!=null)
        {
            Set<String> keys = b.keySet();
            for(String key : keys) {
                Log.d("IntentPluginPath",key+":"+b.get(key).toString());
                Uri uri = Uri.parse(b.get(key).toString());
                if(uri!=null){
                    String real_path = getRealPathFromURI(uri);
                    if(real_path!=null){
                        set_path(real_path);
                        success=true;
                    }
                }
            }
        }
        return success;
    }
    public static String getRealPathFromURI(Uri contentUri)
    {
        Cursor cursor = null;
        try {
            if(contentUri.toString().startsWith("content://com.google.android.apps.photos.contentprovider")) {
                // content://com.google.android.apps.photos.contentprovider/0/1/mediakey%3A%2Flocal%3Aimage%253A76177/ORIGINAL/NONE/image%252Fjpeg/119542730
                String[] photos_splits = contentUri.toString().replace("content://com.google.android.apps.photos.contentprovider/", "/").split("/");
                if(photos_splits.length>3){
                    // mediakey%3A%2Flocal%3Aimage%253A76177
                    String urlencoded_content = photos_splits[3];
                    // Only %3A and %2F are decoded and only one level deep, so doubly encoded
                    // sequences such as %253A stay as they are.
                    urlencoded_content =  urlencoded_content.replace("%3A",":");
                    urlencoded_content =  urlencoded_content.replace("%2F","/");
                    if(urlencoded_content.startsWith("content://")){
                        Uri content_uri = Uri.parse(urlencoded_content);
                        cursor = instance.getContentResolver().query(content_uri, null, null, null, null);
                    }
                }
            }else{
                if(instance!=null)
                    if(instance.getContentResolver()!=null)
                        cursor = instance.getContentResolver().query(contentUri, null, null, null, null);
            }
            if (cursor != null) {
                // Reads the DATA column of the first row, which holds a filesystem path; a missing
                // column makes getColumnIndexOrThrow throw and an empty cursor makes getString
                // throw, and the catch turns either into a null result.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } else {
                return null;
            }
        } catch (Exception e){

        } finally {
            // Runs on every exit, including the return inside the try, so the cursor is always
            // closed.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

}
