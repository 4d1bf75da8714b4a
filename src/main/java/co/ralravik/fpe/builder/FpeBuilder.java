/*
 * Collects a domain, key and length range through chained setters that return the same builder,
 * and build hands them to a new FpeCipher on each call. A domain left unset makes that constructor
 * fail when it asks the domain for its alphabet.
 */
package co.ralravik.fpe.builder;

import co.ralravik.fpe.FpeCipher;
import co.ralravik.fpe.domain.Domain;
import co.ralravik.fpe.domain.LengthRange;

public class FpeBuilder {
    private Domain domain;
    private byte[] key;
    private LengthRange lengthRange;

    public static FpeBuilder create() {
        return new FpeBuilder();
    }

    public FpeBuilder withDomain(Domain domain) {
        this.domain = domain;
        return this;
    }

    public FpeBuilder withKey(byte[] key) {
        this.key = key;
        return this;
    }

    public FpeBuilder withLengthRange(LengthRange lengthRange) {
        this.lengthRange = lengthRange;
        return this;
    }

    public FpeCipher build() {
        return new FpeCipher(this.domain, this.key, this.lengthRange);
    }
}
