/*
 * Drives the whole program through CLI.main via TestSupport.cli and checks what it prints or
 * writes: key, version, licence request, config, encrypt and decrypt with alphabets and clear-four
 * options, file input and output modes, table mode, delimited file jobs, device key labels and the
 * socket server. Expected tokens come from single enc calls rather than fixed strings, so the
 * tests hold for whatever key setKey stores. Some tests share files in the working folder, such as
 * license.req, license.lic and table.txt.
 */
package co.ralravik.tok.cli;

import static co.ralravik.tok.TestSupport.cli;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CliTest {

    static final String CARD = "4111111111111111";

    @TempDir
    Path dir;

    /**
     * Stores the software key once for the class, and the only output must be the confirmation
     * line.
     */
    @BeforeAll
    static void setKey() throws Exception {
        assertEquals(List.of("Key saved"), cli("-k", "software-key"));
    }

    /**
     * Runs the program and requires exactly one output line, putting all lines in the failure
     * message otherwise.
     */
    static String single(String... args) throws Exception {
        List<String> out = cli(args);
        assertEquals(1, out.size(), out.toString());
        return out.get(0);
    }

    @Test
    void versionPrintsTwoLines() throws Exception {
        assertEquals(2, cli("-v").size());
    }

    @Test
    void licenceRequestIsShownByLicenceOption() throws Exception {
        // -rl prints a licence request and writes the same text to license.req. Copying it into
        // license.lic makes -l print the local host name.
        String request = single("-rl");
        assertEquals(request, Files.readString(Paths.get("license.req")));
        Files.writeString(Paths.get("license.lic"), request);
        assertEquals(InetAddress.getLocalHost().getHostName(), single("-l"));
    }

    @Test
    void configIsSavedAsFiveLinesAndNotPrinted() throws Exception {
        // -c takes URL, user, password, mode and port, and only the confirmation line is printed.
        assertEquals(List.of("Database configuration saved"),
                cli("-c", "jdbc:mariadb://localhost:3306/test", "root", "pw1", "multicolumn", "3306"));
        assertEquals("jdbc:mariadb://localhost:3306/test\nroot\npw1\nmulticolumn\n3306", CLI.getConf());
    }

    @Test
    void encryptThenDecryptKeepsFormat() throws Exception {
        // A 16-digit card stays 16 digits under enc, and dec restores it.
        String token = single("enc", CARD);
        assertNotEquals(CARD, token);
        assertTrue(token.matches("[0-9]{16}"), token);
        assertEquals(CARD, single("dec", token));

        // -a an switches to the alphanumeric alphabet, so an 11-character mixed value keeps its
        // length and character set.
        String text = single("-a", "an", "enc", "Hello2World");
        assertTrue(text.matches("[0-9A-Za-z]{11}") && !text.equals("Hello2World"), text);
        assertEquals("Hello2World", single("-a", "an", "dec", text));
    }

    @Test
    void fourClearKeepsFirstOrLastFour() throws Exception {
        // -f f keeps the first four characters in clear and -f l the last four, while the rest
        // still changes.
        String first = single("-f", "f", "enc", CARD);
        assertTrue(first.startsWith("4111") && !first.equals(CARD), first);
        assertEquals(CARD, single("-f", "f", "dec", first));
        String last = single("-f", "l", "enc", CARD);
        assertTrue(last.endsWith("1111") && !last.equals(CARD), last);
    }

    @Test
    void fileModesReadLinesAndWriteFiles() throws Exception {
        Path in = dir.resolve("in.txt");
        Files.write(in, List.of("123456", "654321"));
        // fs reads values from a file and prints one token per line, in the same order as
        // single-value calls.
        List<String> tokens = cli("-i", "fs", "enc", in.toString());
        assertEquals(List.of(single("enc", "123456"), single("enc", "654321")), tokens);

        Path out = dir.resolve("out.txt");
        // ff reads one file and writes another. Decrypting the plain values is compared with
        // single dec calls.
        cli("-i", "ff", "dec", in.toString(), out.toString());
        assertEquals(List.of(single("dec", "123456"), single("dec", "654321")), Files.readAllLines(out));
        // sf takes the value from the command line and overwrites the output file with just its
        // token.
        cli("-i", "sf", "enc", "123456", out.toString());
        assertEquals(List.of(tokens.get(0)), Files.readAllLines(out));
    }

    @Test
    void unknownTransformationIsRefused() throws Exception {
        // An unknown transformation or input/output type yields an error as the first printed
        // line.
        assertEquals("ERROR: transformation must be enc or dec", cli("tok", CARD).get(0));
        assertEquals("ERROR: input/output type must be ss, sf, fs or ff", cli("-i", "xx", "enc", CARD).get(0));
    }

    @Test
    void tableModeAnswersFromThePrimaryTable() throws Exception {
        // With -t x the token must be a line of table.txt, and a repeated call must return the
        // same token.
        String token = single("enc", CARD, "-t", "x");
        assertTrue(Files.readAllLines(Paths.get("table.txt")).contains(token), token);
        assertEquals(token, single("enc", CARD, "-t", "x"));
        Path in = dir.resolve("in.txt");
        // The two hundred values 100000 to 100199 are tokenized from a file, and the printed
        // tokens must form the same set as the table lines.
        Files.write(in, () -> IntStream.range(0, 200).<CharSequence>mapToObj(i -> String.valueOf(100000 + i)).iterator());
        assertEquals(Set.copyOf(Files.readAllLines(Paths.get("table.txt"))), Set.copyOf(cli("-i", "fs", "enc", in.toString(), "-t", "x")));
    }

    @Test
    void csvColumnsAreTokenizedByName() throws Exception {
        Path in = dir.resolve("in.csv");
        Path out = dir.resolve("out.csv");
        Path back = dir.resolve("back.csv");
        // The empty note field and the non-ASCII name must come through unchanged.
        Files.write(in, List.of("name;card;phone;note", "Zoë;" + CARD + ";5551234;", "Bob;5500000000000004;5559876;"));
        // -file takes input, output, delimiter, comma-separated column names and transformation.
        cli("-file", in.toString(), out.toString(), ";", "card,phone", "enc");
        List<String> rows = Files.readAllLines(out);
        assertEquals("Zoë;" + single("enc", CARD) + ";" + single("enc", "5551234") + ";", rows.get(1));
        // Decrypting the output with the same columns must give back the input file line for line.
        cli("-file", out.toString(), back.toString(), ";", "card,phone", "dec");
        assertEquals(Files.readAllLines(in), Files.readAllLines(back));
        // A missing output folder is reported in the last printed line rather than thrown.
        List<String> failed = cli("-file", in.toString(), dir.resolve("none/out.csv").toString(), ";", "card", "enc");
        assertTrue(failed.get(failed.size() - 1).startsWith("ERROR: file job failed"), failed.toString());
    }

    @Test
    void keyLabelKeysFromTheDevice() throws Exception {
        // -kl keys from a labelled device key. Two labels give different tokens, both differ from
        // the software-key token, and a label decrypts its own token.
        String one = single("-kl", "LABEL.ONE", "enc", CARD);
        String two = single("-kl", "LABEL.TWO", "enc", CARD);
        assertNotEquals(one, two);
        assertNotEquals(single("enc", CARD), one);
        assertEquals(CARD, single("-kl", "LABEL.ONE", "dec", one));
    }

    @Test
    void serverAnswersEachLineWithItsToken() throws Exception {
        // Binding port 0 gets a free port, which is released at once so the server can take it.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String expected = single("enc", CARD);
        // A daemon thread cannot keep the JVM running after the test, and any exception simply
        // ends the thread.
        Thread server = new Thread(() -> {
            try {
                cli("-s", String.valueOf(port));
            } catch (Exception e) {
            }
        });
        server.setDaemon(true);
        server.start();
        Socket socket = null;
        // Retries up to 50 times at 100 ms each, about five seconds, while the server starts.
        for (int i = 0; i < 50 && socket == null; i++) {
            try {
                socket = new Socket("localhost", port);
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        try (PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            // Each line sent gets one token line back, in order.
            out.println(CARD);
            out.println("5500000000000004");
            assertEquals(expected, in.readLine());
            assertEquals(single("enc", "5500000000000004"), in.readLine());
        }
    }
}
