/*
 * The phone's part when the app starts in Robolectric, its host here (not a test: the plain test
 * run leaves it out). It sets NFC to none, off or on, hands MainActivity a sensor tag if one is
 * named, prints what the screen shows each second, then takes the tag away and prints it once more.
 *   mvn -q test -Dtest=Phone -Dnfc=on -Dsensor=temperature -Dblock0=EB2B0000
 * sensor is a name or an ID (0xBBBBBBBB) of RF3SensorsEnum, block0 the reading's bytes in hex.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.brilevel.rf3sens.MainActivity;
import ch.brilevel.rf3sens.RF3SensorsEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void start() throws InterruptedException {
        String nfc = System.getProperty("nfc", "on");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(!nfc.equals("none"));
        if (!nfc.equals("none")) {
            shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(nfc.equals("on"));
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        Tag tag = null;
        String sensor = System.getProperty("sensor");
        if (sensor != null) {
            int id = Character.isLetter(sensor.charAt(0)) ? RF3SensorsEnum.valueOf(sensor).ID : Long.decode(sensor).intValue();
            String hex = System.getProperty("block0", "00000000");
            byte[] block0 = new byte[hex.length() / 2];
            for (int i = 0; i < block0.length; i++) {
                block0[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            tag = ShadowSensorTag.sensorTag(new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) 0xE0}, id, block0);
            intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        }

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        for (int second = 1; second <= 3; second++) {
            show(controller.get(), "after " + second + " s", 1000);
        }
        if (tag != null) {
            ShadowSensorTag.takeAway(tag);
            show(controller.get(), "tag taken away", 2000);
        }
        controller.pause().stop().destroy();
    }

    private static void show(Activity activity, String when, long wait) throws InterruptedException {
        Thread.sleep(wait);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(when + ":" + screen(activity.findViewById(android.R.id.content)));
    }

    private static String screen(View view) {
        if (view instanceof TextView) {
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + "=";
            return " [" + name + ((TextView) view).getText() + "]";
        }
        String text = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += screen(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }
}
