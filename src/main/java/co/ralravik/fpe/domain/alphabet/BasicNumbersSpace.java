/*
 * Decimal digits plus a space as numeral 10, giving radix 11.
 */
package co.ralravik.fpe.domain.alphabet;

import co.ralravik.fpe.domain.Alphabet;

public class BasicNumbersSpace extends Alphabet {
    public BasicNumbersSpace() {
        super("0123456789 ");
    }
}
