/*
 * Parses command-line options with JCommander and runs exactly one action, chosen by the order of
 * checks in main. The license request, version and license display actions run before the license
 * check; setting the key or the configuration runs after it. Every later path first builds an
 * alphabet and a format-preserving cipher and registers both with Encryptor, then runs file mode,
 * column re-encryption, a network listener, or line-by-line encryption through standard input,
 * output or files. Messages come from the texts table, which the static initializer fills before
 * main runs, and main reads it by fixed positions. Exceptions not handled inside a mode reach the
 * final catch in main, which prints the message and the stack trace.
 */
package co.ralravik.tok.cli;

import com.beust.jcommander.converters.IParameterSplitter;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import co.ralravik.fpe.FpeCipher;
import co.ralravik.fpe.domain.Alphabet;
import co.ralravik.tok.columns.ColumnReencryptor;
import co.ralravik.tok.encryptor.AlphabetType;
import co.ralravik.tok.encryptor.Encryptor;
import co.ralravik.tok.file.FileTok;
import co.ralravik.tok.host.LicenseManager;
import co.ralravik.tok.net.ConnectionListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CLI {

    /**
     * Final, so the static initializer is the only place it can be set; it takes entry 14 of the
     * string table.
     */
    private static final String label;
    static FpeCipher fpe;
    static byte[] byteBuffer;
    /**
     * Set to a zero-length array in the static initializer.
     */
    static byte[] emptyBytes;
    /**
     * Message table that main and writeLines index by position, so each index depends on the order
     * in which the initializer decodes the pieces.
     */
    private static final String[] texts;

    // Decodes the string table
    static {
        // Exactly 28 slots: a 29th decoded piece would throw ArrayIndexOutOfBoundsException while
        // the class loads.
        String[] decoded = new String[28];
        int count = 0;
        // The first piece has no length prefix and uses the initial partLength of 2; after each
        // piece, one char gives the length of the next piece.
        String packed = "E \032s\001}\002Pe\014U<C8o1\014\134<Mmd>EZ6Kw\042;p<] c+\001F!J>g-Z_=Hmv0GS=F7c+EY=\017\042d\177ZW?Z(qs\014P:C(q\177MX7\017.m3Y[=\134\002P )s2L%\0423EX6\017>g1X\026:\134mc1_A6](f\177[_'Gmk+_\026'@&g1\002E \002P5\035s\001}\002Pe\014\033>K\042\042+M]6\134mf6OBs@?\042>@Z\030s\001}\002Pe\014P:C(\0425CTsI,k3IRi\017\002P \034r2[,`>_SsL\042l9EQ&],v6CXs\134,t:H\013Z:L(l,I\030!J<2s\001}\002Pe\014B;F>\0426BF&[bm*XF&[mv&\134SsA(g;_\0262Amm*XF&[md6@S";
        int packedLength = "E \032s\001}\002Pe\014U<C8o1\014\134<Mmd>EZ6Kw\042;p<] c+\001F!J>g-Z_=Hmv0GS=F7c+EY=\017\042d\177ZW?Z(qs\014P:C(q\177MX7\017.m3Y[=\134\002P )s2L%\0423EX6\017>g1X\026:\134mc1_A6](f\177[_'Gmk+_\026'@&g1\002E \002P5\035s\001}\002Pe\014\033>K\042\042+M]6\134mf6OBs@?\042>@Z\030s\001}\002Pe\014P:C(\0425CTsI,k3IRi\017\002P \034r2[,`>_SsL\042l9EQ&],v6CXs\134,t:H\013Z:L(l,I\030!J<2s\001}\002Pe\014B;F>\0426BF&[bm*XF&[mv&\134SsA(g;_\0262Amm*XF&[md6@S".length();
        char partLength = 2;
        // Starts at -1 so that the increment at the top of the loop points at the first piece; on
        // later passes the same increment skips the length char.
        int offset = -1;
        boolean secondTable = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            int i = 0;
            do {
                int key;
                // The key cycles through seven values by position within the piece and restarts at
                // index 0 for each piece, so every piece is decoded on its own.
                switch (i % 7) {
                    case 0:
                        key = 54;
                        break;
                    case 1:
                        key = 83;
                        break;
                    case 2:
                        key = 47;
                        break;
                    case 3:
                        key = 77;
                        break;
                    case 4:
                        key = 2;
                        break;
                    case 5:
                        key = 95;
                        break;
                    default:
                        key = 44;
                }
                // Applying XOR with the same key a second time gives back the original char, so
                // this one step undoes the packing.
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);

            decoded[count++] = new String(chars).intern();
            offset += partLength;
            // If chars remain, this one is the length of the next piece; reaching the end means
            // the current table is finished.
            if (offset < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            // The second table has already been read, so decoding ends; without this flag the loop
            // would reload the second table forever.
            if (secondTable) {
                break;
            }
            // Switches to the second table and resets offset, partLength and the flag to the same
            // starting state as the first pass, so its pieces go on filling decoded at the current
            // count.
            packed = "E5\003B<D\002E5\026s\001}\002Pe\014E6];g-\014P2F!g;\026\0261s\001}\002Pe\014_=_8vpCC'_8v\177XO#Jmo*_BsM(\042,_\032s\134+.\177JEs@?\0429J\016Z:A(,,IF2],v0^\031z:\1349g1EX4\017+m-\014U<A#g<X_<A>(s\001}\002Pe\014B!N#q9CD>N9k0B\026>Z>v\177NSsJ#a\177CDsK(a\023b<D(l6VW'F\042l\177_S!Y(p#s\001}\002Pe\014U2A#m+\014A!F9g\177X^6\017\042w+\134C'\017+k3I\011}6Vmq>ZS7\002T=!s\001}\002Pe\014U2A#m+\014D6N)\042+DSsF#r*X\0265F!g\002P5\017b<D(l6VS!\017|,o\002\006";
            packedLength = "E5\003B<D\002E5\026s\001}\002Pe\014E6];g-\014P2F!g;\026\0261s\001}\002Pe\014_=_8vpCC'_8v\177XO#Jmo*_BsM(\042,_\032s\134+.\177JEs@?\0429J\016Z:A(,,IF2],v0^\031z:\1349g1EX4\017+m-\014U<A#g<X_<A>(s\001}\002Pe\014B!N#q9CD>N9k0B\026>Z>v\177NSsJ#a\177CDsK(a\023b<D(l6VW'F\042l\177_S!Y(p#s\001}\002Pe\014U2A#m+\014A!F9g\177X^6\017\042w+\134C'\017+k3I\011}6Vmq>ZS7\002T=!s\001}\002Pe\014U2A#m+\014D6N)\042+DSsF#r*X\0265F!g\002P5\017b<D(l6VS!\017|,o\002\006".length();
            partLength = 2;
            offset = -1;
            secondTable = true;
        }
        texts = decoded;
        label = texts[14];
        emptyBytes = new byte[]{};
    }

    /**
     * Looks up the AlphabetType for the alias and builds its Alphabet; a failed lookup or build
     * propagates to the caller as an exception.
     */
    private static Alphabet createAlphabet(String alias)
            throws Exception {
        return AlphabetType.fromAlias(alias).create();
    }

    /**
     * checkLicense runs first, so an exception from it prevents the license data from being
     * written.
     */
    public static void setConf(String host, String user, String password, String db, String port)
            throws Exception {
        LicenseManager.checkLicense();
        LicenseManager.writeLicense(host, user, password, db, port);
    }

    /**
     * As in setConf, an exception from the license check stops the key from being saved.
     */
    public static void setKey(String key)
        throws Exception {
        LicenseManager.checkLicense();

        LicenseManager.saveEncrypted(key);
    }

    public static String getConf()  throws Exception {
        LicenseManager.checkLicense();

        return LicenseManager.readLicenseData();
    }

    /**
     * Trims every line, so surrounding whitespace never reaches the cipher; an empty file gives an
     * empty list and therefore no output.
     */
    static List<String> readLines(String file)
            throws IOException {
        List<String> lines = new ArrayList<>();
        File f  = new File(file);
        BufferedReader bufferedReader = new BufferedReader(new FileReader(f));
        String line;
        while((line = bufferedReader.readLine()) != null) {
            lines.add(line.trim());
        }

        bufferedReader.close();
        return lines;
    }

    static void print(String msg) {
        System.out.println(msg);
    }

    /**
     * Returns true for empty text. Example: text "ab1" checked against "abc" returns false when it
     * reaches '1'.
     */
    public static boolean allCharsIn(String text, String chars)
    {
        char[] textChars = text.toCharArray();

        for (char c : textChars)
        {
            if (chars.indexOf(c) == -1)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * JCommander's default splitter breaks values at commas; this one returns the whole value as a
     * single element, so commas inside the values for -m and -file are kept.
     */
    public static class SingleValueSplitter implements IParameterSplitter {

        @Override
        public List<String> split(String string) {
            return Arrays.asList(string);
        }
    }

    /**
     * JCommander fills these fields in main; a field whose option is absent keeps null or its
     * initializer, and main treats null as not requested.
     */
    static class Options {
        @Parameter(names = { "-i", "--inputOutputType" }, description = "The input and output type, for example 'ff' is file and file, 'sf' is standardIO and file" )
        private String inputOutputType;

        @Parameter(names = { "-f", "--fourClear" }, description = "Do not de/encryptying the first 4 or last digits. Option 'f' for the last 4, option 'l' for the last 4" )
        private String fourClear;

        @Parameter(names = { "-a", "--alphabet" }, description = "Type of alphabet to use. Input 'an' for alphanumeric, 'ba' for upper and lower case letters and space,'bn' for only numbers, 'bns' for numbers and space, 'pa' for all printable ASCII characters, 'ca' for custom in which will"
                + "be read from alphabet.txt file." )
        private String alphabet;

        @Parameter(names = { "-rl", "--requestLicense"  }, description = "Generate the string to request a license for this installation." )
        private boolean requestLicense  = false;

        @Parameter(names = { "-k", "--setKey"  }, description = "Set a software key." )
        private String setKey;

        @Parameter(names = { "-l", "--lic"  }, description = "Shows the license of this installation." )
        private boolean showLicense  = false;

        @Parameter(names = { "-v", "--version"  }, description = "Shows the product version." )
        private boolean showVersion;

        /**
         * Read as five positional values: host, user, password, database and port, in that order.
         * Fewer than five make get throw, and the final catch in main handles it.
         */
        @Parameter(names = {"--config","-c"}, variableArity = true)
        private List<String> config;

        /**
         * Start mode reads six values and the dict and all modes read five; in every mode the
         * second value goes through Integer.parseInt.
         */
        @Parameter(names = {"--massive","-m"}, variableArity = true, splitter = SingleValueSplitter.class)
        private List<String> massive;

        /**
         * The first value selects "dict" or "all" and the second is passed as the last argument;
         * any other first value raises an exception.
         */
        @Parameter(names = {"--massdiscoptions", "-mdo"}, variableArity = true)
        private List<String> massDiscOptions;

        @Parameter(names = {"--type", "-t"}, variableArity = true)
        private String type;

        /**
         * All five values are passed in order to FileTok.processFile.
         */
        @Parameter(names = {"--file", "-file"}, variableArity = true, splitter = SingleValueSplitter.class)

        private List<String> file;

        @Parameter(names = {"--server","-s"})
        private Integer server;

        @Parameter(names = {"--keylabel","-kl"})
        private String keyLabel;

        // Main parameters: the transformation, the input and, for file output, the output path
        @Parameter
        private List<String> arguments = new ArrayList<>();

    }

    /**
     * Writes each line followed by the value of the system property named by texts[18]; if that
     * property is unset, getProperty returns null and the concatenation writes the text "null".
     */
    static void writeLines(List<String> lines, String file)
            throws IOException {
       FileWriter fileWriter = new FileWriter(file);

        Iterator<String> iterator = lines.iterator();
        while(iterator.hasNext()) {
            String string = iterator.next();
            fileWriter.write(string + System.getProperty(texts[18]));
        }

        fileWriter.close();
    }

    public static void main(String[] args) {
        Options opts = new Options();
        try {
            JCommander.newBuilder()
                    .addObject(opts)
                    .build()
                    .parse(args);
            // Prints the value from getEncryptedHostName, then calls it again to write the file
            // named by texts[11], and exits before any license check.
            if (opts.requestLicense) {
                System.out.println(LicenseManager.getEncryptedHostName());
                FileWriter fileWriter = new FileWriter(texts[11]);
                fileWriter.write(LicenseManager.getEncryptedHostName());
                fileWriter.close();
                return;
            }

            if (opts.showVersion) {
                System.out.println(texts[27]);
                System.out.println(texts[2]);
                return;
            }

            if (opts.showLicense) {
                System.out.println(LicenseManager.loadLicense());
                return;
            }

            // Every action from here on requires a license check that does not throw.
            LicenseManager.checkLicense();

            // Key on command line
            if(opts.setKey != null) {
                LicenseManager.saveEncrypted(opts.setKey);
                System.out.println(texts[23]);
                return;
            }

            // Exits after writing the configuration, so no encryption runs in the same call.
            if (opts.config != null) {
                LicenseManager.writeLicense(opts.config.get(0),
                        opts.config.get(1),
                        opts.config.get(2),
                        opts.config.get(3),
                        opts.config.get(4));
                print(texts[10]);
                return;
            }

            // When -a is absent, the alias in texts[24] is used.
            String alias = opts.alphabet == null ? texts[24] : opts.alphabet;
            Alphabet alphabet = CLI.createAlphabet(alias);
            // Loads the native library "cca" before the labelled Encryptor is constructed and
            // registered.
            if(opts.keyLabel != null) {
                System.loadLibrary("cca");
                Encryptor.setEncryptor(new Encryptor(), opts.keyLabel);
            }

            // The cipher is built and handed to Encryptor before any mode below runs, and those
            // modes reach it through Encryptor.
            FpeCipher engine = Encryptor.createFpe(alphabet);

            Encryptor.setFPE(engine);


            if (opts.type!= null)
                Encryptor.setConfigPath(opts.type);


            // File mode, other than standard in/out operation
            if  (opts.file !=null)
            {
                try
                {
                    // Errors are printed with the texts[8] prefix and no stack trace, and main
                    // returns instead of falling through to standard mode.
                    FileTok.processFile(opts.file.get(0),
                            opts.file.get(1),
                            opts.file.get(2),
                            opts.file.get(3),
                            opts.file.get(4));

                    return;
                } catch (Exception e) {
                    print(texts[8] + e.getMessage());
                    return;
                }
            }


            // Without -mdo, start runs with all six values; with -mdo, the first option picks
            // loadTargets or runAll, each given five values plus the second option.
            if (opts.massive != null) {
                try  {
                    if (opts.massDiscOptions == null)
                    {
                        ColumnReencryptor.start(
                                opts.massive.get(0),
                                Integer.parseInt(opts.massive.get(1)),
                                opts.massive.get(2),
                                opts.massive.get(3),
                                opts.massive.get(4),
                                opts.massive.get(5));
                        return;
                    }
                    String dictOnly = opts.massDiscOptions.get(0);
                    if (dictOnly.equals("dict")) {
                        ColumnReencryptor.loadTargets(
                                opts.massive.get(0),
                                Integer.parseInt(opts.massive.get(1)),
                                opts.massive.get(2),
                                opts.massive.get(3),
                                opts.massive.get(4),
                                opts.massDiscOptions.get(1));
                    } else if (opts.massDiscOptions.get(0).equals("all"))
                        ColumnReencryptor.runAll(
                                opts.massive.get(0),
                                Integer.parseInt(opts.massive.get(1)),
                                opts.massive.get(2),
                                opts.massive.get(3),
                                opts.massive.get(4),
                                opts.massDiscOptions.get(1));
                    else
                        throw new Exception(texts[7]);
                    return;
                } catch (Exception e) {
                    // Unlike file mode, this path prints the stack trace before the prefixed
                    // message.
                    e.printStackTrace();
                    print(texts[1] + e.getMessage());
                    return;
                }
            }

            if (opts.server != null)
            {
                try
                {
                    System.out.println(texts[21]);
                    System.out.println(texts[19]);
                    System.out.println(texts[4]);
                    // main returns only after listen returns or throws.
                    ConnectionListener.listen(opts.server);
                    return;
                } catch (Exception e)
                {
                    print(texts[16] + e.getMessage());
                    return;
                }
            }

            // Standard in and out operation.
            String transformation = opts.arguments.get(0);
            // The first two positional arguments are required: with fewer, get throws, and the
            // final catch in main prints the exception.
            String input = opts.arguments.get(1);
            String out = null;
            String inputOutputType = "";
            String fourClear = opts.fourClear == null ? "" : opts.fourClear;
            // Only "enc" and "dec" are accepted; the same string is later passed unchanged to
            // Encryptor.encryptOrDecrypt.
            if(false == (transformation.equals("enc") || transformation.equals("dec"))) {
                throw new Exception(texts[20]);
            }

            // With no -i, the type in texts[5] is used; the two types tested here need a third
            // positional argument as the output path.
            inputOutputType = opts.inputOutputType == null ? texts[5] : opts.inputOutputType;
            if (inputOutputType.equals(texts[13]) || inputOutputType.equals(texts[26])) {
                try {
                    out = opts.arguments.get(2);
                } catch (IndexOutOfBoundsException e) {
                    throw new Exception(texts[12]);
                }
            }

            List<String> inList;
            // Two types treat the input argument as the single value to transform; two others
            // treat it as a path to read, and every other type is rejected.
            if(inputOutputType.equals(texts[0]) || inputOutputType.equals(texts[15])) {
                inList = new ArrayList<>();
                inList.add(input);
            } else {
                if(!inputOutputType.equals(texts[9]) && !inputOutputType.equals(texts[6])) {
                    throw new Exception(texts[17]);
                }

                try {
                    inList = readLines(input);
                } catch (IOException e) {
                    throw new Exception(texts[25]);
                }
            }

            List<String> outList = new ArrayList<>();

            String left;
            String right;
            // For "f", the first four chars are kept: "1234567890" becomes "1234" plus the
            // transformed "567890". For "l", the last four are kept: the transformed "123456" plus
            // "7890". Both need lines of at least four chars, or substring throws. Any other value
            // transforms the whole line.
            for(Iterator<String> in = inList.iterator(); in.hasNext(); ) {
                String line = in.next();
                if(fourClear.equals("f")) {
                    right = line.substring(4);
                    left = line.substring(0, 4);
                    right = Encryptor.encryptOrDecrypt(transformation, right);
                    outList.add(left + right);
                    continue;
                }

                if(fourClear.equals("l")) {
                    right = line.substring(0, line.length() - 4);
                    left = line.substring(line.length() - 4, line.length());
                    right = Encryptor.encryptOrDecrypt(transformation, right);
                    outList.add(right + left);
                    continue;
                }

                outList.add(Encryptor.encryptOrDecrypt(transformation, line));
            }

            // Two types print the results one per line; two types write them to the output path
            // collected earlier.
            if(inputOutputType.equals(texts[0]) || inputOutputType.equals(texts[3])) {
                Iterator<String> outIterator = outList.iterator();

                while(outIterator.hasNext()) {
                    String result = outIterator.next();
                    print(result);
                }

                return;
            } else {
                if (inputOutputType.equals(texts[15]) || inputOutputType.equals(texts[6]))
                    try {
                        writeLines(outList, out);
                    } catch (IOException e) {
                        throw new Exception(texts[22]);
                    }
            }
        } catch (Exception e) {
            print(e.getMessage());
            e.printStackTrace();
        }
    }


}
