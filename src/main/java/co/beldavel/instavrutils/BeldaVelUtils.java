package co.beldavel.instavrutils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class BeldaVelUtils {

    // zip
    public static volatile int extract_zip_progress=0;
    public static volatile boolean extract_zip_completed=false;
    public static volatile boolean extract_zip_failed=false;
    /**
     * Runs on a new pooled thread and returns at once; callers poll extract_zip_progress,
     * extract_zip_completed and extract_zip_failed, which turns true when an I/O error ends it.
     */
    public static void extract_zip(final String zip_file_path,final String file_name,final String output_folder_path)
    {
        // Reset before the worker starts, so a poll made just after the call never sees the
        // previous run's values.
        extract_zip_progress = 0;
        extract_zip_completed = false;
        extract_zip_failed = false;
        ExecutorService executer = Executors.newCachedThreadPool();
        executer.execute(new Runnable() {
            @Override
            public void run()
            {   // The archive is opened twice: the ZipInputStream only walks entry names,
                // while each entry's bytes come from the ZipFile.
                try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip_file_path));
                     ZipFile zipFile = new ZipFile(zip_file_path))
                {
                    ZipEntry ze;
                    while((ze = zis.getNextEntry()) != null)
                    {
                        String ze_name = ze.getName();
                        // Substring match, so every entry whose name contains file_name is written
                        // to the same output file, and the last match wins.
                        if(ze_name.contains(file_name))
                        {
                            // The stream's local header may carry no size (-1), so the size comes
                            // from the ZipFile's central directory; an empty entry reads no bytes,
                            // so it never reaches the division.
                            long entry_size = zipFile.getEntry(ze_name).getSize();
                            Log.i("BeldaVelUtils", ze_name+": start");

                            String output = output_folder_path+"/"+file_name;

                            File file = new File(output);
                            try (InputStream is = zipFile.getInputStream(ze);
                                 FileOutputStream os = new FileOutputStream(file))
                            {
                                byte[] buf = new byte[1024];
                                int readed=0;
                                long total_readed=0;
                                int old_extract_zip_progress=0;
                                while ((readed = is.read(buf)) > 0)
                                {
                                    os.write(buf, 0, readed);
                                    total_readed+=readed;
                                    // Percent of this entry only, for example 512000 bytes read of
                                    // 1024000 gives 50.
                                    extract_zip_progress = (int)((total_readed*100)/entry_size);
                                    if(old_extract_zip_progress!=extract_zip_progress)
                                        Log.i("BeldaVelUtils", ze_name+": progress "+extract_zip_progress);
                                    old_extract_zip_progress=extract_zip_progress;
                                }
                            }
                            Log.i("BeldaVelUtils", ze_name+": complete");
                            // Set per matching entry, so it turns true after the first match even
                            // if later entries remain.
                            extract_zip_completed=true;
                        }
                        zis.closeEntry();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    extract_zip_failed = true;
                }
            }
        });
    }
}
