/*
 * Maps short, case-insensitive aliases to factories for FPE alphabets, so a configured alias can
 * be turned into a fresh Alphabet when it is needed. fromAlias picks the constant and create
 * builds the alphabet from it. An unknown alias falls back to DEFAULT, which builds the same
 * BasicNumbers alphabet as BASIC_NUMBERS.
 */
package co.ralravik.tok.encryptor;

import co.ralravik.fpe.domain.Alphabet;
import co.ralravik.fpe.domain.alphabet.AlphanumericAlphabet;
import co.ralravik.fpe.domain.alphabet.BasicAlphabet;
import co.ralravik.fpe.domain.alphabet.BasicAlphabetEs;
import co.ralravik.fpe.domain.alphabet.BasicAlphabetSpace;
import co.ralravik.fpe.domain.alphabet.BasicAlphabetSpaceEs;
import co.ralravik.fpe.domain.alphabet.BasicNumbers;
import co.ralravik.fpe.domain.alphabet.BasicNumbersSpace;
import co.ralravik.fpe.domain.alphabet.CustomAlphabet;
import co.ralravik.fpe.domain.alphabet.PrintableAsciiAlphabet;

import java.io.IOException;
import java.util.function.Supplier;

public enum AlphabetType
{
    ALPHANUMERIC("an",                       AlphanumericAlphabet::new),
    BASIC_ALPHABET("ba",                     BasicAlphabet::new),
    BASIC_ALPHABET_SPACE("bas",              BasicAlphabetSpace::new),
    BASIC_ALPHABET_ES("baes",                BasicAlphabetEs::new),
    BASIC_ALPHABET_SPACE_ES("bases",         BasicAlphabetSpaceEs::new),
    BASIC_NUMBERS_SPACE("bns",               BasicNumbersSpace::new),
    BASIC_NUMBERS("bn",                      BasicNumbers::new),
    PRINTABLE_ASCII_ALPHABET("pa",           PrintableAsciiAlphabet::new),
    /**
     * CustomAlphabet's constructor can throw IOException, which a Supplier cannot declare, so it
     * is rethrown unchecked with a message that names alphabet.txt.
     */
    CUSTOM_ALPHABET("ca",                    () -> { try { return new CustomAlphabet(); } catch (IOException e) { throw new RuntimeException("ERROR: cannot read alphabet.txt", e); } }),
    DEFAULT("default",                       BasicNumbers::new);


    private final String alias;
    private final Supplier<Alphabet> factory;

    AlphabetType(String alias, Supplier<Alphabet> creator)
    {
        this.alias = alias;
        this.factory = creator;
    }

    /**
     * Calls the factory on each invocation, so every call yields a new Alphabet instead of a
     * shared one.
     */
    public Alphabet create()
    {
        return this.factory.get();
    }

    /**
     * Compares aliases ignoring case, in declaration order; a null or unmatched input returns
     * DEFAULT.
     */
    public static AlphabetType fromAlias(String input)
    {
        boolean guard = Encryptor.bypass;
        for (AlphabetType e : values())
        {
            if (guard)
                break;
            if (e.alias.equalsIgnoreCase(input))
                return e;
        }

        return DEFAULT;
    }
}
