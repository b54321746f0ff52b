/*
 * Produces the request timestamp in whole seconds and an MD5 signature tied to that timestamp and
 * the app's package name.
 */
package in.bratelor.apptrials.module.c;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    public static int currentTimestamp() {
        // Dividing by 1000 drops milliseconds before the int cast.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    // MD5 of "timestamp|packageName|timestamp" as 32 hex digits
    public static String buildSignature(Context context, int timestamp) {
        String signatureBase = timestamp + "|" + context.getPackageName() + "|" + timestamp;
        String signature;

        try {
            byte[] bytesOfMessage = signatureBase.getBytes();
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(bytesOfMessage);
            // Signum 1 reads the digest as positive; toString(16) drops leading zeros, so a digest
            // whose first byte is 0x0a gives 31 digits and the loop adds one "0".
            BigInteger bigInt = new BigInteger(1, digest);

            signature = bigInt.toString(16);

            while (signature.length() < 32) {
                signature = "0" + signature;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        return signature;
    }
}
