package ch.brilevel.rf3sens;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Wraps one discovered NfcV tag. After stopReading its executor is shut down and its connection
 * closed, and this object cannot start reading again.
 */
public class NfcvTagManager {

    /**
     * The NFCV tag
     */
    private NfcV tag;

    /**
     * Active sensor type
     */
    private RF3SensorsEnum sensorType = null;

    /**
     * NFCV tag UID
     */
    private long UID = 0;

    /**
     * Callbacks interface
     */
    private NfcvTagInterface callbacksInterface;

    /**
     * NFCV Read operations Thread handle
     */
    private ScheduledFuture<?> readerTaskHandle;

    /**
     * NFC read sensor value thread
     */
    private final Runnable readerTask = new Runnable() {
        // Runs every second on nfcCommExecutor's thread. Each tick sends one read and reports at
        // most one value.
        public void run() {
            Log.v("NFCV Manager", "Execute sensor value read");
            if(tag.isConnected()) {
                byte[] response = {10};
                byte[] ReadSingleBlockFrame = {2, 32, 0};
                // The counter starts at 1 and grows only on IOException, so the fourth failed
                // transceive ends this tick and the next tick tries again a second later. Retrying
                // on a first byte other than 0 or 1 does not touch the counter.
                int errorOccured = 1;
                while (errorOccured != 0) {
                    try {
                        Log.v("NFCV Manager", "Transceive to tag");
                        response = tag.transceive(ReadSingleBlockFrame);
                        if ( response[0] != 0 && response[0] != 1 ) {
                            continue;
                        }
                        errorOccured = 0;
                        Log.v("NFCV Manager", "Transceive to tag succeeded");
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorOccured++;
                        if (errorOccured < 5) {
                            continue;
                        }
                        else {
                            Log.v("NFCV Manager", "Transceive to tag failed");
                            return;
                        }
                    }
                }
                // A reply of any other length, or with a non-zero first byte, is dropped without a
                // callback.
                if (response.length == 5 && response[0] == 0) {
                    double value = 0;
                    if (sensorType == RF3SensorsEnum.temperature) {
                        // Bytes 1 and 2 form a little-endian 16-bit value. For example, bytes 0xEB
                        // and 0x2B give 11243; divided by 35.7 that is 314.930. Subtracting 273.15
                        // and 35.921 leaves 5.859, times 4.623 gives 27.086, and minus 7 gives
                        // about 20.09.
                        value = ((response[1] & 0xFF) | (response[2] & 0xFF) << 8) / 35.7;
                        value = (value - 273.15 - 35.921);
                        value = value * 4.623 - 7;
                        Log.v("NFCV Manager", "Computed temperature is " + value);
                    } else if (sensorType == RF3SensorsEnum.pressure) {
                        // No conversion for pressure
                        value = (response[1] & 0xFF) | (response[2] & 0xFF) << 8;
                    } else if (sensorType == RF3SensorsEnum.flow) {
                        // No conversion for flow
                        value = (response[1] & 0xFF) | (response[2] & 0xFF) << 8;
                    }
                    callbacksInterface.onValueRead(value);
                    Log.v("NFCV Manager", "Called value displaying");
                }
            }
            else {
                // The tag lost its connection, so the task reports it and cancels its own periodic
                // schedule.
                callbacksInterface.onTagDisconnected();
                Log.v("NFCV Manager", "Reading sensor value cancelled");
                readerTaskHandle.cancel(false);
            }
        }
    };

    /**
     * NFC read thread scheduler
     */
    private ScheduledExecutorService nfcCommExecutor;

    /**
     * NFCV tag constructor
     * @param tag the active NFCV tag
     */
    private NfcvTagManager(NfcV tag) {
        this.tag = tag;
        this.nfcCommExecutor = Executors.newScheduledThreadPool(1);
    }

    /**
     * NFCVTag object creator
     * @param theIntent intent object
     * @return the object created if the intent is relevant to an NFCV tag, NULL otherwise
     */

    public static NfcvTagManager getNfcVTag(Intent theIntent ) {
        // Any other action, including a plain launch intent, yields null.
        NfcvTagManager the_nfcvTag = null;
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(theIntent.getAction())) {
            Log.v(NfcvTagManager.class.getName(), "New NFCV discovered");
            Tag tagFromIntent = theIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            the_nfcvTag = new NfcvTagManager(NfcV.get(tagFromIntent));
        }
        return the_nfcvTag;
    }

    /**
     * Call internal NFCV tag initialization methods
     * Returns true if the initialization failed
     */
    public boolean init() {
        // The result is inverted: true means failure. False means the inventory and the sensor
        // type were both read and recognised.
        boolean error = true;

        byte[] response = inventory();
        if ( response != null && response.length == 10 ) {
            // Bytes 2 to 9 hold the UID in little-endian order, with byte 9 becoming the top byte.
            // Masking with 0xFF stops a byte such as 0xE0 from sign-extending into the upper bits.
            UID = ((response[9] & 0xFFL) << 56) | ((response[8] & 0xFFL) << 48) | ((response[7] & 0xFFL) << 40) | ((response[6] & 0xFFL) << 32) | ((response[5] & 0xFFL) << 24) | ((response[4] & 0xFFL) << 16) | ((response[3] & 0xFFL) << 8) | (response[2] & 0xFFL);

            byte[] sensortype = getSensorID();
            if (sensortype != null && sensortype[0] == 0x00 && sensortype.length == 5) {
                // Le capteur est maintenant identifiable
                int result = ((sensortype[4] & 0xFF) << 24) | ((sensortype[3] & 0xFF) << 16) | ((sensortype[2] & 0xFF) << 8) | (sensortype[1] & 0xFF);
                if (result == RF3SensorsEnum.temperature.ID) {
                    sensorType = RF3SensorsEnum.temperature;
                } else if (result == RF3SensorsEnum.pressure.ID) {
                    sensorType = RF3SensorsEnum.pressure;
                } else if (result == RF3SensorsEnum.flow.ID) {
                    sensorType = RF3SensorsEnum.flow;
                } else {
                    // An unknown ID leaves sensorType null, so the caller never starts reading.
                    return error;
                }
                error = false;
            } else {
                return error;
            }
        }
        return error;
    }

    /**
     * Gets the active NFCV tag UID
     * @return the NFCV tag UID
     */
    public long getUID() {
        return UID;
    }

    /**
     * Gets the active sensor type
     * @return the active sensor type
     */
    public RF3SensorsEnum getSensorType() {
        return sensorType;
    }

    /**
     * Sends an "Inventory" command to the NFCV tag
     * @return the NFCV tag response
     */
    private byte[] inventory(){
        byte[] UIDFrame = { 0x26, 0x01, 0x00 };
        byte[] response = { (byte)0xAA };
        int errorOccured = 1;
        while ( errorOccured != 0 ) {
            try {
                // Closing first resets a connection left open when an earlier attempt threw
                // mid-transceive. Every successful attempt also closes, so the tag is disconnected
                // on return.
                tag.close();
                tag.connect();
                response = tag.transceive(UIDFrame);
                tag.close();
                if ( response[0] != 0 && response[0] != 1 ) {
                    continue;
                }
                errorOccured = 0;
            } catch (IOException e) {
                e.printStackTrace();
                errorOccured++;
                if (errorOccured < 5) {
                    continue;
                }
                else {
                    // After four IOExceptions this gives up and returns null, which init() treats
                    // as failure.
                    response = null;
                    break;
                }
            }
        }
        return response;
    }

    /**
     * Reads the sensor type block of an NFC tag. Returns the response
     * to the "read" command received from the tag.
     * @return the sensor type read
     */
    private byte[] getSensorID(){
        Log.v("NFCV Manager", "Execute read sensor type");
        byte[] ReadSingleBlockFrame = { 0x02, 0x20, 0x02 };
        byte[] response = { 10 };
        int errorOccured = 1;
        while ( errorOccured != 0 ) {
            try {
                // Uses the same close, connect and close cycle and retry limit as inventory(),
                // returning null after four IOExceptions.
                tag.close();
                tag.connect();
                response = tag.transceive(ReadSingleBlockFrame);
                tag.close();
                if ( response[0] != 0 && response[0] != 1 ) {
                    continue;
                }
                errorOccured = 0;
            } catch (IOException e) {
                e.printStackTrace();
                errorOccured++;
                if (errorOccured < 5) {
                    continue;
                }
                else {
                    response = null;
                    break;
                }
            }
        }
        return response;
    }


    /**
     * The NFCV tag read storage block and read response process method
     * @param clbk the callback and displaying interface
     */
    public void startReading(NfcvTagInterface clbk) {

        // Register the callback interface
        callbacksInterface = clbk;

        // inventory() and getSensorID() leave the tag closed, so reading has to reconnect here.
        if (!tag.isConnected()) {
            try {
                tag.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (tag.isConnected()) {
            // Start the "NFCV Tag sensor data storage block reading and read response processing cycle"
            readerTaskHandle = nfcCommExecutor.scheduleAtFixedRate(readerTask, 500, 1000, TimeUnit.MILLISECONDS);
            Log.v("NFCV Manager", "Start reading");
        }
        else {
            // The connection attempt failed, so disconnection is reported straight away instead of
            // scheduling reads.
            callbacksInterface.onTagDisconnected();

            if (readerTaskHandle != null) {
                // Close the "NFCV Tag sensor data storage block reading and read response processing cycle"
                readerTaskHandle.cancel(false);
            }
            Log.v("NFCV Manager", "Reading cancelled");
        }

    }

    /**
     * The NFCV tag handling termination. Responsible for "NFCV Tag sensor data storage block reading and read response processing cycle" closing
     */
    public void stopReading() {
        // Close the "NFCV Tag sensor data storage block reading and read response processing cycle"
        Log.v("NFCV Manager", "Stop reading");
        // shutdown() stops any further periodic runs of the reader; a tick that is already running
        // still finishes.
        nfcCommExecutor.shutdown();
        // and the connection that startReading opened is closed
        try {
            tag.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
