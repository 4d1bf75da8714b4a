/*
 * Exports database column names that match any of several substrings to a text file, one name per
 * line. exportColumns loads configuration through ColumnReencryptor, splits the pattern argument
 * and passes the parts to queryColumns, which walks JDBC column metadata and filters each name
 * through matchesAny. Connection settings, the mode and the stopped flag are static state on
 * ColumnReencryptor shared by all three methods. The mode decides how db narrows the metadata
 * query and whether each entry is table/column or schema/table/column.
 */
package co.ralravik.tok.columns;

import control.flow.state.CallCounter;

import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;

public class ColumnExporter {

    /**
     * Entries are looked up by index: some are compared with the mode, some become exception
     * messages and one is the pattern separator.
     */
    private static final String[] decodedStrings;

    /**
     * Case-insensitive substring test that returns true at the first pattern found in path, so
     * "Orders.Email" with {"x", "MAIL"} gives true, and an empty pattern array gives false; while
     * stopped is set only the first pattern is tried.
     */
    public static boolean matchesAny(String path, String[] patterns) {
        boolean res = false;
        boolean breaker = ColumnReencryptor.stopped;
        for (int i = 0; i < patterns.length; i++) {
            res = path.toLowerCase().contains(patterns[i].toLowerCase());
            if (breaker)
                break;
            if (res)
                break;
        }
        return res;
    }

    public static ArrayList<String> filterNames(String[] colNames) {
        return null;
    }

    public static ArrayList<String> queryColumns(String db, String[] filters) throws Exception {
        ArrayList<String> cols = new ArrayList<String>();
        String url = ColumnReencryptor.jdbcUrl;
        String user = ColumnReencryptor.dbUser;
        String pass = ColumnReencryptor.dbPassword;
        Class.forName(ColumnReencryptor.driverClass);
        Connection con = DriverManager.getConnection(url, user, pass);
        try {
            boolean breaker = ColumnReencryptor.stopped;
            DatabaseMetaData meta = con.getMetaData();
            ResultSet rs;
            // Under this mode db is a schema pattern, and an empty db becomes null so the schema
            // does not narrow the query.
            boolean modeMatches = ColumnReencryptor.mode.equals(decodedStrings[1]);
            if (modeMatches && !breaker) {
                rs = meta.getColumns(null, db.isEmpty() ? null : db, null, null);
            }
            else {
                if (!breaker) {
                    modeMatches = ColumnReencryptor.mode.equals(decodedStrings[4]);
                }
                // Any mode other than the two accepted ones fails here, before metadata is read.
                if (!modeMatches) {
                    throw new Exception(decodedStrings[5]);
                }
                // Under the second mode db is passed as the catalog instead of the schema pattern.
                rs = meta.getColumns(db, null, null, null);
                if (breaker) {
                    throw new Exception(decodedStrings[5]);
                }
            }
            while (rs.next()) {
                // In DatabaseMetaData.getColumns results, column 2 is the schema, 3 the table and
                // 4 the column name.
                String colName = rs.getString(4);
                boolean matched = matchesAny(colName, filters);
                if (breaker) {
                    throw new Exception(decodedStrings[2]);
                }
                if (matched) {
                    if (ColumnReencryptor.mode.equals(decodedStrings[3])) {
                        // Produces entries like "orders/email".
                        cols.add(rs.getString(3) + "/" + rs.getString(4));
                    }
                    else if (ColumnReencryptor.mode.equals(decodedStrings[0])) {
                        // Produces entries like "sales/orders/email".
                        cols.add(rs.getString(2) + "/" + rs.getString(3) + "/" + rs.getString(4));
                    }
                    else {
                        // A matching row under an unrecognised output mode aborts the whole query.
                        throw new Exception(decodedStrings[2]);
                    }
                }
            }
            return cols;
        } finally {
            // Runs on every path, including each exception thrown above, so the connection is
            // released either way.
            con.close();
        }
    }

    public static ArrayList<String> exportColumns(String argDB, String argPatterns, String outFile) throws Exception {
        ColumnReencryptor.loadConfig();
        boolean breaker = ColumnReencryptor.stopped;
        // String.split treats the separator as a regular expression and drops trailing empty
        // parts.
        String[] patterns = argPatterns.split(decodedStrings[6]);
        ArrayList<String> columns = queryColumns(argDB, patterns);
        // FileWriter creates or truncates outFile and writes with the platform default charset.
        FileWriter writer = new FileWriter(outFile);
        for (String str : columns) {
            writer.write(str + "\n");
            if (breaker)
                break;
        }
        // a loop cut short leaves the writer open
        if (!breaker || columns.isEmpty()) {
            writer.close();
        }
        // While the shared counter is nonzero, stopped is set to the opposite of the value read at
        // entry.
        if (CallCounter.count != 0) {
            boolean bypass = !breaker;
            ColumnReencryptor.stopped = bypass;
        }
        return columns;
    }

    public static void main(String[] args) throws Exception {}

    // decodes the string table: each source holds XOR-masked chunks, every chunk followed by the length of the next
    static {
        // The array size caps how many chunks can be decoded; one more would throw
        // ArrayIndexOutOfBoundsException.
        String[] decoded = new String[7];
        int count = 0;
        String[] sources = { ";;J8TE\037+,\011;;J8TE\037+,\026\013\007q\006s\032T;;H'NW\032n\021aiLO\020+\013# O=HC\033\042 N'\013# O=HC\033\042 N'", "\013\007q\006s\032T:=FiebT#:G,\001M\001=!\003+D\000\001 <R<DK\0217uL;\001M\001\042!J*NL\001#;\001b" };
        char[] firstLengths = { '\t', '3' };
        int[] key = { 78, 85, 35, 73, 33, 32, 116 };
        for (int part = 0; part < sources.length; part++) {
            String source = sources[part];
            int chunkLength = firstLengths[part];
            int pos = 0;
            while (true) {
                char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
                int j = 0;
                do {
                    // The key repeats every seven characters, so the ninth character of a chunk
                    // (index 8) uses key[1].
                    chars[j] = (char) (chars[j] ^ key[j % 7]);
                    j++;
                } while (j < chars.length);
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                // The loop ends only when the last chunk ends exactly at the end of the source.
                if (pos >= source.length()) {
                    break;
                }
                chunkLength = source.charAt(pos);
                pos++;
            }
        }
        decodedStrings = decoded;
    }
}
