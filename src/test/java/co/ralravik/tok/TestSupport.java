package co.ralravik.tok;

import co.ralravik.fpe.crypto.cca.config.CcaSettings;
import co.ralravik.tok.cli.CLI;
import co.ralravik.tok.encryptor.Encryptor;
import co.ralravik.tok.host.LicenseManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public final class TestSupport {

    // Puts LicenseManager in the state after a passed check; the check itself stays in force
    public static void passLicenseCheck() throws Exception {
        Field checked = LicenseManager.class.getDeclaredField("licenseChecked");
        checked.setAccessible(true);
        checked.setBoolean(null, false);
    }

    // Runs the program on a fresh FF1 setting and returns what it printed
    public static List<String> cli(String... args) throws Exception {
        passLicenseCheck();
        CcaSettings.encryptor = null;
        Field configPath = Encryptor.class.getDeclaredField("configPath");
        configPath.setAccessible(true);
        configPath.set(null, null);
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            CLI.main(args);
        } finally {
            System.setOut(original);
        }
        return Arrays.asList(out.toString().split("\\R"));
    }
}
