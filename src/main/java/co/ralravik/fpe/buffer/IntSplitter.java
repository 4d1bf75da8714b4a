/*
 * Splits an int array into two copied halves, with any odd leftover element going to the second
 * half.
 */
package co.ralravik.fpe.buffer;

import java.util.Arrays;

public class IntSplitter {

    private final int[] values;

    public IntSplitter(int[] values) {
        this.values = values;
    }

    public int halfLength() {
        // For length 7, 7 / 2.0 = 3.5 floors to 3, so the second half gets 4 elements.
        return (int) Math.floor(length() / 2.0);
    }

    public int secondHalfLength() {
        return length() - halfLength();
    }

    public int[] firstHalf() {
        return Arrays.copyOfRange(values, 0, halfLength());
    }

    public int[] secondHalf() {
        return Arrays.copyOfRange(values, halfLength(), length());
    }

    public int length() {
        return values.length;
    }

}
