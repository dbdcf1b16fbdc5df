package co.beldavel.instavrutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BeldaVelUtilsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extractOneFileWithProgress() throws Exception {
        byte[] video = new byte[50000];
        new Random(1).nextBytes(video);
        File zip = folder.newFile("content.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("hello".getBytes());
            out.putNextEntry(new ZipEntry("media/video.mp4"));
            out.write(video);
        }
        File output = folder.newFolder("out");

        BeldaVelUtils.extract_zip(zip.getPath(), "video.mp4", output.getPath());
        for (int i = 0; i < 250 && !BeldaVelUtils.extract_zip_completed; i++) {
            Thread.sleep(20);
        }
        assertTrue(BeldaVelUtils.extract_zip_completed);
        assertEquals(100, BeldaVelUtils.extract_zip_progress);
        assertArrayEquals(video, Files.readAllBytes(new File(output, "video.mp4").toPath()));

        BeldaVelUtils.extract_zip(zip.getPath(), "missing.mp4", output.getPath());
        assertFalse(BeldaVelUtils.extract_zip_completed);
        Thread.sleep(300);
        assertFalse(BeldaVelUtils.extract_zip_completed);
        assertFalse(new File(output, "missing.mp4").exists());
    }
}
