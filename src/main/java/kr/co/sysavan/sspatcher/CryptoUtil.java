/*
 * Encrypts bytes with AES-CBC under a key hashed from any string and returns the IV followed by
 * the ciphertext; decryptRawBytes splits that same layout apart. Because a fresh random IV is
 * drawn per call, encrypting the same input twice normally gives different bytes. The same key
 * string must be given to both sides.
 */
package kr.co.sysavan.sspatcher;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES(CBC) 암복호화. 키 문자열의 SHA-256 이 AES 키가 되고, 암호문 앞에 임의의 IV 16 바이트가 붙는다.
 */
public final class CryptoUtil {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;
    private static final SecureRandom random = new SecureRandom();

    public static byte[] generateRandom(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    public byte[] encryptRawBytes(String key, byte[] data) throws GeneralSecurityException {
        byte[] iv = generateRandom(IV_SIZE);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, makeKey(key), new IvParameterSpec(iv));
        // PKCS5 padding rounds up to whole 16-byte blocks: 5 bytes encrypt to 16 and 16 bytes to
        // 32, so with the IV the result is 32 or 48 bytes.
        byte[] encrypted = cipher.doFinal(data);

        byte[] result = Arrays.copyOf(iv, IV_SIZE + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_SIZE, encrypted.length);
        return result;
    }

    public byte[] decryptRawBytes(String key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 bytes are read as the IV, so data must hold at least the IV plus one block.
        cipher.init(Cipher.DECRYPT_MODE, makeKey(key), new IvParameterSpec(data, 0, IV_SIZE));
        return cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
    }

    private static SecretKeySpec makeKey(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
