package co.ralravik.tok.cli;

import a.a.a.a.q;
import a.a.a.r;
import a.a.a.s;

import co.ralravik.fpe.FPE;
import co.ralravik.tok.encryptor.AlphabetType;
import co.ralravik.tok.encryptor.Encryptor;
import co.ralravik.tok.file.FileTok;
import co.ralravik.tok.host.LicenseManager;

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

    private static final String label;
    static FPE fpe;
    static byte[] byteBuffer;
    static byte[] emptyBytes;
    private static final String[] texts;

    // Decodes the string table
    static {
        String[] decoded = new String[28];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = 2;
        int offset = -1;
        boolean secondTable = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            int i = 0;
            do {
                int key;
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
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);

            decoded[count++] = new String(chars).intern();
            offset += partLength;
            if (offset < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            if (secondTable) {
                break;
            }
            packed = "";
            packedLength = "".length();
            partLength = 2;
            offset = -1;
            secondTable = true;
        }
        texts = decoded;
        label = texts[14];
        emptyBytes = new byte[]{};
    }

    private static co.ralravik.fpe.alphabet.Alphabet createFpe(String alFactory)
            throws Exception {
        AlphabetType alphabet   = AlphabetType.fromAlias(alFactory);
        co.ralravik.fpe.alphabet.Alphabet factory = alphabet.create();
        return factory;
    }

    public static void setConf(String host, String user, String password, String db, String port)
            throws Exception {
        LicenseManager.checkLicense();
        LicenseManager.writeLicense(host, user, password, db, port);
    }

    public static void setKey(String key)
        throws Exception {
        LicenseManager.checkLicense();

        LicenseManager.saveEncrypted(key);
    }

    public static String getConf()  throws Exception {
        LicenseManager.checkLicense();

        return LicenseManager.readLicenseData();
    }

    static List<String> readLines(String file)
            throws IOException {
        List<String> lines = new ArrayList();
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

    public static class SingleValueSplitter implements q {

        @Override
        public List<String> a(String string) {
            return Arrays.asList(string);
        }
    }

    static class Options {
        @s(a = { "-i", "--inputOutputType" }, b = "The input and output type, for example 'ff' is file and file, 'sf' is standardIO and file" )
        private String inputOutputType;

        @s(a = { "-f", "--fourClear" }, b = "Do not de/encryptying the first 4 or last digits. Option 'f' for the last 4, option 'l' for the last 4" )
        private String fourClear;

        @s(a = { "-a", "--alphabet" }, b = "Type of alphabet to use. Input 'an' for alphanumeric, 'ba' for upper and lower case letters and space,'bn' for only numbers, 'bns' for numbers and space, 'pa' for all printable ASCII characters, 'ca' for custom in which will"
                + "be read from alphabet.txt file." )
        private String alphabet;

        @s(a = { "-rl", "--requestLicense"  }, b = "Generate the string to request a license for this installation." )
        private boolean requestLicense  = false;

        @s(a = { "-k", "--setKey"  }, b = "Set a software key." )
        private String setKey;

        @s(a = { "-l", "--lic"  }, b = "Shows the license of this installation." )
        private boolean showLicense  = false;

        @s(a = { "-v", "--version"  }, b = "Shows the product version." )
        private boolean showVersion;

        @s(a = {"--config","-c"}, l = true)
        private List<String> config;

        @s(a = {"--massive","-m"}, l = true, m= SingleValueSplitter.class)
        private List<String> massive;

        @s(a = {"--massdiscoptions", "-mdo"}, l = true)
        private List<String> massDiscOptions;

        @s(a = {"--type", "-t"}, l = true)
        private String type;

        @s(a = {"--file", "-file"}, l = true)

        private List<String> file;

        @s(a = {"--server","-s"})
        private Integer server;

        @s(a = {"--keylabel","-kl"})
        private String keyLabel;

        // Main parameters: the transformation, the input and, for file output, the output path
        @s
        private List<String> arguments = new ArrayList<>();

    }

    static void writeLines(List<String> lines, String file)
            throws IOException {
       FileWriter fileWriter = new FileWriter(file);

        Iterator iterator = lines.iterator();
        while(iterator.hasNext()) {
            String string = (String)iterator.next();
            fileWriter.write(string + System.getProperty(texts[18]));
        }

        fileWriter.close();
    }

    public static void main(String[] args) {
        for (String arg: args)
        {
            try
            {
                System.out.println(arg);
            } catch (Exception e)
            {
                throw e;
            }
        }

        Options opts = new Options();
        try {
            r.m()
                    .a(opts)
                    .a()
                    .a(args);
            if (opts.requestLicense) {
                System.out.println(LicenseManager.getEncryptedHostName());
                FileWriter fileWriter2 = new FileWriter(texts[11]);
                fileWriter2.write(LicenseManager.getEncryptedHostName());
                fileWriter2.close();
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

            LicenseManager.checkLicense();

            // Key on command line
            if(opts.setKey != null) {
                LicenseManager.saveEncrypted(opts.setKey);
                System.out.println(texts[23]);
                return;
            }

            if (opts.config != null) {
                LicenseManager.writeLicense(opts.config.get(0),
                        opts.config.get(1),
                        opts.config.get(2),
                        opts.config.get(3),
                        opts.config.get(4));
                print(texts[10]);
                return;
            }

            co.ralravik.fpe.alphabet.Alphabet factory;
            String alphabet = opts.alphabet == null ? texts[24] : opts.alphabet;
            factory = CLI.createFpe(alphabet);
            if(opts.keyLabel != null)
                Encryptor.setEncryptor(new Encryptor(), opts.keyLabel);

            FPE engine = Encryptor.createFpe(factory);

            Encryptor.setFPE(engine);


            if (opts.type!= null)
                Encryptor.setConfigPath(opts.type);


            // File mode, other than standard in/out operation
            if  (opts.file !=null)
            {
                try
                {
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


            if (opts.massive != null) {
                try  {
                    if (opts.massDiscOptions == null)
                    {
                        co.ralravik.tok.columns.ColumnReencryptor.start(
                                opts.massive.get(0),
                                Integer.parseInt(opts.massive.get(1)),
                                opts.massive.get(2),
                                opts.massive.get(3),
                                opts.massive.get(4),
                                opts.massive.get(5));
                        return;
                    }
                    String dictOnly = opts.massDiscOptions.get(0);
                    if (dictOnly.equals("")) {
                        co.ralravik.tok.columns.ColumnReencryptor.loadTargets(
                                opts.massive.get(0),
                                Integer.parseInt(opts.massive.get(1)),
                                opts.massive.get(2),
                                opts.massive.get(3),
                                opts.massive.get(4),
                                opts.massDiscOptions.get(1));
                    } else if (opts.massDiscOptions.get(0).equals(""))
                        co.ralravik.tok.columns.ColumnReencryptor.runAll(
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
                    co.ralravik.tok.net.ConnectionListener.listen(opts.server);
                    return;
                } catch (Exception e)
                {
                    print(texts[16] + e.getMessage());
                    return;
                }
            }

            // Standard in and out operation.
            String transformation = opts.arguments.get(0);
            String input = opts.arguments.get(1);
            String out = null;
            String inputOutputType = "";
            String fourClear = opts.fourClear == null ? "" : opts.fourClear;
            if(false == (transformation.equals("") || transformation.equals(""))) {
                throw new Exception(texts[20]);
            }

            inputOutputType = opts.inputOutputType == null ? texts[5] : opts.inputOutputType;
            if (inputOutputType.equals(texts[13]) || inputOutputType.equals(texts[26])) {
                try {
                    out = opts.arguments.get(2);
                } catch (IndexOutOfBoundsException e) {
                    throw new Exception(texts[12]);
                }
            }

            List<String> inList;
            if(inputOutputType.equals(texts[0]) || inputOutputType.equals(texts[15])) {
                inList = new ArrayList();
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

            List<String> outList = new ArrayList();

            String left;
            String right;
            for(Iterator in = inList.iterator(); in.hasNext(); ) {
                String line = (String)in.next();
                if(fourClear.equals("")) {
                    right = line.substring(4);
                    left = line.substring(0, 4);
                    right = Encryptor.encryptOrDecrypt(transformation, right);
                    outList.add(left + right);
                    continue;
                }

                if(fourClear.equals("")) {
                    right = line.substring(0, line.length() - 4);
                    left = line.substring(line.length() - 4, line.length());
                    right = Encryptor.encryptOrDecrypt(transformation, right);
                    outList.add(right + left);
                    continue;
                }

                outList.add(Encryptor.encryptOrDecrypt(transformation, line));
            }

            if(inputOutputType.equals(texts[0]) || inputOutputType.equals(texts[3])) {
                Iterator outIterator = outList.iterator();

                while(outIterator.hasNext()) {
                    String result = (String)outIterator.next();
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
