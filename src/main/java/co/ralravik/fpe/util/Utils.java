package co.ralravik.fpe.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

@SuppressWarnings("all")
public class Utils {
    private final static char[] hexDigits;
    private final static String[] strings;

    private final static Logger logger;

    static {
        // Decodes the XOR-masked string table, stored as two packed blocks of length-prefixed chunks
        String[] decoded = new String[16];
        int count = 0;
        String packed = "/l\020KQ\013S%o\007%s\022QNMe\017\012}\033\013K\013\032(n\026\015M\011_i+\005s\022EG\020T/u\022\020V\036N s\033ES\015S=h\020\013\004\031H&qU\021L\032\032=y\030\025H\036N,\025\012}\033\013K\013\032*n\020\004P\032\032/s\031\001A\015\032\022\005s\022EE\015Y!u\003\000\004\031[ p\020\001\012%s\022QNM\0241q\031\012\005S2:b0v\015Y'\020y-GV\020J\014~$L\004F\034^,z\023%s\022QNM\027=y\030\025H\036N,2\015\010H\034\012}\033\013K\013\032*s\005\034\004\013R,<\031\012C_N,q\005\011E\013_\012\005S2:b0v\015Y'\012%s\022QNM\0241q\031";
        int packedLength = "/l\020KQ\013S%o\007%s\022QNMe\017\012}\033\013K\013\032(n\026\015M\011_i+\005s\022EG\020T/u\022\020V\036N s\033ES\015S=h\020\013\004\031H&qU\021L\032\032=y\030\025H\036N,\025\012}\033\013K\013\032*n\020\004P\032\032/s\031\001A\015\032\022\005s\022EE\015Y!u\003\000\004\031[ p\020\001\012%s\022QNM\0241q\031\012\005S2:b0v\015Y'\020y-GV\020J\014~$L\004F\034^,z\023%s\022QNM\027=y\030\025H\036N,2\015\010H\034\012}\033\013K\013\032*s\005\034\004\013R,<\031\012C_N,q\005\011E\013_\012\005S2:b0v\015Y'\012%s\022QNM\0241q\031".length();
        char chunkLength = '\t';
        int offset = -1;
        boolean lastBlock = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 73;
                        break;
                    case 1:
                        key = 28;
                        break;
                    case 2:
                        key = 117;
                        break;
                    case 3:
                        key = 101;
                        break;
                    case 4:
                        key = 36;
                        break;
                    case 5:
                        key = 127;
                        break;
                    default:
                        key = 58;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "&p\021\004%s\022\026\004gd\030\011";
            packedLength = "&p\021\004%s\022\026\004gd\030\011".length();
            chunkLength = '\u0003';
            offset = -1;
            lastBlock = true;
        }
        strings = decoded;
        logger = LogManager.getLogger(strings[0]);
        hexDigits = strings[8].toCharArray();
    }

    public final static void configureLog(String location) throws IOException {
        File log = new File(location, strings[6]);
        boolean reset = false;
        if (!log.exists()) {
            InputStream inStream = Utils.class.getClassLoader().getResourceAsStream(strings[9]);
            reset = true;
            FileOutputStream stream = null;
            try {
                IoUtils.copy(inStream, stream = new FileOutputStream(log));
            } catch (IOException e) {
                logger.atError().log(strings[10], e);
                throw e;
            } finally {
                IoUtils.close(inStream);
                IoUtils.close(stream);
            }
            String timestamp = DateUtils.formatDateTime(new Date());
            archiveLogFile(location, timestamp);
        }
        if (reset) {
            logger.atWarn().log(strings[3]);
        }

        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        URI configLocation = log.toURI();
        context.setConfigLocation(configLocation);
    }

    private static void archiveLogFile(String configLoc, String timestamp) throws IOException {
        File logArchiveDir = new File(configLoc, strings[13]);

        if (!logArchiveDir.exists()) {
            if (!logArchiveDir.mkdirs()) {
                IOException e = new IOException(strings[4] + logArchiveDir.getAbsolutePath());
                logger.error(strings[5], e);
                throw e;
            }
        }

        File defaultLog = new File(configLoc, strings[12]);
        File archived = new File(logArchiveDir, strings[1] + timestamp + strings[15]);

        boolean renamed = defaultLog.renameTo(archived);
        if (!renamed) {
            IOException e = new IOException(strings[2] + defaultLog.getAbsolutePath());
            logger.error(e);
            throw e;
        }

        BufferedReader inStream = null;
        PrintWriter outStream = null;
        try {
            File confDir = new File(configLoc, strings[14]);
            String absoluteConfig = "" + confDir.getCanonicalPath().replace("\\", "/") + "";
            inStream = new BufferedReader(new FileReader(archived));
            outStream = new PrintWriter(new BufferedWriter(new FileWriter(defaultLog)));

            String line = inStream.readLine();
            while (line != null) {
                boolean found = line.contains(strings[11]);
                if (found) line = line.replace(strings[7], absoluteConfig);
                outStream.println(line);
                line = inStream.readLine();
            }
        } finally {
            IoUtils.close(inStream);
            IoUtils.close(outStream);
        }

    }

    public static String toHex(byte[] data) {
        int tmp;
        char[] out = new char[data.length * 2];

        for (int n = 0; n < data.length; n++) {
            tmp = data[n] & 0xFF;
            out[n * 2] = hexDigits[tmp >>> 4];
            out[n * 2 + 1] = hexDigits[tmp & 0xF];
        }

        return new String(out);
    }
}
