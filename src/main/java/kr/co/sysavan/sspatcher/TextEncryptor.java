/*
 * Wraps CryptoUtil for strings. The UTF-8 bytes are encrypted, and the IV plus ciphertext is
 * Base64-encoded without line breaks, so a 5-character ASCII text becomes 32 bytes, or 44
 * characters. decryptText undoes both steps and needs the same key.
 */
package kr.co.sysavan.sspatcher;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * 문자열을 암호화해 Base64 문자열로 저장할 수 있게 한다. 같은 키로 언제든 다시 풀 수 있다.
 */
public final class TextEncryptor {
    private final CryptoUtil cryptor = new CryptoUtil();

    public String encryptText(String key, String text) throws GeneralSecurityException {
        byte[] encrypted = cryptor.encryptRawBytes(key, text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public String decryptText(String key, String text) throws GeneralSecurityException {
        byte[] decrypted = cryptor.decryptRawBytes(key, Base64.decode(text, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}
