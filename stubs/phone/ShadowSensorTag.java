/*
 * Stand-in for the RF3 sensor's NFC-V tag, a device these machines lack: a Robolectric shadow of
 * android.nfc.tech.BasicTagTechnology (NfcV's parent), registered for every run in
 * robolectric.properties. It answers the ISO 15693 frames that NfcvTagManager sends from the tag's
 * memory, kept in the NfcV extras of the Tag that sensorTag() makes: the UID is the tag's id,
 * lowest byte first, and block n is the byte array under "block" + n.
 */
package phone;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class ShadowSensorTag {

    @RealObject
    private TagTechnology realTech;

    private boolean connected;

    /**
     * A tag whose block 2 holds the sensor type ID (lowest byte first) and block 0 the reading.
     */
    public static Tag sensorTag(byte[] uid, int sensorId, byte[] block0) {
        Bundle memory = new Bundle();
        memory.putByteArray("block0", block0);
        memory.putByteArray("block2", new byte[] {(byte) sensorId, (byte) (sensorId >> 8), (byte) (sensorId >> 16), (byte) (sensorId >> 24)});
        return Tag.createMockTag(uid, new int[] {TagTechnology.NFC_V}, new Bundle[] {memory}, 0);
    }

    public static Bundle memory(Tag tag) {
        return tag.getTechExtras(TagTechnology.NFC_V);
    }

    /**
     * Takes the tag out of the phone's field: from then on it is lost.
     */
    public static void takeAway(Tag tag) {
        memory(tag).putBoolean("away", true);
    }

    private boolean away() {
        return memory(realTech.getTag()).getBoolean("away");
    }

    /**
     * Whether the app ever connected to the tag from the main thread, where a blocking call freezes it.
     */
    public static boolean connectedOnMainThread(Tag tag) {
        return memory(tag).getBoolean("mainThread");
    }

    @Implementation
    protected void connect() throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            memory(realTech.getTag()).putBoolean("mainThread", true);
        }
        if (away()) {
            throw new TagLostException();
        }
        connected = true;
    }

    @Implementation
    protected void close() {
        connected = false;
    }

    @Implementation
    protected boolean isConnected() {
        return connected && !away();
    }

    @Implementation
    protected byte[] transceive(byte[] data, boolean raw) throws IOException {
        if (away()) {
            throw new TagLostException();
        }
        if (!connected) {
            throw new IllegalStateException("Call connect() first!");
        }
        Tag tag = realTech.getTag();
        if (data[1] == 0x01) {
            // Inventory: flags, DSFID, then the UID lowest byte first
            byte[] response = new byte[2 + tag.getId().length];
            response[1] = memory(tag).getByte("dsfid");
            System.arraycopy(tag.getId(), 0, response, 2, tag.getId().length);
            return response;
        }
        byte[] block = data[1] == 0x20 ? memory(tag).getByteArray("block" + data[2]) : null;
        if (block == null) {
            // Error flag, then "command not supported" or "block not available"
            return new byte[] {0x01, (byte) (data[1] == 0x20 ? 0x10 : 0x01)};
        }
        byte[] response = new byte[1 + block.length];
        System.arraycopy(block, 0, response, 1, block.length);
        return response;
    }
}
