/*
 * An ordered character string whose positions serve as numeral values; radix is just its length.
 */
package co.ralravik.fpe.domain;

public abstract class Alphabet {
    private final String characters;

    protected Alphabet(String characters) {
        this.characters = characters;
    }

    public int radix() {
        return this.characters.length();
    }

    public String characters() {
        return this.characters;
    }
}
