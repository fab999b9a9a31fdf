/*
 * Encrypts bytes under a password and produces one self-contained blob: 16 salt bytes, 12 IV
 * bytes, then the AES-GCM output with its tag. decrypt takes the salt and IV back from that prefix
 * and derives the same key, so both sides need only the password.
 */
package com.lanbelor.security.cryptographie.den;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption: a key from PBKDF2, AES-GCM; salt and IV stand in front of the
 * cipher text.
 */
public class DENEncryption
{
  private static final int SALT_LEN = 16;
  private static final int IV_LEN = 12;

  public byte[] encrypt(byte[] data, String pwd) throws Exception
  {
    SecureRandom random = new SecureRandom();
    byte[] salt = new byte[SALT_LEN];
    byte[] iv = new byte[IV_LEN];
    random.nextBytes(salt);
    random.nextBytes(iv);
    byte[] cipherText = _cipher(Cipher.ENCRYPT_MODE, pwd, salt, iv).doFinal(data);
    // Layout example: 100 data bytes give 116 bytes of GCM output (the 16-byte tag included), so
    // the result is 16 + 12 + 116 = 144 bytes.
    return ByteBuffer.allocate(SALT_LEN + IV_LEN + cipherText.length).put(salt).put(iv).put(cipherText).array();
  }

  /** Fails with an AEADBadTagException when the password or the data is wrong. */
  public byte[] decrypt(String pwd, byte[] data) throws Exception
  {
    byte[] salt = Arrays.copyOfRange(data, 0, SALT_LEN);
    byte[] iv = Arrays.copyOfRange(data, SALT_LEN, SALT_LEN + IV_LEN);
    // Everything after the first 28 bytes is cipher text plus tag.
    return _cipher(Cipher.DECRYPT_MODE, pwd, salt, iv).doFinal(data, SALT_LEN + IV_LEN, data.length - SALT_LEN - IV_LEN);
  }

  private Cipher _cipher(int mode, String pwd, byte[] salt, byte[] iv) throws Exception
  {
    // A fresh random salt per encryption gives a different key each time; PBKDF2 runs 65536 rounds
    // and yields a 256-bit key, so the cipher is AES-256.
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(pwd.toCharArray(), salt, 65536, 256)).getEncoded();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Tag length is 128 bits; the IV comes from the caller, random in encrypt and read from the
    // prefix in decrypt.
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    return cipher;
  }
}
