package co.ralravik.fpe.domain.alphabet;

import co.ralravik.fpe.domain.Alphabet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

// The characters of alphabet.txt in the working folder, line ends left out
public class CustomAlphabet extends Alphabet {
    public CustomAlphabet() throws IOException {
        super(new String(Files.readAllBytes(Paths.get("alphabet.txt")), StandardCharsets.UTF_8).replaceAll("[\r\n]", ""));
    }
}
