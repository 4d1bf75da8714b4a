/*
 * Decimal digits, radix 10, where each digit's numeral equals its value.
 */
package co.ralravik.fpe.domain.alphabet;

import co.ralravik.fpe.domain.Alphabet;

public class BasicNumbers extends Alphabet {
    public BasicNumbers() {
        super("0123456789");
    }
}
