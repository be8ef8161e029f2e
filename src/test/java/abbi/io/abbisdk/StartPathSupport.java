package abbi.io.abbisdk;

import org.robolectric.shadows.ShadowLog;


/** Test support for the start path: the SDK's log and the age of its app definition. */
final class StartPathSupport {

    private StartPathSupport() {
    }

    /** True once an Android log line holding the text was written. */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Log messages can be null.
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Lets real time pass until the app definition is the given number of seconds old. */
    static boolean awaitAppDefinitionAge(double seconds) {
        // The timeout is the wanted age plus 15 s of slack: 31 seconds waits at most 46000 ms.
        return HostApp.await(() -> UserData.getInstance().getAdDuration() >= seconds, (long) (seconds * 1000) + 15000);
    }

}
