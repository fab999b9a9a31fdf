// Stand-in (stubs/) for the StorageTek 5800 client library, which no registry serves. It keeps the
// objects on the archive stand-in (standin.ArchiveServer) at host:port over HTTP.
package com.sun.honeycomb.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.UUID;

public class NameValueObjectArchive
{
  private final String base;

  public NameValueObjectArchive(String host, int port)
  {
    this.base = "http://" + host + ":" + port + "/";
  }

  /** Reads the channel to its end and stores it as a new object. */
  public SystemRecord storeObject(ReadableByteChannel data) throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ByteBuffer buf = ByteBuffer.allocate(65536);
    while (data.read(buf) != -1)
    {
      bout.write(buf.array(), 0, buf.position());
      buf.clear();
    }
    ObjectIdentifier oid = new ObjectIdentifier(UUID.randomUUID().toString());
    HttpURLConnection conn = _open(oid, "PUT");
    conn.setDoOutput(true);
    conn.getOutputStream().write(bout.toByteArray());
    _check(conn);
    return new SystemRecord(oid);
  }

  /** Writes every byte of the object into the channel and returns how many there were. */
  public long retrieveObject(ObjectIdentifier oid, WritableByteChannel out) throws IOException
  {
    HttpURLConnection conn = _open(oid, "GET");
    _check(conn);
    long count = 0;
    try (InputStream in = conn.getInputStream())
    {
      ByteBuffer buf = ByteBuffer.wrap(in.readAllBytes());
      while (buf.hasRemaining())
        count += out.write(buf);
    }
    return count;
  }

  public void delete(ObjectIdentifier oid) throws IOException
  {
    _check(_open(oid, "DELETE"));
  }

  private HttpURLConnection _open(ObjectIdentifier oid, String method) throws IOException
  {
    HttpURLConnection conn = (HttpURLConnection) new URL(base + oid).openConnection();
    conn.setRequestMethod(method);
    return conn;
  }

  private void _check(HttpURLConnection conn) throws IOException
  {
    int status = conn.getResponseCode();
    if (status / 100 != 2)
      throw new IOException("Archive answered " + status + " to " + conn.getRequestMethod() + " " + conn.getURL());
  }
}
