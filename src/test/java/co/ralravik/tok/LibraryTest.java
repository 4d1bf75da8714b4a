/*
 * Exercises library entry points directly instead of through the command line: tokenizing
 * delimited, numbered and fixed-position columns, header and config files, the licence check, host
 * name lookup, log configuration, date formats and hex helpers. Expected tokens come from the enc
 * helper, so the tests compare against the current cipher rather than fixed strings. Some tests
 * write into the working folder, while others use a per-test temporary folder.
 */
package co.ralravik.tok;

import static co.ralravik.tok.TestSupport.passLicenseCheck;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.ralravik.fpe.util.DateUtils;
import co.ralravik.fpe.util.Utils;
import co.ralravik.tok.cli.CLI;
import co.ralravik.tok.codec.HexEncoder;
import co.ralravik.tok.encryptor.Encryptor;
import co.ralravik.tok.file.FileTok;
import co.ralravik.tok.host.HostNameResolver;
import co.ralravik.tok.host.LicenseManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest {

    @TempDir
    Path dir;

    /**
     * Runs once for the class. cli resets the licence flag, device encryptor and config path
     * before calling CLI.main, and the key and initBasicNumbers calls follow it, so every test
     * starts from that state.
     */
    @BeforeAll
    static void setUp() throws Exception {
        TestSupport.cli("-v");
        CLI.setKey("software-key");
        FileTok.initBasicNumbers();
    }

    /**
     * Tokenizes one value through Encryptor with the enc transformation.
     */
    static String enc(String value) throws Exception {
        return Encryptor.encryptOrDecrypt("enc", value);
    }

    @Test
    void tokColTokenizesNamedColumnsFromBytesOrFiles() throws Exception {
        String csv = "id|card\n1|4111111111111111\n2|5500000000000004\n";
        List<String> expected = List.of("id|card", "1|" + enc("4111111111111111"), "2|" + enc("5500000000000004"));
        // Output lines end in CR LF whatever the input used. The header row passes through, and
        // only the card column is tokenized.
        assertEquals(String.join("\r\n", expected) + "\r\n", new String(FileTok.tokCol(csv.getBytes(), "|", "card", "enc")));
        Path in = dir.resolve("in.csv");
        Path out = dir.resolve("out.csv");
        Files.writeString(in, csv);
        // The same job given a file path must give identical bytes.
        assertEquals(String.join("\r\n", expected) + "\r\n", new String(FileTok.tokCol(in.toString(), "|", "card", "enc")));
        // This overload writes to an output path instead of returning the result. A parent folder
        // that does not exist makes it throw.
        FileTok.tokCol(csv.getBytes(), out.toString(), "|", "card", "enc");
        assertEquals(expected, Files.readAllLines(out));
        String missing = dir.resolve("none/out.csv").toString();
        assertThrows(Exception.class, () -> FileTok.tokCol(csv.getBytes(), missing, "|", "card", "enc"));
    }

    @Test
    void tokColNumTokenizesNumberedColumnsWithPadding() throws Exception {
        // Pads with 0 to width 6, so 123 becomes 000123 before tokenizing. The finally block
        // restores width 0 so later tests see no padding.
        FileTok.initPadding("0", "6");
        try {
            assertEquals("000123", FileTok.pad("123"));
            // Column 1 selects the second field, so indexes are zero-based, and the trailing empty
            // field is kept.
            String out = new String(FileTok.tokColNum("a,123,\nb,45,\n".getBytes(), ",", "1", "enc"));
            assertEquals("a," + enc("000123") + ",\r\nb," + enc("000045") + ",\r\n", out);
            String missing = dir.resolve("none/out.csv").toString();
            assertThrows(Exception.class, () -> FileTok.tokColNum("a,1\n".getBytes(), missing, ",", "1", "enc"));
        } finally {
            FileTok.initPadding("0", "0");
        }
    }

    @Test
    void tokColPosTokenizesRangesAndConditionalRanges() throws Exception {
        byte[] lines = "AB1234567\nCD7654321\n".getBytes();
        // Range 2-5 covers indexes 2 through 5 inclusive, the four digits after the two letters,
        // and the rest of each line is kept.
        assertEquals("AB" + enc("1234") + "567\r\nCD" + enc("7654") + "321\r\n",
                new String(FileTok.tokColPos(lines, "2-5", "enc")));
        // 5-8-0-1-AB tokenizes indexes 5 to 8 only on lines whose indexes 0 to 1 read AB, so the
        // CD line is unchanged.
        assertEquals("AB123" + enc("4567") + "\r\nCD7654321\r\n",
                new String(FileTok.tokColPos(lines, "5-8-0-1-AB", "enc")));
        // A three-part position is refused with this exact message.
        Exception e = assertThrows(Exception.class, () -> FileTok.tokColPos(lines, "1-2-3", "enc"));
        assertEquals("ERROR: invalid position: 1-2-3", e.getMessage());
        // Here the second argument is an output path, and its missing parent folder makes the call
        // fail.
        assertThrows(Exception.class, () -> FileTok.tokColPos(lines, dir.resolve("none/out").toString(), "2-5", "enc"));
    }

    @Test
    void writeHeaderWritesTheHeaderFile() throws Exception {
        // header.txt lands in the working folder, not the temporary one.
        FileTok.writeHeader();
        assertEquals(List.of("# tokenized file"), Files.readAllLines(Paths.get("header.txt")));
    }

    @Test
    void configIsSavedAndReadBack() throws Exception {
        // setConf stores five values, and getConf returns them joined by newlines in the same
        // order.
        CLI.setConf("jdbc:postgresql://localhost:5432/test", "postgres", "pw", "uniquekey", "5432");
        assertEquals("jdbc:postgresql://localhost:5432/test\npostgres\npw\nuniquekey\n5432", CLI.getConf());
    }

    @Test
    void licenceCheckRefusesALicenceWithoutExpiry() throws Exception {
        // The licence file holds only the encrypted host name, with no expiry.
        Files.writeString(Paths.get("license.lic"), LicenseManager.getEncryptedHostName());
        // Sets the private static licenseChecked flag to true by reflection before checkLicense.
        // passLicenseCheck in finally sets it back to false whether or not the assertion holds.
        Field checked = LicenseManager.class.getDeclaredField("licenseChecked");
        checked.setAccessible(true);
        checked.setBoolean(null, true);
        try {
            assertEquals("License check failed", assertThrows(Exception.class, LicenseManager::checkLicense).getMessage());
        } finally {
            passLicenseCheck();
        }
    }

    @Test
    void hostNameComesFromTheLinuxCommand() throws Exception {
        // The resolver must agree with the JVM's own local host name.
        assertEquals(InetAddress.getLocalHost().getHostName(), HostNameResolver.resolveHostName());
    }

    @Test
    void configureLogWritesTheTemplateForTheLogFolder() throws Exception {
        // The written log4j2.xml must name the canonical logs subfolder, and the old subfolder
        // must hold exactly one file that still contains the LOG_FOLDER placeholder.
        Utils.configureLog(dir.toString());
        String config = Files.readString(dir.resolve("log4j2.xml"));
        assertTrue(config.contains(dir.resolve("logs").toFile().getCanonicalPath() + "</Property>"), config);
        File[] archived = dir.resolve("old").toFile().listFiles();
        assertEquals(1, archived.length);
        assertTrue(Files.readString(archived[0].toPath()).contains("LOG_FOLDER"));
        // A log call made afterwards must reach logs/tok.log, which shows that the new
        // configuration is in effect.
        LogManager.getLogger("test").error("written to the log folder");
        assertTrue(Files.readString(dir.resolve("logs/tok.log")).contains("written to the log folder"));
    }

    @Test
    void datesFormatAndParseBack() throws Exception {
        // Dates use dash-separated year, month and day. Date-times add an underscore and
        // dash-separated hour, minute and second, and both must survive a parse and format round
        // trip.
        Date date = DateUtils.parseDate("2026-12-17");
        assertEquals("2026-12-17", DateUtils.formatDate(date));
        assertEquals("2026-12-17_10-20-30", DateUtils.formatDateTime(DateUtils.parseDateTime("2026-12-17_10-20-30")));
    }

    @Test
    void hexHelpersAgreeAndRefuseBadInput() {
        // The bytes cover zero, a single hex digit, two hex digits and 255. All three encoders
        // must give the same lower-case, two-digit-per-byte hex.
        byte[] bytes = { 0, 15, 16, (byte) 255 };
        assertEquals("000f10ff", LicenseManager.bytesToHex(bytes));
        assertEquals("000f10ff", Utils.toHex(bytes));
        assertEquals("000f10ff", HexEncoder.toHex(bytes));
        // Parsing accepts mixed case, but an odd length or a non-hex character throws
        // IllegalArgumentException.
        assertArrayEquals(bytes, LicenseManager.hexToBytes("000F10ff"));
        assertThrows(IllegalArgumentException.class, () -> LicenseManager.hexToBytes("abc"));
        assertThrows(IllegalArgumentException.class, () -> LicenseManager.hexToBytes("zz"));
    }
}
