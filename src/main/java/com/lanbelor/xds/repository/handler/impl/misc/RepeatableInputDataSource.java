/*
 * Adapts a stored repository document to the activation DataSource interface. Each getInputStream
 * call opens a new stream from the storage handler and passes it through the signature reader, so
 * the content can be read more than once. Signature presence and signature bytes come from the
 * same reader.
 */
package com.lanbelor.xds.repository.handler.impl.misc;

import com.lanbelor.xds.repository.handler.impl.misc.esig.ReadDataImpl;
import com.lanbelor.xds.repository.handler.impl.misc.store.StorageFactory;
import com.lanbelor.xds.repository.handler.impl.misc.store.StoreData;
import com.lanbelor.xds.utils.base.IdentC;

import jakarta.activation.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RepeatableInputDataSource implements DataSource
{
  private ReadDataImpl  rimpl;
  private StoreData std;
  private IdentC ident;
  
  public RepeatableInputDataSource(IdentC ident, RepUriData repdata) throws Exception
  {
    this.rimpl = new ReadDataImpl(ident, repdata);
    this.std = StorageFactory.createStorageHandl(ident, repdata);
    this.ident = ident;
  }
  
  public boolean hasSignature() { return this.rimpl.hasSignature(); }
  public byte[] getSignatureData() { return this.rimpl.getSignatureData(); }
  
  @Override
  public String getContentType()
  {
    return rimpl.getRepUriData().getDocmime();
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    try
    {
      // Checked failures are wrapped in IOException because the DataSource method allows no other
      // checked exception.
      InputStream docIn = rimpl.getSignedDataInputStream(std.getInputStream(rimpl.getRepUriData()));
      ident.getStl().debug("create InputStream::"+docIn.hashCode());
      return docIn;
    }
    catch (Exception e)
    {
      throw new IOException(e);
    }
  }

  @Override
  public String getName()
  {
    // The identity hash code makes the name differ between instances.
    return "RepeatableInputDataSource"+this.hashCode();
  }

  @Override
  public OutputStream getOutputStream() throws IOException
  {
    // The source is read-only; no output stream is provided.
    return null;
  }

}
