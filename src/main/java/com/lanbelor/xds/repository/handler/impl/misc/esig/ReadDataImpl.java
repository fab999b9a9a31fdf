/*
 * Reads back the stored form that WriteDataImpl writes. When the metadata has a digest algorithm,
 * the 4-byte length and the token are read off the stream and kept, and the caller gets the same
 * stream positioned at the document.
 */
package com.lanbelor.xds.repository.handler.impl.misc.esig;

import com.lanbelor.xds.repository.handler.impl.misc.RepUriData;
import com.lanbelor.xds.utils.base.IdentC;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads a document in the stored form that WriteDataImpl writes and keeps its token.
 */
public class ReadDataImpl
{
  private final IdentC ident;
  private final RepUriData repdata;
  /**
   * Set only by getSignedDataInputStream, so read it after that call.
   */
  private byte[] signatureData;

  public ReadDataImpl(IdentC ident, RepUriData repdata)
  {
    this.ident = ident;
    this.repdata = repdata;
  }

  public RepUriData getRepUriData()
  {
    return repdata;
  }

  /** The data is in the stored form: its metadata carries a digest algorithm. */
  public boolean hasSignature()
  {
    return repdata.getDocDigestAlgorithm() != null;
  }

  /** The token read by the last getSignedDataInputStream, or null when there is none. */
  public byte[] getSignatureData()
  {
    return signatureData;
  }

  /** Reads the token length and token from in and returns the rest of it, the document. */
  public InputStream getSignedDataInputStream(InputStream in) throws Exception
  {
    // Data without a digest algorithm has no token prefix and is returned as it is.
    if (!hasSignature())
      return in;
    DataInputStream din = new DataInputStream(in);
    // Big-endian int, as DataOutputStream wrote it; for example, 00 00 00 14 means a 20-byte token
    // follows.
    byte[] token = new byte[din.readInt()];
    din.readFully(token);
    // An empty token, as stored for a document without one, is reported as null.
    signatureData = token.length == 0 ? null : token;
    ident.getStl().debug("token of " + repdata.getDocuid() + ": " + token.length + " bytes");
    return din;
  }
}
