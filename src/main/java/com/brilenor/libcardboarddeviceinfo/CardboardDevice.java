package com.brilenor.libcardboarddeviceinfo;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.io.IOException;
import java.util.Arrays;

/**
 * The Cardboard viewer-parameters protocol buffer, in javanano form, with the members that
 * CardboardDeviceInfoUtils reads.
 */
public final class CardboardDevice {

  public static final class DeviceParams extends MessageNano {
    private String vendor = "";
    private String model = "";
    private float screenToLensDistance;
    private float interLensDistance;
    private float trayBottomToLensHeight;
    private boolean hasMagnet;
    public float[] leftEyeFieldOfViewAngles = new float[0];
    public float[] distortionCoefficients = new float[0];

    public static DeviceParams parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
      return MessageNano.mergeFrom(new DeviceParams(), data);
    }

    public String getVendor() { return vendor; }
    public String getModel() { return model; }
    public float getScreenToLensDistance() { return screenToLensDistance; }
    public float getInterLensDistance() { return interLensDistance; }
    public float getTrayBottomToLensHeight() { return trayBottomToLensHeight; }
    public boolean getHasMagnet() { return hasMagnet; }

    @Override
    public DeviceParams mergeFrom(CodedInputByteBufferNano input) throws IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0: return this;
          case 10: vendor = input.readString(); break;                 // 1 vendor
          case 18: model = input.readString(); break;                  // 2 model
          case 29: screenToLensDistance = input.readFloat(); break;    // 3 screen_to_lens_distance
          case 37: interLensDistance = input.readFloat(); break;       // 4 inter_lens_distance
          case 42: leftEyeFieldOfViewAngles = readPacked(input, leftEyeFieldOfViewAngles); break;
          case 45: leftEyeFieldOfViewAngles = append(leftEyeFieldOfViewAngles, input.readFloat()); break;
          case 53: trayBottomToLensHeight = input.readFloat(); break;  // 6 tray_bottom_to_lens_height
          case 58: distortionCoefficients = readPacked(input, distortionCoefficients); break;
          case 61: distortionCoefficients = append(distortionCoefficients, input.readFloat()); break;
          case 80: hasMagnet = input.readBool(); break;                // 10 has_magnet
          default:
            if (!input.skipField(tag)) {
              return this;
            }
        }
      }
    }

    private static float[] readPacked(CodedInputByteBufferNano input, float[] values) throws IOException {
      int limit = input.pushLimit(input.readRawVarint32());
      while (input.getBytesUntilLimit() > 0) {
        values = append(values, input.readFloat());
      }
      input.popLimit(limit);
      return values;
    }

    private static float[] append(float[] values, float value) {
      float[] longer = Arrays.copyOf(values, values.length + 1);
      longer[values.length] = value;
      return longer;
    }
  }
}
