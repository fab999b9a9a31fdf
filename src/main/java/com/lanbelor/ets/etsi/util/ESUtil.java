/*
 * Turns a token into text that fits in XML: gzip-compressed, then base64-encoded, with the sizes
 * before and after compression logged.
 */
package com.lanbelor.ets.etsi.util;

import com.lanbelor.translog.log.msg.STL;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class ESUtil
{
  /** Compresses the token with gzip and returns the result in base64. */
  public String writeTokenCompressedAndBase64(byte[] token, STL stl) throws Exception
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    // The try block closes the gzip stream before bout is read, which writes the gzip trailer;
    // reading bout earlier would give incomplete data.
    try (GZIPOutputStream gz = new GZIPOutputStream(bout))
    {
      gz.write(token);
    }
    stl.debug("token " + token.length + " bytes, gzip " + bout.size() + " bytes");
    return Base64.getEncoder().encodeToString(bout.toByteArray());
  }
}
