/*
 * Every character from space (32) through tilde (126) in code order: 95 characters, so space is
 * numeral 0 and '~' is 94.
 */
package co.ralravik.fpe.domain.alphabet;

import co.ralravik.fpe.domain.Alphabet;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class PrintableAsciiAlphabet extends Alphabet {
    public PrintableAsciiAlphabet() {
        super(IntStream.rangeClosed(' ', '~').mapToObj(c -> String.valueOf((char) c)).collect(Collectors.joining()));
    }
}
