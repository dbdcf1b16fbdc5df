/*
 * Loads Cardboard viewer parameters from the config file "current_device_params" (located through
 * ConfigUtils.getConfigFile) into public static fields. init calls init_from_external_storage,
 * which opens a buffered stream and hands it to input_read. input_read checks an 8-byte header,
 * reads the protocol buffer payload and parses it into DeviceParams, then passes the result to
 * store_device_params, which copies the values into the statics. found becomes true only when
 * store_device_params runs, so callers should read the fields after init.
 */
package com.brilenor.libcardboarddeviceinfo;

import android.util.Log;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CardboardDeviceInfoUtils {
  /**
   * Holds the last parsed record; it stays null until parseFrom returns.
   */
  public static CardboardDevice.DeviceParams device_params = null;
  
  public static boolean found = false;
  public static String vendor = "";
  public static String model = "";
  
  public static float screen_to_lense_distance = 0;
  public static float inter_lens_distance = 0;
  public static float tray_bottom_to_lens_height = 0; 
  public static boolean has_magnet = false;
  /**
   * fov_0 to fov_3 take the four left-eye field-of-view angles in array order, and keep their
   * earlier values (0 at start) unless the array has exactly four entries.
   */
  public static float fov_0 = 0;
  public static float fov_1 = 0;
  public static float fov_2 = 0;
  public static float fov_3 = 0;
  /**
   * The distortion fields are updated only when exactly two coefficients are present.
   */
  public static float distortion_0 = 0;
  public static float distortion_1 = 0;
  
  /**
   * The return value of init_from_external_storage is ignored here; found reports whether a record
   * was actually parsed, not just whether the file opened.
   */
  public static boolean init(){
    init_from_external_storage();
  	return found;
  }
        
  public static boolean init_from_external_storage() {
    InputStream inputStream = null;
    try {
      
      inputStream = new BufferedInputStream(new FileInputStream(ConfigUtils.getConfigFile("current_device_params")));

    } catch (FileNotFoundException e) {
      Log.d("from_external_storage", "Cardboard device parameters file not found: " + e);
    } finally {
      // When the file is missing, inputStream is still null here, so the method falls through to
      // return false.
      if (inputStream != null) {
        try {
          input_read(inputStream);

          inputStream.close();
          // true means the file was read and closed without an I/O error; parse success is
          // reported separately through found.
          return true;
      	} catch (IOException e) {
          // NOP
      	}
      }
    }

    return false;
  }
    
  public static void input_read(InputStream stream) {
    if (stream != null) {
      try {
        // The Cardboard params record starts with an 8-byte header (a sentinel
        // integer and a length integer), followed by a protocol buffer of that length.
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);

        if (stream.read(byteBuffer.array(), 0, byteBuffer.array().length) == -1) {
          Log.e("CDIUtils", "Error parsing param record: end of stream.");

          return;
        }

        // ByteBuffer.allocate is big-endian, and each getInt advances four bytes, so bytes 0-3
        // give the sentinel and bytes 4-7 the length, e.g. 00 00 00 10 yields 16.
        int sentinel = byteBuffer.getInt();
        int length = byteBuffer.getInt();

        if (sentinel != 894990891) {
          Log.e("CDIUtils", "Error parsing param record: incorrect sentinel.");
          return;
        }

        // The payload must already be readable from the stream, so a length larger than
        // available() is rejected along with negative values.
        if (length < 0 || length > stream.available()) {
          Log.e("CDIUtils", "Error parsing param record: invalid length.");
          return;
        }

        byte[] protoBuffer = new byte[length];

        Log.d("CDIUtils", "length" + length);
        if (stream.read(protoBuffer, 0, protoBuffer.length) == -1) {
          Log.e("CDIUtils", "Error parsing param record: end of stream.");
          return;
        }

        try {
          // device_params is assigned only if parsing returns, so a parse failure leaves it and
          // the stored fields unchanged.
          device_params = CardboardDevice.DeviceParams.parseFrom(protoBuffer);
          
          store_device_params(device_params);

        } catch(Exception e) {
          Log.d("CDIUtils", "Exception " + e.toString());
        }
      } catch (InvalidProtocolBufferNanoException e) {
        Log.w("CDIUtils", "Error parsing protocol buffer: " + e.toString());
      } catch (IOException e) {
        Log.w("CDIUtils", "Error reading Cardboard parameters: " + e.toString());
      }
    }
  }
    
  public static void store_device_params(CardboardDevice.DeviceParams params) {
    found = true;
    
    vendor = params.getVendor();
    model = params.getModel();											  
    screen_to_lense_distance = params.getScreenToLensDistance();
    inter_lens_distance = params.getInterLensDistance();
    tray_bottom_to_lens_height = params.getTrayBottomToLensHeight();
    has_magnet = params.getHasMagnet();
    
    // The length check keeps the fixed indexes below in range.
    if(params.leftEyeFieldOfViewAngles.length == 4) {
      fov_0 = params.leftEyeFieldOfViewAngles[0];
      fov_1 = params.leftEyeFieldOfViewAngles[1];
      fov_2 = params.leftEyeFieldOfViewAngles[2];
      fov_3 = params.leftEyeFieldOfViewAngles[3];
    }
    
    if(params.distortionCoefficients.length == 2) {
      distortion_0 = params.distortionCoefficients[0];
      distortion_1 = params.distortionCoefficients[1];
    }
  }
}
