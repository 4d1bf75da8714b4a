/*
 * Inclusive bounds: with min 2 and max 5, lengths 2 and 5 pass, while 1 and 6 fail.
 */
package co.ralravik.fpe.domain;

public class LengthRange {
    private final int min;
    private final int max;

    public LengthRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public boolean contains(int length) {
        return length >= this.min && length <= this.max;
    }
}
