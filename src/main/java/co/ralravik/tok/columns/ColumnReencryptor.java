/*
 * Re-encrypts or decrypts one or more database columns in place, spread over worker threads. The
 * connection settings and mode come from license data, which loadConfig splits into the static
 * fields. start copies its arguments into the other static fields and then picks one of two
 * dispatchers. Each dispatcher counts the table rows, cuts them into contiguous chunks, starts one
 * thread per chunk and waits for every thread. Each thread opens its own connection, walks its
 * rows through an updatable result set, passes each value through Encryptor.encryptOrDecrypt and
 * writes the result back. Any failure is printed and logged, and the process ends with exit status
 * 8.
 */
package co.ralravik.tok.columns;

import co.ralravik.tok.host.LicenseManager;
import co.ralravik.tok.encryptor.Encryptor;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ColumnReencryptor implements Runnable {

    /**
     * Built at the end of the static initializer, because its name is read from STRINGS.
     */
    private static final Logger logger;
    /**
     * Passed unchanged to Encryptor.encryptOrDecrypt for every value; start sets it before any
     * worker starts.
     */
    static String transformation;
    /**
     * The workers read this to choose their query: below 2 they select the whole table and ignore
     * their own row range.
     */
    static int threadCount;
    static String columnName;
    static String tableName;
    static String tableSuffix;
    static String keyColumn;
    /**
     * Per-worker row range: start is the first row offset and end is the number of rows, not a
     * last index.
     */
    int start, end;
    static String where;
    /**
     * Filled by loadConfig from the license data; driverClass is whatever resolveMode returns for
     * mode.
     */
    static String jdbcUrl, mode, driverClass, dbUser, dbPassword;
    static boolean running, finished;
    public static boolean stopped;
    /**
     * Holds 46 entries, filled once in the static initializer and read only by index.
     */
    private static final String[] STRINGS;

    static {
        // Unpacks the obfuscated string table; every entry after the first of a block is preceded by its length.
        String[] table = new String[46];
        // Runs across both blobs, so the second blob's entries continue numbering where the first
        // blob stopped.
        int count = 0;
        String[] blobs = { "!'[>!\023y\021\033b\037\034^7D1KQ\036F=\001\026/\020pQ\036F=\001U~\036\001B<\026Uo\020\032E<\000\007D9@<:}y +\033lQ\007A+\001\024mQ\007H2\001\006)\005\033Ly\023\035f\035\026\011-\005\027e\024\03670E40}y':\134?'\001sMUH\042S]6\020\024eQ5{\026)U\032'\032g\037\026J-\015\033nQ\007Fy\020\035lQ\027H-\005\027h\002\026\005\020\032}\020\037\025\013\007n_\003F*\020\022{\024\000X5J1{\030\005L+\027\013\007n_\036H+\015\024m\023]C=\006\026'5\001@/\001\007\016\010\034g\024]Z<\024\024{\020\007F+\013\011\000e\005\032J6\010\000d\037\001D\01270E40}yNY)\01270E40}yNY)\001K\026%\003h\030\037H;\010\020)\001\001F:\001\006z\036\001ZcD\0173\032{\032\026[y\002\034g\030\000A<\000\012D:[56{y&,)\021'\032e\004\036G\013\001\020g\022\001P)\020\032{\012D:[56{y&,)\021D'F& \011\037!!J9Sg\034<!)\002HU\011'\032g\037\026J-\001\021\011'\032g\037\026J-\001\021\0173\032{\032\026[y\002\034g\030\000A<\000\011\021\033`\000\006L2\001\014\001K\027\013\007n_\036H+\015\024m\023]C=\006\026'5\001@/\001\007\01270E40}yNY)\025\013\007n_\003F*\020\022{\024\000X5J1{\030\005L+ +\033lQ\007A+\001\024mQ\007H2\001\006)\005\033Ly\023\035f\035\026\011-\005\027e\024,!'[>!\023y\011\032m\024SD,\027\001)\023\026\011,\012\034x\004\026B<\035Uf\003SD,\010\001`\022\034E,\011\033\032'\032g\037\026J-\015\033nQ\007Fy\020\035lQ\027H-\005\027h\002\026\024'\032e\004\036Gy\023\032{\032\026[y\002\024`\035\026M\005\020\032}\020\037\011\021\033`\000\006L2\001\014\013\011\000e\005\032J6\010\000d\037\006D3[>>\011,!'[>!\023y\011\032m\024SD,\027\001)\023\026\011,\012\034x\004\026B<\035Uf\003SD,\010\001`\022\034E,\011\033\006D3[>>\011\006D3[>>\011\026%\003h\030\037H;\010\020)\001\001F:\001\006z\036\001ZcD", "D:O7 l\015D\03670E40}y':\134?'\001sMUH\042S]6\020\024eQ5{\026)U\01270E40}yNY)\012D'F& \011\026*9P" };
        // Gives the length of the first entry of each blob; every later entry carries its own
        // length as one char.
        char[] firstLengths = { '\u0016', '\b' };
        for (int part = 0; part < blobs.length; part++) {
            String blob = blobs[part];
            int length = blob.length();
            int size = firstLengths[part];
            int pos = 0;
            // Takes one entry of the current size, then reads the next length char, until the blob
            // is used up.
            while (true) {
                table[count++] = decode(blob.substring(pos, pos + size));
                pos += size;
                if (pos >= length) {
                    break;
                }
                // The length char is skipped by the pos++ below, so it never becomes part of an
                // entry.
                size = blob.charAt(pos);
                pos++;
            }
        }
        STRINGS = table;
        // Must come after STRINGS is assigned; earlier, the table would still be null here.
        logger = LogManager.getLogger(STRINGS[18]);
    }

    /**
     * Reverses the character masking of one entry of the string table.
     *
     * @param encoded the masked entry
     * @return the plain entry
     */
    private static String decode(String encoded) {
        // Works on a copy of the chars and XORs each one with one of seven fixed masks, picked by
        // its index modulo 7.
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int mask;
            // The masks repeat with period 7, so index 7 uses the same mask as index 0.
            switch (index % 7) {
                case 0:
                    mask = 100;
                    break;
                case 1:
                    mask = 117;
                    break;
                case 2:
                    mask = 9;
                    break;
                case 3:
                    mask = 113;
                    break;
                case 4:
                    mask = 115;
                    break;
                case 5:
                    mask = 41;
                    break;
                default:
                    mask = 89;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        // The do-while body runs before the length check, so an empty entry would throw; every
        // entry must have at least one char.
        return new String(chars).intern();
    }

    /**
     * Constructor of the ColumnReencryptor Class
     *
     * @param end the number of rows of the workload
     * @param start the start row of the workload
     */
    private ColumnReencryptor(int end, int start) {
        // The arguments are count first, then offset, the reverse of the field order; callers pass
        // (rows, pointer).
        this.end = end;
        this.start = start;
    }

    /**
     *This method runs the encryption/decryption on the appropriate column(s).
     *
     */
    @Override
    public void run() {
        // The two checks are not chained with else, so each mode value is tested on its own
        // against its own entry.
        if (mode.equals(STRINGS[25])) {
            encryptRowsByKey();
        }
        if (mode.equals(STRINGS[10])) {
            encryptRows();
        }
    }
    /**
     *This method returns the title of the corresponding mode.
     *
     * @return mode name/title
     * @throws Exception in case there was a issue with determining the correct mode
     */
    public static String resolveMode(String mode) throws Exception {
        // Maps the configured mode to the value that loadConfig stores in driverClass; any other
        // mode throws.
        if (mode.equals(STRINGS[25]))
            return STRINGS[29];
        else if (mode.equals(STRINGS[10]))
            return STRINGS[27];
        else {
            throw new Exception(STRINGS[0]);
        }
    }

    /**
     * Distributes the workload to the given number of threads using multiple column mode.
     *
     * @param threadCount the amount of threads
     */
    private static void runWorkers(int threadCount) {
        try {
            Class.forName(STRINGS[27]);
            print(STRINGS[5]);
            // This connection is used only for the row count; each worker opens its own.
            Connection connection = DriverManager.getConnection(jdbcUrl, dbUser, dbPassword);
            Statement statement = connection.createStatement(
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_UPDATABLE);
            print(STRINGS[22]);
            print(STRINGS[15] + Runtime.getRuntime().availableProcessors());
            // The table reference is tableName followed directly by tableSuffix, with no separator
            // added here.
            ResultSet resultSet = statement.executeQuery(STRINGS[43] + tableName + tableSuffix);
            resultSet.next();
            // The count is read back as a string and parsed, so a value that is not an integer
            // throws NumberFormatException.
            int rowCount = Integer.parseInt(resultSet.getString(STRINGS[34]));
            // Integer division: 10 rows over 3 threads gives a chunk size of 3, so the threads get
            // (3,0), (3,3) and (4,6) and the last one takes the remainder. A thread count of 0
            // throws ArithmeticException, which ends in exit(8).
            int chunkSize = rowCount / threadCount;
            int pointer = 0;
            Thread[] threads = new Thread[threadCount];

            for (int i = 0; i < threadCount; i++) {
                // The last thread gets all rows left from pointer, so no rows are lost to
                // rounding. If there are more threads than rows, the earlier threads get 0 rows.
                threads[i] = i == threadCount - 1 ? new Thread(new ColumnReencryptor(rowCount - pointer, pointer))
                        : new Thread(new ColumnReencryptor(chunkSize, pointer));

                threads[i].start();
                // Advances pointer by exactly the count just handed out, so the chunks are
                // contiguous and never overlap.
                pointer += i == threadCount - 1 ? rowCount - pointer : chunkSize;
            }

            // Closing here does not affect the workers, since none of them shares this connection.
            connection.close();

            // join makes start return only after every chunk has been processed.
            for (Thread thread : threads) {
                thread.join();

            }

        } catch (Exception ex) {
            print(ex.toString());

            logger.error(STRINGS[33], ex);
            // Ends the whole JVM, so a caller such as runAll never continues with further columns
            // after a failure.
            System.exit(8);
        }
    }

    /**
     *This method encrypts the entries of the selected column.
     *
     */
    private void encryptRows() {
        try {
            Class.forName(STRINGS[8]);
            Connection connection = DriverManager.getConnection(jdbcUrl, dbUser, dbPassword);
            Statement statement = connection.createStatement(
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_UPDATABLE);
            String sql;
            // With a single thread, one query covers the whole table, and the start and end values
            // are not used.
            if (threadCount < 2) {
                sql = STRINGS[12] + ColumnReencryptor.columnName + STRINGS[37] + ColumnReencryptor.tableName
                        + ColumnReencryptor.tableSuffix;
                print(STRINGS[3]);
            } else {
                // Puts this worker's offset and row count into the query, so each thread touches
                // only its own chunk.
                sql = STRINGS[13] + ColumnReencryptor.columnName + STRINGS[37] + ColumnReencryptor.tableName
                        + ColumnReencryptor.tableSuffix + STRINGS[2] + this.start + STRINGS[21] + this.end
                        + STRINGS[11];
            }
            ResultSet result = statement.executeQuery(sql);
            String value;
            while (result.next()) {
                // Each row is read by the configured column name and rewritten in the same column.
                // Whether a value is encrypted or decrypted depends only on transformation.
                value = result.getString(ColumnReencryptor.columnName);
                String reencrypted = Encryptor.encryptOrDecrypt(transformation, value);
                try {
                    result.updateString(ColumnReencryptor.columnName, reencrypted);
                    // updateRow writes through the CONCUR_UPDATABLE result set, so no separate
                    // UPDATE statement is built.
                    result.updateRow();
                } catch (Exception e) {
                    throw e;
                }
            }
            // The completion message is printed only if every row succeeded; the first failure
            // jumps to the catch block.
            connection.close();
            print(STRINGS[16]);

        } catch (Exception ex) {
            print(ex.toString());
            logger.error(STRINGS[33], ex);
            System.exit(8);
        }
    }

    /**
     *This method prints out messages for the user.
     *
     * @param msg the message to print
     */
    private static void print(String msg) {
        System.out.println(msg);
    }

    /**
     * Distributes the workload to an appropriate number of threads using unique key mode.
     *
     * @param threadCount the amount of threads
     */
    private static void runWorkersForKey(int threadCount) {
        try {
            // Same flow as runWorkers, but the row count and the worker queries belong to the
            // unique key mode.
            Class.forName(STRINGS[29]);
            print(STRINGS[32]);
            Connection conn = DriverManager.getConnection(jdbcUrl, dbUser, dbPassword);
            Statement st = conn.createStatement(
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_UPDATABLE);
            print(STRINGS[23]);
            print(STRINGS[41] + Runtime.getRuntime().availableProcessors());
            // Counts the rows of tableName plus tableSuffix; the worker ranges below are offsets
            // within that count.
            ResultSet rs = st.executeQuery(STRINGS[4] + ColumnReencryptor.tableName
                    + ColumnReencryptor.tableSuffix);
            rs.next();
            int rowCount = Integer.parseInt(rs.getString(STRINGS[6]));
            int chunkSize = rowCount / threadCount;
            int pointer = 0;
            Thread[] threads = new Thread[threadCount];

            for (int i = 0; i < threadCount; i++) {
                // Split rule as in runWorkers: equal chunks of rowCount / threadCount, and the
                // last thread takes the remainder.
                threads[i] = i == threadCount - 1 ? new Thread(new ColumnReencryptor(rowCount - pointer, pointer)):
                        new Thread(new ColumnReencryptor(chunkSize, pointer));

                threads[i].start();
                pointer += i == threadCount - 1 ? rowCount - pointer : chunkSize;
            }

            // Only the counting connection is closed; the workers keep their own connections.
            conn.close();

            for (Thread thread : threads) {
                thread.join();

            }


        } catch (Exception ex) {
            print(ex.toString());

            logger.error(STRINGS[33], ex);
            System.exit(8);
        }
    }

    /**
     *This method encrypts the entries of the selected column.
     *
     */
    private void encryptRowsByKey() {
        try {
            Class.forName(STRINGS[7]);
            Connection conn = DriverManager.getConnection(jdbcUrl, dbUser, dbPassword);
            Statement st = conn.createStatement(
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_UPDATABLE);
            String sql;
            // Orders the rows by keyColumn, so the offsets that the threads use refer to a fixed
            // row order.
            if (threadCount < 2) {
                sql = STRINGS[28] + ColumnReencryptor.columnName + STRINGS[39] + ColumnReencryptor.tableName
                        + ColumnReencryptor.tableSuffix + STRINGS[17] + keyColumn;
                print(STRINGS[30]);
            } else {
                // The ranged query also orders by keyColumn, so the chunks of different threads do
                // not overlap.
                sql = STRINGS[44] + ColumnReencryptor.columnName + STRINGS[40] + ColumnReencryptor.tableName
                        + ColumnReencryptor.tableSuffix + STRINGS[19] + keyColumn + STRINGS[42] + this.start
                        + STRINGS[20] + this.end + STRINGS[45];
            }
            ResultSet rs = st.executeQuery(sql);
            String colData;
            while (rs.next()) {
                colData = rs.getString(ColumnReencryptor.columnName);
                // Same in-place rewrite as encryptRows: read, transform, update through the result
                // set.
                String reencrypted = Encryptor.encryptOrDecrypt(transformation, colData);
                try {
                    rs.updateString(ColumnReencryptor.columnName, reencrypted);
                    rs.updateRow();
                } catch (Exception e) {
                    throw e;
                }
            }
            conn.close();
            print(STRINGS[24]);

        } catch (Exception ex) {
            print(ex.toString());

            // Logs with a different message entry from the other three catch blocks, but exits
            // with the same status 8.
            logger.error(STRINGS[1], ex);
            System.exit(8);
        }
    }

    /**
     *This method reads the connection settings and the mode.
     *
     */
    public static void loadConfig() throws Exception {
        // The license data must hold at least four fields, or the index reads below throw
        // ArrayIndexOutOfBoundsException.
        String key = LicenseManager.readLicenseData();
        // The separator is read from a system property, so the split depends on that property at
        // run time. String.split treats it as a regular expression.
        String[] splitted = key.split(System.getProperty(STRINGS[9]));
        jdbcUrl = splitted[0];
        dbUser = splitted[1];
        dbPassword = splitted[2];
        mode = splitted[3];
        // resolveMode throws for an unknown mode, so start never reaches a dispatcher with an
        // unrecognised mode.
        driverClass = resolveMode(mode);
    }

    /**
     *This method decrypts or encrypts the column(s) entrys and writes it back to the database.
     *
     */
    public static void start(String transformation, int threadCount, String tableName, String tableSuffix,
                              String columnName, String keyColumn)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, Exception {
        // Reloads the configuration on each call, so every table that runAll processes uses the
        // current license data.
        loadConfig();
        ColumnReencryptor.transformation = transformation;
        ColumnReencryptor.tableName = tableName;
        ColumnReencryptor.tableSuffix = tableSuffix;
        ColumnReencryptor.columnName = columnName;
        ColumnReencryptor.keyColumn = keyColumn;
        ColumnReencryptor.threadCount = threadCount;


        // The dispatcher is chosen by comparing mode with two table entries, and any other value
        // throws.
        if (ColumnReencryptor.mode.equals(STRINGS[35])) {
            runWorkersForKey(threadCount);
        } else if (ColumnReencryptor.mode.equals(STRINGS[36])){

            //run Workers
            runWorkers(threadCount);

        }else {
            throw new Exception(STRINGS[31]);
        }


    }

    /**
     *This method initiates all columns/tables to be decrypted/encrypted.
     *
     */
    public static void runAll(String transformation, int threadCount, String tableName,
                              String tableSuffix, String keyColumn, String columnName) throws Exception {
        // ColumnExporter yields one descriptor per target. Each descriptor is split into a table
        // suffix and a column name.
        List<String> columns = ColumnExporter.exportColumns(tableName, tableSuffix, columnName);
        for(String col : columns){
            String newTableSuffix;
            String newColumnName;
            // Reads mode before start has called loadConfig in this method, so loadConfig must
            // already have run once.
            if(ColumnReencryptor.mode.equals(STRINGS[25])){
                //split the columns
                newTableSuffix = col.split(STRINGS[14])[0] + "." + col.split(STRINGS[26])[1];
                newColumnName = col.split(STRINGS[26])[2];
            }else if(ColumnReencryptor.mode.equals(STRINGS[10])) {
                //split the columns
                newTableSuffix = col.split(STRINGS[26])[0];
                newColumnName = col.split(STRINGS[26])[1];
            }else{
                throw new Exception(STRINGS[38]);
            }
            // start takes columnName before keyColumn, the reverse of this method's parameter
            // order. Each entry is fully processed before the next begins.
            start(transformation, threadCount, tableName, newTableSuffix, newColumnName, keyColumn);

        }

    }
    /**
     *This method loads all columns/tables that should be decrypted/encrypted
     *
     */
    public static void loadTargets(String transformation, int threadCount, String tableName,
                              String tableSuffix, String keyColumn, String columnName) throws Exception {
        // Calls the column export for the given table, suffix and column, without starting any
        // re-encryption.
        ColumnExporter.exportColumns(tableName, tableSuffix, columnName);
    }
}
