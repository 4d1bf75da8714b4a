/*
 * Holds two string tables read from files and returns the line whose index HashUtil derives from a
 * value and an IV read through LicenseManager. loadTables must run before lookup, otherwise the
 * arrays are still null. The public checked flag is read here and rewritten by
 * HashUtil.hashBucket. Together with the mode it selects which table answers.
 */
package co.ralravik.tok.util;

import control.flow.state.CallCounter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SettingsLookup {

    /**
     * One entry per file line in file order; the array length is the bucket count used when
     * indexing.
     */
    private static String[] primaryValues;
    private static String[] secondaryValues;
    public static boolean checked;
    private static final String[] labels;

    private static String[] readLines(String filePath) throws IOException {
        final Path path = Paths.get(filePath);
        // readAllLines strips line terminators and throws an IOException on malformed UTF-8; an
        // empty file yields an empty array, and a later lookup on it fails with modulo zero.
        return Files.readAllLines(path, StandardCharsets.UTF_8).toArray(new String[0]);
    }

    public static void loadTables() throws IOException {
        // Relative paths resolve against the working directory.
        secondaryValues = readLines(labels[2]);
        primaryValues = readLines(labels[0]);
    }

    public static String lookup(String value, String mode)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, IOException {
        // The secondary table is used only when checked is true and mode is the empty string; a
        // null mode throws NullPointerException.
        boolean breaker = checked;
        boolean m = mode.equals("");
        byte[] iv;
        // The IV is read again on every call and serves as the HMAC key.
        iv = co.ralravik.tok.host.LicenseManager.readIv();
        if (breaker && m)
            return secondaryValues[HashUtil.bucketIndex(value, iv, secondaryValues.length)];
        // The table's own length is passed as the bucket count, so the index is reduced against
        // the array it indexes.
        return primaryValues[HashUtil.bucketIndex(value, iv, primaryValues.length)];
    }

    public static void main(String[] args) {
        boolean c = checked;
        System.out.println(labels[3] + labels[4] + labels[1] + labels[4].hashCode());
        System.out.println(labels[6] + labels[5] + labels[7] + labels[5].hashCode());
        // Raising CallCounter.count makes hashBucket and exportColumns start rewriting their
        // shared flags.
        if (c) {
            int count = CallCounter.count;
            ++count;
            CallCounter.count = count;
        }
    }

    // decodes the string table: each source holds XOR-masked chunks, every chunk followed by the length of the next
    static {
        // The array size caps how many chunks can be decoded; one more would throw
        // ArrayIndexOutOfBoundsException.
        String[] decoded = new String[8];
        int count = 0;
        String[] sources = { "\010\014mU\002om\004\031\006\134\005nJ\017a\012\010\014mU\002s7\010\025{\010,\037fT\0063`\134", "\010\014mU\002{9\010\014mU\002om\004\031\012\010\014mU\002s7\010\025{\012/\010lV\011%x\016\024/\006\134\005nJ\017a" };
        char[] firstLengths = { '\t', '\u0010' };
        int[] key = { 124, 109, 15, 57, 103, 65, 25 };
        for (int part = 0; part < sources.length; part++) {
            String source = sources[part];
            int chunkLength = firstLengths[part];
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
        }
        labels = decoded;
    }
}
