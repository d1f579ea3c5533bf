package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Password encoding for the wire: UTF-8 bytes XOR-ed with the repeated key bytes. The gateway
 * reverses it with the same key.
 */
public final class KeyedCipher {
    private final byte[] key;

    public KeyedCipher(String key) {
        this.key = utf8(key);
    }

    private static byte[] utf8(String s) {
        try {
            return (s == null ? "" : s).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8");
        }
    }

    public byte[] encrypt(String plain) {
        byte[] data = utf8(plain);
        for (int i = 0; key.length > 0 && i < data.length; i++) data[i] ^= key[i % key.length];
        return data;
    }
}
