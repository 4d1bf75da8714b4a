/*
 * Digits, then upper-case letters, then lower-case letters: 62 characters, with '0' as numeral 0
 * and 'z' as 61.
 */
package co.ralravik.fpe.domain.alphabet;

import co.ralravik.fpe.domain.Alphabet;

public class AlphanumericAlphabet extends Alphabet {
    public AlphanumericAlphabet() {
        super("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
    }
}
