package crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers the lock's challenge: AES-128 of the 16 challenge bytes under the shared 16-byte key.
 */
public class ChallengeCrypto {

    public static byte[] key = new byte[16];

    public static void setKey(byte[] newKey) {
        key = newKey.clone();
    }

    public static byte[] compute(byte[] challenge) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(challenge);
    }
}
