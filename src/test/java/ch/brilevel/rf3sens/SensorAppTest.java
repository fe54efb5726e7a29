/*
 * Robolectric tests that start MainActivity with NFC hardware absent, switched off or on, hand it
 * simulated NFC-V sensor tags from ShadowSensorTag, and check what its text views show. start()
 * sets up the NFC shadows and builds the activity, and tag() and tagIntent() build the tag and the
 * intent that carries it. The tag is read off the main thread, so waitFor() and settle() sleep in
 * real time and then drain the main looper. A test changes a tag that the app already holds
 * through the tag's shared memory Bundle, either with takeAway() or by writing a new block.
 */
package ch.brilevel.rf3sens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import phone.ShadowSensorTag;

/**
 * The app as the phone starts it, with the sensor tag played by phone.ShadowSensorTag.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorAppTest {

    /**
     * The eight bytes are read lowest first, so the last byte, 0xE0, becomes the top byte of the
     * UID that the final test expects.
     */
    private static final byte[] UID = {1, 2, 3, 4, 5, 6, 7, (byte) 0xE0};

    /**
     * The NFC feature flag is always set, so only the hardware and enabled switches choose which
     * case the app sees. setup() then runs the activity from create through resume before
     * returning.
     */
    private ActivityController<MainActivity> start(boolean hardware, boolean enabled, Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(hardware);
        // The adapter is fetched and switched only when hardware is reported, so enabled is
        // ignored when hardware is false.
        if (hardware) {
            shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(enabled);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static Intent tagIntent(Tag tag) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /**
     * This takes ints so tests can write bytes such as 0xEB without casts. A null sensor gives the
     * ID 0x12345678, which the tests use as a sensor ID that the app does not know.
     */
    private static Tag tag(RF3SensorsEnum sensor, int... block0) {
        byte[] bytes = new byte[block0.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) block0[i];
        }
        return ShadowSensorTag.sensorTag(UID, sensor == null ? 0x12345678 : sensor.ID, bytes);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Idles the main looper for up to five seconds, until the view shows the text. */
    private static String waitFor(MainActivity activity, int id, String expected) throws InterruptedException {
        for (int i = 0; i < 50 && !text(activity, id).equals(expected); i++) {
            settle(100);
        }
        return text(activity, id);
    }

    /**
     * Sleeping first gives the background reader time to post its results, and idle() then runs
     * whatever has been posted to the main looper.
     */
    private static void settle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This assumes the activity's content is a single TextView, which is the layout used for the
     * no-NFC and NFC-off messages.
     */
    private static String message(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void withoutNfcHardwareShowsNoNfcMessage() {
        MainActivity activity = start(false, false, new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(activity.getString(R.string.no_nfc), message(activity));
    }

    @Test
    public void withNfcOffShowsDisabledMessage() {
        MainActivity activity = start(true, false, new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(activity.getString(R.string.disabled_nfc), message(activity));
    }

    @Test
    public void withoutTagTheRefreshShowsDisconnected() throws InterruptedException {
        MainActivity activity = start(true, true, new Intent(Intent.ACTION_MAIN)).get();
        // The status is still empty right after setup, before the first refresh has run.
        assertEquals("", text(activity, R.id.connectedTextView));
        assertEquals("Disconnected", waitFor(activity, R.id.connectedTextView, "Disconnected"));
    }

    @Test
    public void tagAtLaunchShowsTemperature() throws InterruptedException {
        Tag tag = tag(RF3SensorsEnum.temperature, 0xEB, 0x2B, 0, 0);
        MainActivity activity = start(true, true, tagIntent(tag)).get();
        // The block 0 bytes are read lowest first, as 0x2BEB.
        assertEquals("20.09 \u00b0C", waitFor(activity, R.id.valueTextView, "20.09 \u00b0C"));
        assertEquals("Connected", waitFor(activity, R.id.connectedTextView, "Connected"));
        // the tag's blocking calls stay off the main thread
        assertFalse(ShadowSensorTag.connectedOnMainThread(tag));
    }

    @Test
    public void tagThroughOnNewIntentShowsTemperature() throws InterruptedException {
        ActivityController<MainActivity> controller = start(true, true, new Intent(Intent.ACTION_MAIN));
        controller.newIntent(tagIntent(tag(RF3SensorsEnum.temperature, 0xEB, 0x2B, 0, 0)));
        assertEquals("20.09 \u00b0C", waitFor(controller.get(), R.id.valueTextView, "20.09 \u00b0C"));
        assertEquals("Connected", waitFor(controller.get(), R.id.connectedTextView, "Connected"));
    }

    @Test
    public void pressureAndFlowShowTheirValueUnconverted() throws InterruptedException {
        // The pressure bytes 0xF2, 0x03 read as 0x03F2 = 1010, and the flow bytes 0x2A, 0x01 read
        // as 0x012A = 298, each shown without conversion.
        MainActivity pressure = start(true, true, tagIntent(tag(RF3SensorsEnum.pressure, 0xF2, 0x03, 0, 0))).get();
        assertEquals("1010 hPa", waitFor(pressure, R.id.valueTextView, "1010 hPa"));
        MainActivity flow = start(true, true, tagIntent(tag(RF3SensorsEnum.flow, 0x2A, 0x01, 0, 0))).get();
        assertEquals("298 L/s", waitFor(flow, R.id.valueTextView, "298 L/s"));
    }

    @Test
    public void tagsThatGiveNoValueShowNone() throws InterruptedException {
        Tag lost = tag(RF3SensorsEnum.temperature, 0xEB, 0x2B, 0, 0);
        ShadowSensorTag.takeAway(lost);
        // an unknown sensor ID, a tag that does not answer, a block 0 reply of the wrong length
        for (Tag tag : new Tag[] {tag(null, 0xEB, 0x2B, 0, 0), lost, tag(RF3SensorsEnum.temperature, 0xEB, 0x2B)}) {
            MainActivity activity = start(true, true, tagIntent(tag)).get();
            // Here nothing should appear, so a fixed wait is used instead of waitFor.
            settle(2000);
            assertEquals("", text(activity, R.id.valueTextView));
        }
    }

    @Test
    public void tagTakenAwayTurnsStatusToDisconnected() throws InterruptedException {
        Tag tag = tag(RF3SensorsEnum.temperature, 0xEB, 0x2B, 0, 0);
        MainActivity activity = start(true, true, tagIntent(tag)).get();
        assertEquals("Connected", waitFor(activity, R.id.connectedTextView, "Connected"));
        ShadowSensorTag.takeAway(tag);
        assertEquals("Disconnected", waitFor(activity, R.id.connectedTextView, "Disconnected"));
    }

    @Test
    public void pauseStopsReadingAndRefreshAndResumeStartsThemAgain() throws InterruptedException {
        Tag tag = tag(RF3SensorsEnum.pressure, 0xF2, 0x03, 0, 0);
        ActivityController<MainActivity> controller = start(true, true, new Intent(Intent.ACTION_MAIN));
        // as Android delivers a tag to the open app
        controller.pause().newIntent(tagIntent(tag)).resume();
        MainActivity activity = controller.get();
        assertEquals("1010 hPa", waitFor(activity, R.id.valueTextView, "1010 hPa"));

        controller.pause();
        // While the activity is paused, block 0 changes to 0x03F3 = 1011 and the status text is
        // blanked. If reading or refresh were still running, one of the two views would change
        // within the next two seconds.
        ShadowSensorTag.memory(tag).putByteArray("block0", new byte[] {(byte) 0xF3, 0x03, 0, 0});
        ((TextView) activity.findViewById(R.id.connectedTextView)).setText("");
        settle(2000);
        assertEquals("1010 hPa", text(activity, R.id.valueTextView));
        assertEquals("", text(activity, R.id.connectedTextView));

        // After resume the new block is read, which shows that reading has started again.
        controller.resume();
        assertEquals("1011 hPa", waitFor(activity, R.id.valueTextView, "1011 hPa"));
        assertEquals("Connected", waitFor(activity, R.id.connectedTextView, "Connected"));
    }

    @Test
    public void initReadsTheUidLowestByteFirst() {
        NfcvTagManager manager = NfcvTagManager.getNfcVTag(tagIntent(tag(RF3SensorsEnum.flow, 0, 0, 0, 0)));
        // The result of init() is false for this tag with an all-zero block 0. The UID and sensor
        // type are still checked after the call.
        assertFalse(manager.init());
        // The UID bytes 01…07, E0 are combined with the first byte as the lowest, which gives
        // 0xE007060504030201.
        assertEquals(0xE007060504030201L, manager.getUID());
        assertEquals(RF3SensorsEnum.flow, manager.getSensorType());
    }
}
