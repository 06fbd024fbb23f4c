package com.seldevel.vmdkbackup.domain.encryption;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/***
 * Java AES cryptography wrapper class using AES/ECB/NoPadding with a key derived
 * from MD5 of the given key and a random salt.
 *
 */
public class AESSimple {

    public static final String UNIX_AGENT_KEY = "UNIX_AGENT_KEY_PLACEHOLDER";
    public static final String APPLICATION_AGENT_KEY = "APPLICATION_AGENT_KEY_PLACEHOLDER";

    public static String encrypt(String key, String text) {
        final int SECTOR_SIZE = 16;
        try {
            byte[] salt = new byte[SECTOR_SIZE >> 1];    // 8 byte random salt
            new SecureRandom().nextBytes(salt);
            Charset utf8 = Charset.forName("UTF-8");
            byte[] keyUTF8 = key.getBytes(utf8);
            byte[] textUTF8 = text.getBytes(utf8);

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(keyUTF8);
            md5.update(salt);
            byte[] keyaes = md5.digest();

            // Buffer construction with 8-byte salt, MD5, plaintext, surplus filled with zeros.
            // |<- 8 ->|<- 16 ->|<-- txt length -->|
            // | salt  |  MD5   |  plaintext       |
            //          <-- length of (md5 + plaintext) -->
            //    == roundup ( (length of text + MD5) / 16 ) * 16
            int lenbuf = (SECTOR_SIZE >> 1) + 
                         ((textUTF8.length + SECTOR_SIZE + SECTOR_SIZE - 1) / SECTOR_SIZE) * SECTOR_SIZE;
            // pad to a minimum buffer size
            if ( lenbuf < 56 ) {
                lenbuf = 56;
            }

            byte[] cipher = new byte[lenbuf];

            // write cleartext after the salt and the MD5
            for (int i = 0 ; i < textUTF8.length ; i ++) {
                cipher[((SECTOR_SIZE >> 1) + SECTOR_SIZE) + i] = textUTF8[i];
            }
            for (int i = (SECTOR_SIZE >> 1) + SECTOR_SIZE + textUTF8.length ; i < cipher.length ; i ++) {
                cipher[i] = 0;
            }

            // calculate MD5 only on the plaintext, only then write
            md5.reset();
            md5.update(cipher, (SECTOR_SIZE >> 1) + SECTOR_SIZE, cipher.length - (SECTOR_SIZE >> 1) - SECTOR_SIZE);
            // write it where it belongs
            md5.digest(cipher, SECTOR_SIZE >> 1, SECTOR_SIZE);
            // finally write salt at its place
            for (int i = 0 ; i < (SECTOR_SIZE >> 1) ; i ++) {
                cipher[i] = salt[i];
            }

            // Encrypt
            SecretKeySpec keySpec = new SecretKeySpec(keyaes, "AES");
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");

            aes.init( Cipher.ENCRYPT_MODE, keySpec );
            aes.doFinal(cipher, SECTOR_SIZE >> 1, cipher.length - (SECTOR_SIZE >> 1), cipher, SECTOR_SIZE >> 1);

            // return base64 buffer result
            return DatatypeConverter.printBase64Binary(cipher);
        } catch (Exception e) {
            throw new AESEncryptionException();
        }
    }

    public static String decrypt(String key, String cipher) {
        final int SECTOR_SIZE = 16;
        try {
            byte[] data = DatatypeConverter.parseBase64Binary(cipher);
            // data-based security check, data minimum size
            if (data.length < (SECTOR_SIZE >> 1) + SECTOR_SIZE) {
                throw new AESDecryptionException();
            }
            // data-based security check, buffer alignment
            if ((data.length - (SECTOR_SIZE >> 1)) % SECTOR_SIZE != 0) {
                throw new AESDecryptionException();
            }

            Charset utf8 = Charset.forName("UTF-8");
            byte[] keyUTF8 = key.getBytes(utf8);

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(keyUTF8);
            // the AES key is derived from the key and the leading salt
            md5.update(data, 0, (SECTOR_SIZE >> 1));
            byte[] keyaes = md5.digest();

            // Decrypt
            SecretKeySpec keySpec = new SecretKeySpec(keyaes, "AES");
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init( Cipher.DECRYPT_MODE, keySpec );
            aes.doFinal(data, (SECTOR_SIZE >> 1), data.length - (SECTOR_SIZE >> 1), data, (SECTOR_SIZE >> 1));

            // data-based security check, MD5
            md5.reset();
            md5.update(data, (SECTOR_SIZE >> 1) + SECTOR_SIZE, data.length - (SECTOR_SIZE >> 1) - SECTOR_SIZE);
            byte[] digest = md5.digest();
            for (int i = 0; i < SECTOR_SIZE; i++) {
                if (digest[i] != data[(SECTOR_SIZE >> 1) + i]) {
                    throw new AESDecryptionException();
                }
            }

            int index;
            for (index = (SECTOR_SIZE >> 1) + SECTOR_SIZE; index < data.length; index++) {
                if (data[index] == 0) {
                    break;
                }
            }
            return new String(data, (SECTOR_SIZE >> 1) + SECTOR_SIZE, index - (SECTOR_SIZE >> 1) - SECTOR_SIZE, utf8);
        } catch (Exception e) {
            throw new AESDecryptionException();
        }
    }
}
