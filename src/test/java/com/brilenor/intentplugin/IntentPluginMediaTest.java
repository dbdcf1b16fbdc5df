package com.brilenor.intentplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import cloudinary.CloudinaryServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntentPluginMediaTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static Bitmap image(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /** A video whose middle frame (duration 4 s, so at 2 s) is the given bitmap. */
    private String video(Bitmap frame) throws Exception {
        String path = folder.newFile("clip.mp4").getPath();
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + frame.getWidth());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + frame.getHeight());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addFrame(source, 2000000, frame);
        return path;
    }

    @Test
    public void thumbnailSavedAsPng() throws Exception {
        String video = video(image(64, 48));
        File png = new File(folder.getRoot(), "thumb.png");
        assertTrue(IntentPlugin.create_and_save_thumbnail(video, png.getPath(), true));
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        assertEquals(64, saved.getWidth());
        assertEquals(48, saved.getHeight());
        assertEquals(Color.RED, saved.getPixel(10, 10));

        String empty = folder.newFile("empty.mp4").getPath();
        File none = new File(folder.getRoot(), "none.png");
        assertFalse(IntentPlugin.create_and_save_thumbnail(empty, none.getPath(), false));
        IntentPlugin.create_and_save_thumbnail(empty, none.getPath(), false, false);
        assertFalse(none.exists());
    }

    @Test
    public void thumbnailInTheBackgroundTellsUnity() throws Exception {
        String video = video(image(64, 48));
        String png = new File(folder.getRoot(), "async.png").getPath();
        IntentPlugin.create_and_save_thumbnail(video, png, false, true);
        String expected = "onPostExecute.onPostExecute(" + png + ")";
        for (int i = 0; i < 250 && !IntentPluginActivityTest.logged("UnityPlayer", expected); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(IntentPluginActivityTest.logged("UnityPlayer", expected));
        assertEquals(64, BitmapFactory.decodeFile(png).getWidth());
    }

    @Test
    public void uploadImageToCloudinary() throws Exception {
        File uploads = folder.newFolder("uploads");
        CloudinaryServer server = new CloudinaryServer(0, uploads);
        String url = "cloudinary://key:secret@demo?upload_prefix=http://127.0.0.1:" + server.port();
        try {
            IntentPlugin.last_uploaded_public_id = "";
            File text = folder.newFile("notes.txt");
            Files.write(text.toPath(), "no image".getBytes());
            IntentPlugin.upload_image(url, text.getPath(), "a", "upload");
            Thread.sleep(300);
            assertEquals(0, uploads.list().length);

            File photo = folder.newFile("photo.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                image(30, 20).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            IntentPlugin.upload_image(url, photo.getPath(), "vr,gallery", "private");
            for (int i = 0; i < 250 && IntentPlugin.last_uploaded_public_id.isEmpty(); i++) {
                Thread.sleep(20);
            }
            String id = IntentPlugin.last_uploaded_public_id;
            Bitmap stored = BitmapFactory.decodeFile(new File(uploads, id + ".png").getPath());
            assertEquals(30, stored.getWidth());
            assertEquals(20, stored.getHeight());
            String answer = new String(Files.readAllBytes(new File(uploads, id + ".json").toPath()));
            assertTrue(answer, answer.contains("\"type\":\"private\",\"tags\":[\"vr\",\"gallery\"]"));
        } finally {
            server.stop();
        }
    }
}
