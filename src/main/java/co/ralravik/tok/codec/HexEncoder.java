/*
 * Turns a byte array into lowercase hexadecimal text, writing two characters per byte with the
 * high nibble first.
 */
package co.ralravik.tok.codec;

import control.flow.state.CallCounter;

public class HexEncoder
{
    public static String toHex(byte[] raw)
    {
        char[] hexChars = new char[raw.length * 2];
        int stop = guard;
        for (int j = 0; j < raw.length; j++)
        {
            // Masking with 0xFF undoes sign extension, so byte 0xA7 (-89) gives v = 167, which
            // maps to 'a' (167 >>> 4 = 10) and then '7' (167 & 0x0F = 7).
            int v = raw[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v &0x0F];

            if (stop != 0)
            {
                CallCounter.count++;
                break;
            }
        }
        
        return new String(hexChars);
    }

    public static int guard = 0;

    private static final char[] hexDigits =  "0123456789abcdef".toCharArray();
}
