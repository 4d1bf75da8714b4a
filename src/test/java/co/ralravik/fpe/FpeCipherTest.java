/*
 * Checks FpeCipher against fixed expected tokens, round-trips a mixed 13-character value through
 * every AlphabetType, and checks that foreign characters and too-short values are refused. Each
 * cipher comes from cipher(), which uses the alphabet's length for both radices, a fixed test key,
 * and lengths 2 through 99999999.
 */
package co.ralravik.fpe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.ralravik.fpe.builder.FpeBuilder;
import co.ralravik.fpe.domain.Alphabet;
import co.ralravik.fpe.domain.Domain;
import co.ralravik.fpe.domain.LengthRange;
import co.ralravik.fpe.domain.Radix;
import co.ralravik.tok.encryptor.AlphabetType;

import java.util.HexFormat;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class FpeCipherTest {

    static FpeCipher cipher(Alphabet alphabet) {
        Radix radix = new Radix(alphabet.radix());
        return FpeBuilder.create().withDomain(new Domain(alphabet, radix, radix))
                .withKey(hex("2B7E151628AED2A6ABF7158809CF4F3C")).withLengthRange(new LengthRange(2, 99999999)).build();
    }

    static byte[] hex(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    @Test
    void matchesNistSampleVectors() throws Exception {
        // The empty-tweak and ten-byte-tweak cases use the same digits and key, so their different
        // expected tokens show that the tweak changes the output.
        FpeCipher digits = cipher(AlphabetType.BASIC_NUMBERS.create());
        assertEquals("2433477484", digits.encrypt("0123456789", new byte[0]));
        assertEquals("6124200773", digits.encrypt("0123456789", hex("39383736353433323130")));
        assertEquals("0123456789", digits.decrypt("6124200773", hex("39383736353433323130")));
        // An anonymous subclass reaches the protected constructor to build a 36-character alphabet
        // of digits and lower-case letters.
        FpeCipher base36 = cipher(new Alphabet("0123456789abcdefghijklmnopqrstuvwxyz") {
        });
        assertEquals("a9tv40mll9kdu509eum", base36.encrypt("0123456789abcdefghi", hex("3737373770717273373737")));
    }

    @Test
    void everyAlphabetRoundTripsInsideItself() throws Exception {
        for (AlphabetType type : AlphabetType.values()) {
            Alphabet alphabet = type.create();
            StringBuilder value = new StringBuilder();
            // Steps seven places at a time and wraps at the radix. For digits this gives
            // 0741852963074, so the value is not one repeated character.
            for (int i = 0; i < 13; i++) {
                value.append(alphabet.characters().charAt(i * 7 % alphabet.radix()));
            }
            String token = cipher(alphabet).encrypt(value.toString(), new byte[0]);
            assertNotEquals(value.toString(), token, type.name());
            assertEquals(value.length(), token.length());
            // Removing every alphabet character through a quoted character class leaves an empty
            // string only if the token uses nothing outside the alphabet.
            assertEquals("", token.replaceAll("[" + Pattern.quote(alphabet.characters()) + "]", ""));
            assertEquals(value.toString(), cipher(alphabet).decrypt(token, new byte[0]), type.name());
        }
        // fromAlias maps the short name AN and the word none to their types.
        assertEquals(AlphabetType.ALPHANUMERIC, AlphabetType.fromAlias("AN"));
        assertEquals(AlphabetType.DEFAULT, AlphabetType.fromAlias("none"));
    }

    @Test
    void refusesForeignCharactersAndShortValues() {
        FpeCipher digits = cipher(AlphabetType.BASIC_NUMBERS.create());
        // The letter a is outside the digits alphabet.
        assertThrows(IllegalArgumentException.class, () -> digits.encrypt("12a4", new byte[0]));
        // A single character is below the range minimum of 2.
        assertThrows(IllegalArgumentException.class, () -> digits.encrypt("1", new byte[0]));
    }
}
