/*
 * Maps each character of a string to its position in the alphabet, runs those numerals through ten
 * Feistel rounds whose round function is built from AES, and maps the result back, so the output
 * keeps the input's length and character set. encrypt and decrypt differ only in the flag they
 * pass to ff1, which reverses the round order, the half fed to the round function, and addition
 * versus subtraction. Alphabet, radix, key and length range are fixed at construction, and each
 * ff1 call creates its own Cipher objects.
 */
package co.ralravik.fpe;

import co.ralravik.fpe.buffer.ByteChunk;
import co.ralravik.fpe.buffer.IntSplitter;
import co.ralravik.fpe.domain.Alphabet;
import co.ralravik.fpe.domain.Domain;
import co.ralravik.fpe.domain.LengthRange;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// FF1 of NIST SP 800-38G with AES, over the characters of the domain's alphabet
public class FpeCipher {
    private final Alphabet alphabet;
    private final int radix;
    private final SecretKeySpec key;
    private final LengthRange lengthRange;

    public FpeCipher(Domain domain, byte[] key, LengthRange lengthRange) {
        this.alphabet = domain.getAlphabet();
        this.radix = domain.getRadix().value();
        this.key = new SecretKeySpec(key, "AES");
        this.lengthRange = lengthRange;
    }

    public String encrypt(String plainText, byte[] tweak) throws GeneralSecurityException {
        return toText(ff1(toNumerals(plainText), tweak, true));
    }

    public String decrypt(String cipherText, byte[] tweak) throws GeneralSecurityException {
        return toText(ff1(toNumerals(cipherText), tweak, false));
    }

    /**
     * The length is checked before any character is looked at. indexOf gives the first position of
     * a character, so 'A' becomes numeral 0 in BasicAlphabet.
     */
    private int[] toNumerals(String text) {
        if (!this.lengthRange.contains(text.length())) {
            throw new IllegalArgumentException("Length out of range: " + text.length());
        }
        int[] numerals = new int[text.length()];
        for (int i = 0; i < numerals.length; i++) {
            numerals[i] = this.alphabet.characters().indexOf(text.charAt(i));
            if (numerals[i] < 0) {
                throw new IllegalArgumentException("Character not in alphabet: " + text.charAt(i));
            }
        }
        return numerals;
    }

    private String toText(int[] numerals) {
        StringBuilder text = new StringBuilder();
        for (int numeral : numerals) {
            text.append(this.alphabet.characters().charAt(numeral));
        }
        return text.toString();
    }

    /**
     * The tweak must be non-null but may be empty. u and v are the lengths of the two halves that
     * IntSplitter reports, and a and b start as those halves.
     */
    private int[] ff1(int[] x, byte[] tweak, boolean encrypt) throws GeneralSecurityException {
        IntSplitter halves = new IntSplitter(x);
        int n = halves.length();
        int u = halves.halfLength();
        int v = halves.secondHalfLength();
        int t = tweak.length;
        int[] a = halves.firstHalf();
        int[] b = halves.secondHalf();
        BigInteger bigRadix = BigInteger.valueOf(this.radix);
        // This is the number of bytes needed for any v-digit number: for radix 10 and v 5, 99999
        // has 17 bits, so byteCount is 3 and d is 4*1+4 = 8.
        int byteCount = (bigRadix.pow(v).subtract(BigInteger.ONE).bitLength() + 7) / 8;
        int d = 4 * ((byteCount + 3) / 4) + 4;
        // p is sixteen bytes: three constants, the radix in three big-endian bytes, a constant, u
        // modulo 256, then n and t in four bytes each.
        byte[] p = { 1, 2, 1, (byte) (this.radix >> 16), (byte) (this.radix >> 8), (byte) this.radix, 10, (byte) u,
                (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n,
                (byte) (t >> 24), (byte) (t >> 16), (byte) (t >> 8), (byte) t };
        // This pads q to a multiple of 16. With t 10 and byteCount 3, zeros is 2 and q is 16 bytes
        // long, so CBC without padding accepts it.
        int zeros = Math.floorMod(-t - byteCount - 1, 16);
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, this.key);

        for (int round = 0; round < 10; round++) {
            int i = encrypt ? round : 9 - round;
            int m = i % 2 == 0 ? u : v;
            byte[] q = new byte[t + zeros + 1 + byteCount];
            System.arraycopy(tweak, 0, q, 0, t);
            q[t + zeros] = (byte) i;
            // Encryption feeds b and decryption feeds a, so decryption round i sees the same value
            // that encryption round i used. The number is right-aligned at the end of q.
            byte[] number = toBytes(num(encrypt ? b : a), byteCount);
            System.arraycopy(number, 0, q, q.length - byteCount, byteCount);

            // With a zero IV, the last CBC block, kept in r, is a MAC over the bytes of p and q.
            cbc.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(new byte[16]));
            byte[] macInput = new ByteChunk(p).concat(new ByteChunk(q)).getBytes();
            byte[] r = Arrays.copyOfRange(cbc.doFinal(macInput), macInput.length - 16, macInput.length);
            byte[] s = new byte[d];
            // s is r, followed by r XOR j (j in the last four bytes) encrypted for j = 1, 2 and so
            // on, cut to d bytes. With d 8, only the first 8 bytes of r are used.
            for (int j = 0; j * 16 < d; j++) {
                byte[] block = r.clone();
                for (int k = 0; j > 0 && k < 4; k++) {
                    block[15 - k] ^= (byte) (j >> (8 * k));
                }
                byte[] out = j == 0 ? block : ecb.doFinal(block);
                System.arraycopy(out, 0, s, j * 16, Math.min(16, d - j * 16));
            }
            // y is read as unsigned, so a high first byte cannot make it negative.
            BigInteger y = new BigInteger(1, s);
            BigInteger modulus = bigRadix.pow(m);
            // mod keeps the result in 0..radix^m-1 even after y is subtracted, so str gets a value
            // that fits m numerals.
            if (encrypt) {
                int[] c = str(num(a).add(y).mod(modulus), m);
                a = b;
                b = c;
            } else {
                int[] c = str(num(b).subtract(y).mod(modulus), m);
                b = a;
                a = c;
            }
        }
        // After ten rounds a holds u numerals and b holds v, and they are joined in that order.
        int[] result = Arrays.copyOf(a, n);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Horner's rule: numerals 1, 2, 3 in radix 10 give 123.
     */
    private BigInteger num(int[] numerals) {
        BigInteger value = BigInteger.ZERO;
        for (int numeral : numerals) {
            value = value.multiply(BigInteger.valueOf(this.radix)).add(BigInteger.valueOf(numeral));
        }
        return value;
    }

    /**
     * Digits are filled from the right: 45 with length 4 gives 0, 0, 4, 5.
     */
    private int[] str(BigInteger value, int length) {
        int[] numerals = new int[length];
        BigInteger bigRadix = BigInteger.valueOf(this.radix);
        for (int i = length - 1; i >= 0; i--) {
            BigInteger[] qr = value.divideAndRemainder(bigRadix);
            numerals[i] = qr[1].intValue();
            value = qr[0];
        }
        return numerals;
    }

    /**
     * Keeps the low length bytes, left-padding with zeros and dropping the sign byte that
     * toByteArray may add: 255 with length 1 becomes FF.
     */
    private static byte[] toBytes(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[length];
        int count = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - count, out, length - count, count);
        return out;
    }
}
