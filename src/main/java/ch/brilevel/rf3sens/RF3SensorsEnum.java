package ch.brilevel.rf3sens;

public enum RF3SensorsEnum {

    /**
     * The different sensor type ID
     */
    temperature(0xBBBBBBBB),
    pressure(0xCCCCCCCC),
    flow(0xDDDDDDDD);


    /**
     * These are negative ints, but init() also assembles the bytes into an int, so they still
     * match.
     */
    public final int ID;

    RF3SensorsEnum(int ID) {
        this.ID = ID;
    }
}
