/*
 * The 52 Latin letters with upper case first, so 'A' is 0 and 'a' is 26.
 */
package co.ralravik.fpe.domain.alphabet;

import co.ralravik.fpe.domain.Alphabet;

public class BasicAlphabet extends Alphabet {
    public BasicAlphabet() {
        super("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
    }
}
