/* Stand-in for the host's core: reversible encryption of stored passwords. */
package org.knime.core.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES encryption with a built-in key; the text is Base64 of a random IV followed by the cipher text. */
public final class KnimeEncryption {

    private static final SecretKeySpec KEY =
        new SecretKeySpec("ClusterStandIn!!".getBytes(StandardCharsets.US_ASCII), "AES");

    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

    private static final int IV_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private KnimeEncryption() {
    }

    /** @return the encrypted text, null for null */
    public static String encrypt(final char[] password) throws Exception {
        if (password == null) {
            return null;
        }
        final ByteBuffer plain = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        final byte[] bytes = Arrays.copyOfRange(plain.array(), plain.position(), plain.limit());
        final byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        final Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        final byte[] encrypted = cipher.doFinal(bytes);
        Arrays.fill(bytes, (byte)0);
        final byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** @return the decrypted text of {@link #encrypt(char[])}, null for null */
    public static String decrypt(final String encrypted) throws Exception {
        if (encrypted == null) {
            return null;
        }
        final byte[] in = Base64.getDecoder().decode(encrypted);
        if (in.length < 2 * IV_LENGTH) {
            throw new IllegalArgumentException("Not an encrypted text");
        }
        final Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
