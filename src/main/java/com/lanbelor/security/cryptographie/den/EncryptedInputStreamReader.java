/*
 * Reads the private key from a keystore at construction. On setupInputStream it parses the wrapped
 * CMS EnvelopedData stream and returns a stream of the decrypted content.
 */
package com.lanbelor.security.cryptographie.den;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;

import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Decrypts a CMS EnvelopedData stream with the private key under an alias of a keystore.
 */
public class EncryptedInputStreamReader
{
  private final PrivateKey key;
  private final InputStream in;

  public EncryptedInputStreamReader(KeyStore ks, String alias, String pwd, InputStream in) throws Exception
  {
    // The key password is the one passed in for the alias. A null result means the alias holds no
    // private key, and construction fails.
    this.key = (PrivateKey) ks.getKey(alias, pwd.toCharArray());
    if (key == null)
      throw new Exception("No private key under alias " + alias);
    this.in = in;
  }

  public InputStream setupInputStream() throws Exception
  {
    CMSEnvelopedDataParser parser = new CMSEnvelopedDataParser(in);
    // Takes only the first recipient entry, so the key must match that one.
    RecipientInformation recipient = parser.getRecipientInfos().getRecipients().iterator().next();
    // The returned stream decrypts as it is read, with Bouncy Castle as the provider.
    return recipient.getContentStream(new JceKeyTransEnvelopedRecipient(key)
        .setProvider(new BouncyCastleProvider())).getContentStream();
  }
}
