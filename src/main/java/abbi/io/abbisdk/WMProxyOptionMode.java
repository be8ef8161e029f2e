package abbi.io.abbisdk;

/**
 * Enum to set the state of the proxy classes behaviour
 */
public enum WMProxyOptionMode {
    /**
     * Proxy gateway is used for all interactions with the SDK
     */
    WM_PROXY_OPTION_MODE_ALL(0),
    /**
     * Proxy gateway is used for analytics only
     */
    WM_PROXY_OPTION_MODE_ANALYTICS(1);

    /**
     * This code, not ordinal(), is the stable value: ALL is 0 and ANALYTICS is 1.
     */
    private final int mProxyOptionMode;

    WMProxyOptionMode(int value) {
        mProxyOptionMode = value;
    }

    public int getProxyOptionMode() {
        return mProxyOptionMode;
    }
}
