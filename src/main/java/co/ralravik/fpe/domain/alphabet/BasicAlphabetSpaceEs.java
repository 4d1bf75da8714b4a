/*
 * The 66 Spanish letters plus a trailing space, giving radix 67.
 */
package co.ralravik.fpe.domain.alphabet;

import co.ralravik.fpe.domain.Alphabet;

public class BasicAlphabetSpaceEs extends Alphabet {
    public BasicAlphabetSpaceEs() {
        super(BasicAlphabetEs.LETTERS + " ");
    }
}
