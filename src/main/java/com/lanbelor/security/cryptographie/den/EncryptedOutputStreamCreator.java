/*
 * Reads a recipient certificate from a keystore and wraps a file stream so that written bytes
 * become CMS EnvelopedData. The content is encrypted with AES-256-CBC and its key is wrapped for
 * that certificate; EncryptedInputStreamReader reads such data with the matching private key.
 */
package com.lanbelor.security.cryptographie.den;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Encrypts a stream as CMS EnvelopedData for the certificate under an alias of a keystore.
 */
public class EncryptedOutputStreamCreator
{
  private final X509Certificate cert;

  public EncryptedOutputStreamCreator(KeyStore ks, String alias, String pwd) throws Exception
  {
    // A missing alias gives null, and construction then fails with the alias named.
    this.cert = (X509Certificate) ks.getCertificate(alias);
    if (cert == null)
      throw new Exception("No certificate under alias " + alias);
  }

  /** What is written to the returned stream reaches fos encrypted; closing it completes fos. */
  public OutputStream createCMSOutputStream(FileOutputStream fos) throws Exception
  {
    CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator();
    // One recipient: the certificate's public key wraps the content key.
    gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
    // Data written is encrypted as it streams; the CMS structure is completed only when the
    // returned stream is closed.
    return gen.open(fos, new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC)
        .setProvider(new BouncyCastleProvider()).build());
  }
}
