package com.brilenor.libcardboarddeviceinfo;

import android.os.Environment;

import java.io.File;

public class ConfigUtils {
  /**
   * The Cardboard viewer's settings live in the folder "Cardboard" of external storage, which is
   * made when it is missing.
   */
  public static File getConfigFile(String name) {
    File folder = new File(Environment.getExternalStorageDirectory(), "Cardboard");
    if (!folder.exists()) {
      folder.mkdirs();
    }
    return new File(folder, name);
  }
}
