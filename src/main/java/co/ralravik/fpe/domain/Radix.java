/*
 * An immutable holder for the integer base used in the cipher arithmetic.
 */
package co.ralravik.fpe.domain;

public class Radix {
    private final int value;

    public Radix(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
}
