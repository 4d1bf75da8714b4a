package co.ralravik.fpe.crypto.cca.config;

import co.ralravik.tok.encryptor.IEncryptCCA;

// The CCA device and key label that key FF1 when a label is given
public class CcaSettings {
    public static IEncryptCCA encryptor;
    public static String keyLabel;
}
