/*
 * The 52 letters with a space appended, so space is numeral 52.
 */
package co.ralravik.fpe.domain.alphabet;

import co.ralravik.fpe.domain.Alphabet;

public class BasicAlphabetSpace extends Alphabet {
    public BasicAlphabetSpace() {
        super("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz ");
    }
}
