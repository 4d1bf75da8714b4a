/*
 * Groups an alphabet with two Radix values. FpeCipher takes its radix from getRadix, not from the
 * alphabet's length, so callers keep the two in step.
 */
package co.ralravik.fpe.domain;

public class Domain {
    private final Alphabet alphabet;
    private final Radix radix;
    private final Radix outputRadix;

    public Domain(Alphabet alphabet, Radix radix, Radix outputRadix) {
        this.alphabet = alphabet;
        this.radix = radix;
        this.outputRadix = outputRadix;
    }

    public Alphabet getAlphabet() {
        return this.alphabet;
    }

    public Radix getRadix() {
        return this.radix;
    }
}
