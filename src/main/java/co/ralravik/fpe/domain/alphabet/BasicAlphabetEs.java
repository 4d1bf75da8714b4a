/*
 * Both cases of the Spanish letters, with Ñ placed after N, followed by twelve accented vowels: 66
 * characters. LETTERS is shared with the spaced variant.
 */
package co.ralravik.fpe.domain.alphabet;

import co.ralravik.fpe.domain.Alphabet;

public class BasicAlphabetEs extends Alphabet {
    static final String LETTERS = "ABCDEFGHIJKLMN\u00d1OPQRSTUVWXYZabcdefghijklmn\u00f1opqrstuvwxyz"
            + "\u00c1\u00c9\u00cd\u00d3\u00da\u00dc\u00e1\u00e9\u00ed\u00f3\u00fa\u00fc";

    public BasicAlphabetEs() {
        super(BasicAlphabetEs.LETTERS);
    }
}
