/*
 * Stream helpers. copy moves all remaining bytes from in to out, and close skips a null argument
 * and returns normally even when closing throws an IOException.
 */
package co.ralravik.fpe.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
