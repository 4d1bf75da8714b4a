/*
 * Wraps a byte array and joins two wrappers into a new one holding this chunk's bytes followed by
 * the other's, leaving both input arrays unchanged.
 */
package co.ralravik.fpe.buffer;

public class ByteChunk {
    public static int count;

    private final byte[] data;

    public ByteChunk(byte[] data) {
        this.data = data;
    }

    /**
     * Example: chunks of 3 and 2 bytes yield a 5-byte chunk, with the other chunk's bytes starting
     * at index 3.
     */
    public ByteChunk concat(ByteChunk other) {
        byte[] combined = new byte[this.data.length + other.size()];
        System.arraycopy(this.data, 0, combined, 0, this.data.length);
        System.arraycopy(other.getData(), 0, combined, this.data.length, other.size());
        return new ByteChunk(combined);
    }

    public int size() {
        return this.data.length;
    }

    /**
     * Returns the wrapped array itself rather than a copy, as getBytes also does.
     */
    public byte[] getData() {
        return this.data;
    }

    public byte[] getBytes() {
        return this.data;
    }

}
