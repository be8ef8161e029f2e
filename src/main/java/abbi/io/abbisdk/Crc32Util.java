/*
 * Returns the CRC-32 of the string's default-charset bytes as an unsigned decimal string, or logs
 * and returns an empty string if anything fails.
 */
package abbi.io.abbisdk;

import java.util.zip.CRC32;

public class Crc32Util {

    public static String checksum(String payload) {

        String res = "";

        try {
            final byte[] res1 = payload.getBytes();
            final CRC32 crc32 = new CRC32();
            crc32.update(res1);
            res = String.valueOf(crc32.getValue());

        } catch (Exception e) {

            Logger.logError("Failed to Encrypt CRC32" + e.getLocalizedMessage());
        }

        return res;
    }
}
