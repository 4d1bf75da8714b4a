/*
 * Byte transform keyed by a string; Encryptor uses it to derive its key.
 */
package co.ralravik.tok.encryptor;

public interface IEncryptCCA
{
    byte[] encryptCCA(byte[] message, String wrappedKey);
}
