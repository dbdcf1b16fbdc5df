package com.brilenor.libcardboarddeviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.nano.CodedOutputByteBufferNano;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardboardDeviceInfoUtilsTest {
    private final File params = ConfigUtils.getConfigFile("current_device_params");

    @Before
    public void setUp() {
        CardboardDeviceInfoUtils.found = false;
    }

    /** A viewer's params: the field of view one float at a time, the distortion packed. */
    private static byte[] message() throws Exception {
        byte[] buffer = new byte[200];
        CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(buffer);
        out.writeString(1, "Brilenor");
        out.writeString(2, "VR One");
        out.writeFloat(3, 0.042f);
        out.writeFloat(4, 0.06f);
        for (float angle : new float[] {50f, 50f, 50f, 45f}) {
            out.writeFloat(5, angle);
        }
        out.writeFloat(6, 0.035f);
        out.writeRawVarint32(7 << 3 | 2);
        out.writeRawVarint32(8);
        out.writeFloatNoTag(0.44f);
        out.writeFloatNoTag(0.16f);
        out.writeInt32(9, 3);
        out.writeBool(10, true);
        return Arrays.copyOf(buffer, buffer.length - out.spaceLeft());
    }

    private void write(int sentinel, int length, byte[] message) throws Exception {
        Files.write(params.toPath(), ByteBuffer.allocate(8 + message.length)
                .putInt(sentinel).putInt(length).put(message).array());
    }

    @Test
    public void readsTheViewersParameters() throws Exception {
        byte[] message = message();
        write(894990891, message.length, message);
        assertTrue(CardboardDeviceInfoUtils.init());
        assertEquals("Brilenor", CardboardDeviceInfoUtils.vendor);
        assertEquals("VR One", CardboardDeviceInfoUtils.model);
        assertEquals(0.042f, CardboardDeviceInfoUtils.screen_to_lense_distance, 0);
        assertEquals(0.06f, CardboardDeviceInfoUtils.inter_lens_distance, 0);
        assertEquals(0.035f, CardboardDeviceInfoUtils.tray_bottom_to_lens_height, 0);
        assertTrue(CardboardDeviceInfoUtils.has_magnet);
        assertEquals(50f, CardboardDeviceInfoUtils.fov_0, 0);
        assertEquals(45f, CardboardDeviceInfoUtils.fov_3, 0);
        assertEquals(0.44f, CardboardDeviceInfoUtils.distortion_0, 0);
        assertEquals(0.16f, CardboardDeviceInfoUtils.distortion_1, 0);
    }

    @Test
    public void rejectsWhatIsNoParamsRecord() throws Exception {
        byte[] message = message();
        write(12345, message.length, message);
        assertFalse(CardboardDeviceInfoUtils.init());
        write(894990891, message.length + 1, message);
        assertFalse(CardboardDeviceInfoUtils.init());
        params.delete();
        assertFalse(CardboardDeviceInfoUtils.init());
    }
}
