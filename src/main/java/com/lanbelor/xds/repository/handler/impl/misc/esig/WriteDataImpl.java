/*
 * Writes one document in its stored form and records the size and digest that StoreData copies
 * into the metadata. Call write before getWrittenSize or getDigest; until then they are 0 and
 * null.
 */
package com.lanbelor.xds.repository.handler.impl.misc.esig;

import com.lanbelor.translog.log.msg.STL;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Writes a document in its stored form: the token length as a 4-byte int, the token, then the
 * document. Counts and digests what it writes.
 */
public class WriteDataImpl
{
  public static final String DIGEST_ALGORITHM = "SHA1";

  private final byte[] document;
  private final byte[] token;
  private int writtenSize;
  private String digest;

  /** token may be null: the document is stored without one. */
  public WriteDataImpl(byte[] document, byte[] token)
  {
    this.document = document;
    this.token = token == null ? new byte[0] : token;
  }

  public void write(OutputStream out, String mime, STL stl) throws Exception
  {
    MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
    // The digest stream sits under the data stream, so the SHA-1 covers the length, the token and
    // the document together.
    DataOutputStream dout = new DataOutputStream(new DigestOutputStream(out, md));
    dout.writeInt(token.length);
    dout.write(token);
    dout.write(document);
    dout.flush();
    // Counts every byte written through dout: for a 100-byte document and a 20-byte token, 4 + 20
    // + 100 = 124.
    writtenSize = dout.size();
    // md.digest() also resets the digest, so it is taken once per write.
    digest = HexFormat.of().formatHex(md.digest());
    stl.debug("wrote " + mime + " document, " + writtenSize + " bytes, token " + token.length + " bytes");
  }

  public int getWrittenSize()
  {
    return writtenSize;
  }

  /** Lowercase hex of the SHA-1 of the bytes written. */
  public String getDigest()
  {
    return digest;
  }
}
