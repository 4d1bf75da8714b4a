/*
 * Picks a way to find the local host name by matching a JVM system property, lowercased, against
 * entries of a string table that the static initializer builds once. The chosen branch either runs
 * an external command and cleans its output, reads a system value over an IBM Toolbox for Java
 * AS400 connection, or falls back to InetAddress. Every method reads the shared strings array, and
 * class initialization fills it before any of them runs. A failure inside a branch is printed and
 * replaced by a fixed table entry instead of being thrown.
 */
package co.ralravik.tok.host;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SystemValue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

// ---------------------------------------------------------------------------
// Resolves the name of the host this program runs on, depending on the
// operating system reported by the JVM.
// ---------------------------------------------------------------------------
public class HostNameResolver {

    /**
     * Methods index this array from 0 to 16, matching the 17 slots the static block allocates.
     */
    private static final String[] strings;

    // Decodes the string table: each block holds length-prefixed chunks,
    // every chunk XOR-ed with a 7-entry key by character index.
    static {
        final String[] decoded = new String[17];
        int count = 0;
        String encoded = "i?l-\003\0319\005p8i6\024\010t>t7\002\017:y\002\021[\005o$i,\037";
        int encodedLength = "i?l-\003\0319\005p8i6\024\010t>t7\002\017:y\002\021[\005o$i,\037"
                .length();
        // Only the first chunk of each block has a fixed length; after that, each chunk's length
        // is read from the character just before it.
        char chunkLength = 7;
        // Starts at -1 because the loop increments before slicing, so the first chunk begins at
        // index 0.
        int offset = -1;
        boolean lastBlock = false;

        while (true) {
            offset++;
            final char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();

            int index = 0;
            do {
                // The key position comes from the index within the chunk, so every chunk restarts
                // at key entry 28.
                chars[index] = (char) (chars[index] ^
                        (index % 7 == 0
                                ? 28
                                : index % 7 == 1
                                        ? 81
                                        : index % 7 == 2
                                                ? 7
                                                : index % 7 == 3
                                                        ? 67
                                                        : index % 7 == 4
                                                                ? 108
                                                                : index % 7 == 5
                                                                        ? 110
                                                                        : 87));
                index++;
            } while (index < chars.length);

            // Count advances once per chunk, so the two blocks together must yield at most 17
            // chunks to fit the array.
            decoded[count++] = new String(chars)
                    .intern();

            offset += chunkLength;
            if (offset < encodedLength) {
                // The character after a chunk becomes the length of the next one, and the loop's
                // increment then steps past it.
                chunkLength = encoded.charAt(offset);
                continue;
            }
            // The first time a block runs out, the loop switches to the second block; running out
            // again ends the loop.
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            encoded = "s\042(w\134^\007k8i'\003\031$\017w4u-\011\002yt>t7\002\017:y\005t!*6\024\007s\042)-\015\0032\011p>d\042\000\0068o%\007O\010T\015-#\022\003}8\177\026o(t \030\002ww4u-\011\002yt>t7\002\017:y\012T>t7L\0006q4=\011p>d\042\000\0068o%\010t>t7\002\017:y";
            encodedLength = "s\042(w\134^\007k8i'\003\031$\017w4u-\011\002yt>t7\002\017:y\005t!*6\024\007s\042)-\015\0032\011p>d\042\000\0068o%\007O\010T\015-#\022\003}8\177\026o(t \030\002ww4u-\011\002yt>t7\002\017:y\012T>t7L\0006q4=\011p>d\042\000\0068o%\010t>t7\002\017:y"
                    .length();
            chunkLength = 6;
            offset = -1;
        }
        strings = decoded;
    }

    // -----------------------------------------------------------------------
    // Resolve the current host name.
    // -----------------------------------------------------------------------
    public static String resolveHostName() {
        // This call sits outside the try, so a failure here reaches the caller instead of the
        // fallback below.
        final String name = System.getProperty(strings[9]).toLowerCase();
        try {
            // The checks run in order and the first matching substring wins.
            if (name.contains(strings[6])) {
                return resolveWindowsHostName();
            } else if (name.contains(strings[1])) {
                return resolveLinuxHostName();
            } else if (name.contains(strings[12])
                    || name.contains(strings[8])
                    || name.contains(strings[4])) {
                return resolveAixHostName();
            } else if (name.contains(strings[5])) {
                return resolveIbmiHostName();
            }

            return InetAddress.getLocalHost().getHostName();

        } catch (final Exception exception) {
            // A command that cannot start, a bad cast or a missing value ends here, and table
            // entry 15 is returned instead.
            exception.printStackTrace();
            return strings[15];
        }
    }

    // -----------------------------------------------------------------------
    // IBM i (OS/400): reads a system value without showing a sign-on dialog
    // -----------------------------------------------------------------------
    private static String resolveIbmiHostName() throws Exception {
        final AS400 as400 = new AS400();
        // With the GUI off, missing sign-on data makes the call fail with an exception instead of
        // prompting.
        as400.setGuiAvailable(false);
        final SystemValue sysName = new SystemValue(as400, strings[11]);
        try {
            // getValue returns Object, so the cast throws ClassCastException if the value is not a
            // String.
            return (String) sysName.getValue();
        } finally {
            // Runs whether or not getValue succeeded.
            as400.disconnectAllServices();
        }
    }

    // -----------------------------------------------------------------------
    // Windows
    // -----------------------------------------------------------------------
    private static String resolveWindowsHostName() throws Exception {
        // Removes every occurrence of table entry 3, then trims the separator that runCommand
        // appends.
        return runCommand(strings[2])
                .replace(strings[3], "")
                .trim();
    }

    // -----------------------------------------------------------------------
    // Linux: takes the value from the first output line holding the label
    // -----------------------------------------------------------------------
    private static String resolveLinuxHostName() throws Exception {
        // Splitting on the platform separator undoes the way runCommand joins lines.
        final String[] lines = runCommand(strings[13])
                .split(System.lineSeparator());
        // Returned unchanged when no line contains the label.
        String hostName = strings[10];
        for (final String line : lines) {
            if (line.contains(strings[7])) {
                // Takes the text between the first and second '=', so "a=b=c" gives "b". A line
                // without '=' throws, and that exception is caught by the caller.
                hostName = line.split("=")[1].trim();
                break;
            }
        }
        return hostName;
    }

    // -----------------------------------------------------------------------
    // AIX
    // -----------------------------------------------------------------------
    private static String resolveAixHostName() throws Exception {
        // trim drops the separator appended after the last line.
        return runCommand(strings[16]).trim();
    }

    // -----------------------------------------------------------------------
    // Run system command — returns stdout
    // -----------------------------------------------------------------------
    private static String runCommand(final String command) throws Exception {
        // exec(String) splits the text on whitespace without a shell, so pipes and quotes are
        // passed as plain arguments.
        final Process process = Runtime.getRuntime().exec(command);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        final StringBuilder output = new StringBuilder();
        String line;

        // Only stdout is read, and a separator is added after each line, so non-empty output
        // always ends with one.
        while ((line = reader.readLine()) != null) {
            output.append(line)
                    .append(System.lineSeparator());
        }
        reader.close();
        final String result = output.toString();
        // No output at all becomes table entry 0.
        return !result.isEmpty()
                ? result
                : strings[0];
    }

    // -----------------------------------------------------------------------
    // Entry point — console test harness
    // -----------------------------------------------------------------------
    public static void main(final String[] args) {
        final String hostName = resolveHostName();
        // Prints a fixed table entry as a label, then the name on its own line.
        System.out.println(strings[14]);
        System.out.println(hostName);
    }
}
