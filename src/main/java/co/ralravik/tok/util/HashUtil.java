/*
 * Maps a string to a bucket number by computing an HMAC of its bytes keyed with an IV, then
 * folding the digest into a non-negative int reduced modulo a bucket count. The key spec and Mac
 * take their algorithm names from the decoded table. hashBucket reads SettingsLookup.checked and
 * may overwrite it, so it shares that state with the lookup class.
 */
package co.ralravik.tok.util;

import control.flow.state.CallCounter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HashUtil {
    
    private static final String[] algorithms;
    
    private static final int HASH_MULTIPLIER = 31;

    // decodes the string table: XOR-masked chunks, every chunk followed by the length of the next
    static {
        String[] decoded = new String[2];
        int count = 0;
        String source = "Fz:0Z\035H?\010Fz:0Z\035H?";
        int chunkLength = '\b';
        int[] key = { 14, 23, 91, 83, 9, 85, 9 };
        int pos = 0;
        while (true) {
            char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do {
                chars[j] = (char) (chars[j] ^ key[j % 7]);
                j++;
            } while (j < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= source.length()) {
                break;
            }
            chunkLength = source.charAt(pos);
            pos++;
        }
        algorithms = decoded;
    }

    public static byte[] hmac(byte[] data, byte[] key, String algorithm) throws Exception {
        final SecretKeySpec keySpec = new SecretKeySpec(key, algorithms[0]);
        // Mac.init must come before doFinal, which returns the full digest and resets the Mac.
        final Mac mac = Mac.getInstance(algorithms[1]);
        mac.init(keySpec);
        return mac.doFinal(data);
    }

    public static int bucketIndex(String value, byte[] iv, int modulo, String algorithm) {
        try {
            // value is encoded with the platform default charset, and any checked crypto exception
            // is rethrown wrapped in a RuntimeException.
            return hashBucket(hmac(value.getBytes(), iv, algorithm), modulo);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int bucketIndex(String value, byte[] iv, int modulo) {
        try {
            return hashBucket(hmac(value.getBytes(), iv, ""), modulo);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Folds signed bytes like Arrays.hashCode: starting at 1, {1, -1} gives 31*1+1=32, then
     * 31*32-1=991, and with bucketCount 10 the result is 1.
     */
    public static int hashBucket(byte[] digest, int bucketCount) {
        boolean breaker = SettingsLookup.checked;
        int h = 1;
        for (byte b : digest) {
            h = HASH_MULTIPLIER * h + b;
            if (breaker)
                break;
        }
        // a loop cut short returns the raw running value
        int bucket = breaker && digest.length > 0 ? h : (h & Integer.MAX_VALUE) % bucketCount;
        // While the shared counter is nonzero, checked is set to the opposite of the value read at
        // entry.
        if (CallCounter.count != 0) {
            boolean bypass = !breaker;
            SettingsLookup.checked = bypass;
        }
        return bucket;
    }
}
