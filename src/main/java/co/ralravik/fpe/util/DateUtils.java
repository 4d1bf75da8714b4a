/*
 * Holds a table of date pattern strings, decoded once at class load, and offers static helpers
 * that format and parse java.util.Date values with them, plus a length cap for strings. The static
 * block finishes before any helper can run, and each helper reads from patterns or pattern. Each
 * call builds its own SimpleDateFormat, so no formatter instance is shared between threads.
 */
package co.ralravik.fpe.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("all")
public final class DateUtils {
    private final static String[] patterns;
    private final static String pattern;

    static {
        // Decodes the XOR-masked pattern table, stored as two packed blocks of length-prefixed chunks
        String[] decoded = new String[4];
        // Index of the next free slot in decoded; each decoded chunk fills one slot.
        int count = 0;
        String packed = "'@ac\036x\007s]|\012'@ac\036x\007s]|";
        int packedLength = "'@ac\036x\007s]|\012'@ac\036x\007s]|".length();
        // Length of the first chunk of the first block; every later chunk's length is read from
        // the char just before it.
        char chunkLength = '\n';
        // Starts at -1 so the increment at the top of the loop lands on index 0 for the first
        // chunk, and skips the length char before each later chunk.
        int offset = -1;
        boolean lastBlock = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                // The key cycles with period seven over a chunk's chars and restarts with every
                // chunk, because index resets to 0.
                switch (index % 7) {
                    case 0:
                        key = 94;
                        break;
                    case 1:
                        key = 57;
                        break;
                    case 2:
                        key = 24;
                        break;
                    case 3:
                        key = 26;
                        break;
                    case 4:
                        key = 51;
                        break;
                    case 5:
                        key = 53;
                        break;
                    default:
                        key = 74;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            // If chars remain, offset now sits on the next chunk's length char; reaching the end
            // switches to the second block, and ending that block stops the loop.
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "'@ac\036x\007s]|E{}g3T5i@\023'@ac\036x\007s]|E{}g3T5i@";
            packedLength = "'@ac\036x\007s]|E{}g3T5i@\023'@ac\036x\007s]|E{}g3T5i@".length();
            chunkLength = '\u0013';
            offset = -1;
            lastBlock = true;
        }
        patterns = decoded;
        // Alias for the first table entry, which only parseDate uses.
        pattern = patterns[0];
    }

    private DateUtils() {

    }

    /**
     * Strings longer than 200 chars are cut to their first 190, so 250 chars become 190, while a
     * 200-char string comes back unchanged; a null argument throws NullPointerException.
     */
    public static String truncate(String s) {
        if (s.length() > 200) {
            s = s.substring(0, 190);
        }
        return s;
    }

    public final static String formatDate(Date date) {
        String value = null;
        // A null date yields null rather than an exception, as in formatDateTime.
        if (date == null) {
            return value;
        }
        SimpleDateFormat format = new SimpleDateFormat(patterns[1]);
        value = format.format(date);
        return value;
    }

    public final static String formatDateTime(Date date) {
        String value = null;
        if (date == null) return value;

        SimpleDateFormat format = new SimpleDateFormat(patterns[3]);
        value = format.format(date);
        return value;
    }

    /**
     * Unlike the format methods this has no null guard, and text that does not match the pattern
     * raises ParseException.
     */
    public final static Date parseDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Date result = format.parse(date);
        return result;
    }

    public final static Date parseDateTime(String dateTime) throws ParseException {
        // Reads with patterns[2], while formatDateTime writes with patterns[3]; likewise parseDate
        // uses patterns[0] and formatDate uses patterns[1].
        SimpleDateFormat format = new SimpleDateFormat(patterns[2]);
        Date result = format.parse(dateTime);
        return result;
    }
}
