/*
 * Checks that CryptTool output reads back. In the first test an RSA key pair with a one-day
 * self-signed certificate goes into a JKS file. A file written through the tool's encrypting
 * stream must not contain the plain text, and the decrypting stream must return the original
 * bytes. The second test encrypts and decrypts in memory with only a password and expects
 * decryption under another password to throw.
 */
package com.lanbelor.xds.repository.handler.impl.misc.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanbelor.translog.log.msg.STL;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptToolTest
{
  private static final byte[] PLAIN = "confidential document".getBytes(StandardCharsets.UTF_8);

  private final CryptTool tool = new CryptTool();
  private final STL stl = new STL("test");

  @Test
  void keystoreEncryptedFileReadsBack(@TempDir Path dir) throws Exception
  {
    // The generator is used with its default RSA key size; only the keystore round trip matters
    // here.
    KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X500Name name = new X500Name("CN=repository");
    // Valid from now for 86400000 ms, which is 24 hours, long enough for the test to finish.
    Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
        BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    KeyStore ks = KeyStore.getInstance("JKS");
    // Loading with a null stream creates an empty keystore ready for new entries.
    ks.load(null, null);
    // The key entry and the keystore use the same password, pw, because the tool is given only one
    // password.
    ks.setKeyEntry("doc", kp.getPrivate(), "pw".toCharArray(), new Certificate[] {cert});
    String ksFile = dir.resolve("keys.jks").toString();
    try (OutputStream out = new FileOutputStream(ksFile))
    {
      ks.store(out, "pw".toCharArray());
    }

    String encFile = dir.resolve("doc.cms").toString();
    // The file is read only after this try block has closed both streams, so everything the
    // encrypting stream writes is in the file before it is checked.
    try (FileOutputStream fos = new FileOutputStream(encFile);
        OutputStream out = tool.getEncryptOutputStream(ksFile, "doc", "pw", fos, stl))
    {
      out.write(PLAIN);
    }
    // ISO-8859-1 maps every byte to exactly one char, so searching the decoded string finds the
    // plain text wherever its bytes appear unchanged.
    assertFalse(new String(Files.readAllBytes(Path.of(encFile)), StandardCharsets.ISO_8859_1).contains("confidential"));
    try (InputStream in = tool.getDecryptInputStream(ksFile, "doc", "pw", new FileInputStream(encFile), stl))
    {
      assertArrayEquals(PLAIN, in.readAllBytes());
    }
  }

  @Test
  void passwordEncryptionReadsBackOnlyWithItsPassword() throws Exception
  {
    // The keystore file and alias are null here, so only the password is used.
    byte[] enc = tool.encryptData(null, null, "pw", PLAIN);
    assertArrayEquals(PLAIN, tool.decryptData(null, null, "pw", enc));
    assertThrows(Exception.class, () -> tool.decryptData(null, null, "wrong", enc));
  }
}
