/*
 * Runs the database re-encryption jobs against the databases at the POSTGRES and MARIADB URLs with
 * empty passwords. Tables are created and filled over JDBC, the program is configured with -c and
 * run with -m, and column contents are compared with tokens from single enc calls. It also checks
 * how modes resolve to drivers, and column discovery with -mdo, including that discovery leaves no
 * connection open.
 */
package co.ralravik.tok.columns;

import static co.ralravik.tok.TestSupport.cli;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColumnJobsTest {

    static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/test";
    static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/test";

    @TempDir
    Path dir;

    @BeforeAll
    static void setKey() throws Exception {
        cli("-k", "software-key");
    }

    /**
     * Sixteen-digit values 7919 apart starting at 4000000000000000, so rows are distinct and all
     * the same length.
     */
    static List<String> values(int rows) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            values.add(String.valueOf(4000000000000000L + i * 7919L));
        }
        return values;
    }

    /**
     * Drops and recreates the table, then inserts rows whose id equals the list index, so column()
     * reads them back in insertion order.
     */
    static void createTable(String url, String user, String table, String column, List<String> values) throws Exception {
        try (Connection c = DriverManager.getConnection(url, user, ""); Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS " + table);
            st.execute("CREATE TABLE " + table + " (id INT PRIMARY KEY, name VARCHAR(20), " + column + " VARCHAR(32))");
            for (int i = 0; i < values.size(); i++) {
                st.execute("INSERT INTO " + table + " VALUES (" + i + ", 'n" + i + "', '" + values.get(i) + "')");
            }
        }
    }

    static List<String> column(String url, String user, String table, String column) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url, user, "");
                ResultSet rs = c.createStatement().executeQuery("SELECT " + column + " FROM " + table + " ORDER BY id")) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /**
     * Counts sessions on the test database in pg_stat_activity, including the one running this
     * query.
     */
    static int openConnections() throws Exception {
        try (Connection c = DriverManager.getConnection(POSTGRES, "postgres", "");
                ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM pg_stat_activity WHERE datname = 'test'")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Runs each value through the command line separately, giving the tokens a correct job must
     * store.
     */
    static List<String> tokens(List<String> values) throws Exception {
        List<String> tokens = new ArrayList<>();
        for (String value : values) {
            tokens.add(cli("enc", value).get(0));
        }
        return tokens;
    }

    /**
     * Encrypts with three threads and requires every row to equal exactly one enc result, which
     * fails if a row is skipped or encrypted twice. It then decrypts with one thread and expects
     * the originals back.
     */
    static void reencryptsEachRowOnce(String url, String user, String mode, String port, String prefix) throws Exception {
        List<String> values = values(11);
        createTable(url, user, prefix + "tok_items", "tokcard", values);
        cli("-c", url, user, "", mode, port);
        cli("-m", "enc", "3", prefix, "tok_items", "tokcard", "id");
        assertEquals(tokens(values), column(url, user, prefix + "tok_items", "tokcard"));
        cli("-m", "dec", "1", prefix, "tok_items", "tokcard", "id");
        assertEquals(values, column(url, user, prefix + "tok_items", "tokcard"));
    }

    @Test
    void keyModeReencryptsEachRowOnceWithOneOrSeveralThreads() throws Exception {
        reencryptsEachRowOnce(POSTGRES, "postgres", "uniquekey", "5432", "public.");
    }

    @Test
    void plainModeReencryptsEachRowOnceWithOneOrSeveralThreads() throws Exception {
        reencryptsEachRowOnce(MARIADB, "root", "multicolumn", "3306", "test.");
    }

    @Test
    void eachModeResolvesToItsOwnDriverAndOthersAreRefused() throws Exception {
        // uniquekey resolves to the PostgreSQL driver and multicolumn to the MariaDB driver, and
        // any other name throws.
        assertEquals("org.postgresql.Driver", ColumnReencryptor.resolveMode("uniquekey"));
        assertEquals("org.mariadb.jdbc.Driver", ColumnReencryptor.resolveMode("multicolumn"));
        assertThrows(Exception.class, () -> ColumnReencryptor.resolveMode("other"));
    }

    @Test
    void discoverWritesMatchingColumnsAndRunAllReencryptsThem() throws Exception {
        List<String> values = values(5);
        Path out = dir.resolve("columns.txt");
        createTable(POSTGRES, "postgres", "public.tok_found", "tokfound", values);
        cli("-c", POSTGRES, "postgres", "", "uniquekey", "5432");
        // Taking the count before and after discovery fails the test if the job leaves a
        // connection open.
        int open = openConnections();
        // With dict, the mixed-case term TokFound still matches. Matches are written as
        // schema/table/column lines, and the data is left untouched.
        cli("-m", "enc", "1", "public", "TokFound", "id", "-mdo", "dict", out.toString());
        assertEquals(open, openConnections());
        assertEquals(List.of("public/tok_found/tokfound"), Files.readAllLines(out));
        assertEquals(values, column(POSTGRES, "postgres", "public.tok_found", "tokfound"));
        // With all and an empty schema, the columns found for tokfound are re-encrypted with two
        // threads.
        cli("-m", "enc", "2", "", "tokfound", "id", "-mdo", "all", out.toString());
        assertEquals(tokens(values), column(POSTGRES, "postgres", "public.tok_found", "tokfound"));

        createTable(MARIADB, "root", "tok_found", "tokfound", values);
        cli("-c", MARIADB, "root", "", "multicolumn", "3306");
        cli("-m", "enc", "2", "", "tokfound", "id", "-mdo", "all", out.toString());
        // On the multicolumn database the listed entry has no schema part, only table/column.
        assertEquals(List.of("tok_found/tokfound"), Files.readAllLines(out));
        assertEquals(tokens(values), column(MARIADB, "root", "tok_found", "tokfound"));
    }
}
