/*
 * Exposes TextEncryptor through static calls, so text encrypted here decrypts with TextEncryptor
 * under the same seed, and the reverse.
 */
package kr.co.sysavan.sspatcher;

import java.security.GeneralSecurityException;

public final class CryptoUtils {
    private CryptoUtils() {
    }

    /**
     * seed 를 키로 쓰는 문자열 암복호화 (TextEncryptor 와 같은 방식).
     */
    public static final class Codec {
        private static final TextEncryptor encryptor = new TextEncryptor();

        private Codec() {
        }

        /**
         * Throws GeneralSecurityException from the cipher; nothing is caught here.
         */
        public static String encrypt(String seed, String plain) throws GeneralSecurityException {
            return encryptor.encryptText(seed, plain);
        }

        public static String decrypt(String seed, String cipher) throws GeneralSecurityException {
            return encryptor.decryptText(seed, cipher);
        }
    }
}
