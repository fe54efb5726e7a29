package ch.brilevel.rf3sens;

/**
 * onValueRead is called on NfcvTagManager's reader thread, so implementations must post any UI
 * work.
 */
interface NfcvTagInterface {
    /**
     * Active sensor data displaying method
     * @param value to display
     */
    void onValueRead(double value);

    /**
     * NFCV tag disconnection callback method
     */
    void onTagDisconnected();
}
