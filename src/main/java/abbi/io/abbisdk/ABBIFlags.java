package abbi.io.abbisdk;

/**
 * For controlling the flags used internally within the ABBI sdk.
 */
public enum ABBIFlags {

    //Hybrid Support Framework Improvements Flags
    ABBI_APP_HYBRID("ABBI_APP_HYBRID", 1578);


    private String mFlagName;
    private int mFlagValue;

    /**
     * Each constant pairs a name with the int handed to SdkCore.handleDebugCode. For example,
     * ABBI_APP_HYBRID supplies 1578.
     */
    ABBIFlags(String key, int value) {
        mFlagName = key;
        mFlagValue = value;
    }

    /**
     * Return the value for the enum
     *
     * @return The flag value
     */
    public int getValue() {
        return mFlagValue;
    }

    /**
     * Return the flag name for the enum
     *
     * @return The flag name
     */
    public String getFlagName() {
        return mFlagName;
    }
}
