package ch.brilevel.rf3sens;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Values arrive through NfcvTagInterface on the tag reader's background thread, not on the main
 * thread.
 */
public class MainActivity extends AppCompatActivity implements NfcvTagInterface {

    /**
     *  The NFCV tag object
     */
    private NfcvTagManager nfcvTag = null;

    /**
     * The type of sensor connected to the NFCV tag
     */
    private RF3SensorsEnum sensorType = null;

    /**
     *  The sensor data displaying format
     */
    private String sensorUnits = "";

    /**
     *  The NFC adapter object
     */
    private NfcAdapter mNfcAdapter;

    /**
     * The "Connected / Disconnected" textview
     */
    private TextView connectedTextview = null;

    /**
     * The sensor value textview
     */
    private TextView valueTextView = null;

    /**
     * Indicates whether a NFC Tag is connected to the device or not
     */
    private volatile boolean tagConnected = false;

    /**
     * Time of the last connection
     */
    private long LastConnection = 0L;

    /**
     * Time of the last disconnection
     */
    private long LastDisconnection = 0L;

    /**
     * Thread scheduler
     */
    private ScheduledExecutorService taskExecutor;

    /**
     * The repetitive thread handle responsible for checking NFC Tag presence and for updating the UI accordingly
     */
    private ScheduledFuture<?> connectedTextViewUpdaterTask;

    /**
     * Runnable executed by thread responsible for the "Connected / Disconnected" TextView updating
     */
    private final Runnable updateConnectedTextView = new Runnable() {
        // Runs every second on taskExecutor's thread, so it only reads the flag and hands the text
        // change to the main thread through post().
        public void run() {
            if(tagConnected) {
                connectedTextview.post(new Runnable() {
                    public void run() {
                        connectedTextview.setText(R.string.connected);
                    }
                });
            }
            else {
                connectedTextview.post(new Runnable() {
                    public void run() {
                        connectedTextview.setText(R.string.disconnected);
                    }
                });
            }
        }
    };

    /**
     * Only the enabled-NFC branch looks up the two TextViews and creates taskExecutor. With the
     * other two layouts, both views stay null and onResume schedules nothing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(getLocalClassName(), "onCreate");


        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Check if NFC is enabled
        if (mNfcAdapter == null) {
            // Stop here, we definitely need NFC
            setContentView(R.layout.activity_main_no_nfc);
        }
        else {
            if(!mNfcAdapter.isEnabled()){
                setContentView(R.layout.activity_main_disabled_nfc);
            }
            else {
                setContentView(R.layout.activity_main);

                connectedTextview = findViewById(R.id.connectedTextView);
                tagConnected = false;
                valueTextView = findViewById(R.id.valueTextView);

                //start and manage UI thread
                taskExecutor = Executors.newScheduledThreadPool(1);
            }
        }
    }

    /**
     * Called when a new intent is delivered to the activity.
     * @param intent : The handled intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.v(getLocalClassName(), "onNewIntent");

        // onResume handles the activity's intent again, so it has to be this one from now on
        setIntent(intent);
        initDiscoveredTag(intent);
    }

    /**
     * MainActivity onResume method, starts the status updating and handles the current intent
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(getLocalClassName(), "onResume");

        // Start the "Connected / Disconnected" TextView cycle updating (only when NFC is available and enabled)
        if (taskExecutor != null) {
            // The first refresh comes after one second, then one every second until onPause
            // cancels it. A new task is scheduled on each resume.
            connectedTextViewUpdaterTask = taskExecutor.scheduleAtFixedRate(updateConnectedTextView, 1000, 1000, TimeUnit.MILLISECONDS);
        }

        // Manage the last received intent
        initDiscoveredTag(getIntent());
    }

    /**
     * Manages the last handled intent
     * @param intent to handle
     */
    protected void initDiscoveredTag(Intent intent) {
        // The manager replaced here could no longer be stopped by onPause
        if(nfcvTag != null) {
            nfcvTag.stopReading();
        }
        // Start intent reception and manage the reception result
        nfcvTag = NfcvTagManager.getNfcVTag(intent);
        if(nfcvTag != null && taskExecutor != null) {
            // if the NFCV tag intent is received then update the TextView and initialize the NFCV tag
            tagConnected = true;
            // init() and startReading() connect to the tag and wait for its answers, so they run on
            // taskExecutor's thread, not on the main thread
            final NfcvTagManager discoveredTag = nfcvTag;
            taskExecutor.execute(new Runnable() {
                public void run() {
                    // init() returns true on failure, so this branch runs only when the inventory and the
                    // sensor type read both succeeded.
                    if (!discoveredTag.init()) {
                        // NFCV tag initialized. Read the sensor type data storage block and manage the response
                        sensorType = discoveredTag.getSensorType();
                        if (sensorType != null) {
                            // The active sensor type is now known

                            // Set the displaying data formatting
                            if (sensorType == RF3SensorsEnum.temperature) {
                                sensorUnits = " \u00b0C";
                            } else if (sensorType == RF3SensorsEnum.pressure) {
                                sensorUnits = " hPa";
                            } else if (sensorType == RF3SensorsEnum.flow) {
                                sensorUnits = " L/s";
                            }
                            // and start the sensor data storage block reading and processing cycle
                            discoveredTag.startReading(MainActivity.this);
                        }
                    }
                }
            });
        }

    }

    /**
     * onPause method of MainActivity, stops the sensor reading and the status updating
     */
    @Override
    protected void onPause() {
        // Stop the sensor reading
        if(nfcvTag != null) {
            // This shuts down the manager's executor, so this manager can no longer read. The next
            // onResume builds a new one from the intent.
            nfcvTag.stopReading();
        }

        Log.v(getLocalClassName(), "onPause");
        // Stop the "Connected / Disconnected" TextView cycle updating
        if(connectedTextViewUpdaterTask != null) {
            // cancel(false) lets a refresh that is already running finish instead of interrupting
            // it.
            connectedTextViewUpdaterTask.cancel(false);
        }
        super.onPause();
    }

    /**
     * onStop method of MainActivity
     */
    @Override
    protected void onStop() {
        Log.v(getLocalClassName(), "onStop");
        super.onStop();
    }

    /**
     * onDestroy method of MainActivity, ends the thread that onCreate started
     */
    @Override
    protected void onDestroy() {
        if(taskExecutor != null) {
            taskExecutor.shutdown();
        }
        super.onDestroy();
    }

    /**
     * NFCV tag disconnection callback method, marks the tag as disconnected
     */
    @Override
    public void onTagDisconnected() {
        Log.v("NFCV Manager", "Will display disconnected");
        // This only flips the flag. The text changes on the next one-second refresh, so it can lag
        // by up to a second.
        tagConnected = false;
    }

    /**
     * The active sensor data displaying method
     * @param value to display
     */
    @Override
    public void onValueRead(final double value) {
        // Called on the reader thread, so the formatting and setText are posted to the main
        // thread.
        Log.v("NFCV Manager", "Will display value");
        valueTextView.post(new Runnable() {
            public void run() {

                // At most two decimals, with trailing zeros dropped and no limit on the integer
                // part. 20.086 shows as "20.09", 20.10 as "20.1" and 123.4 as "123.4".
                final DecimalFormat df = new DecimalFormat("##.##");
                // sensorUnits is read when the posted task runs, not when the value arrived.
                valueTextView.setText(df.format(value) + sensorUnits);
            }
        });
        Log.v("NFCV Manager", "Value displayed");
    }


}
