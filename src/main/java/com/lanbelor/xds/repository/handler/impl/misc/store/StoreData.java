/*
 * Base of the stores: public methods delegate to abstract _ methods, and store wraps _store so
 * that every store returns metadata with the same ids, mime, time, size and digest. The mode is
 * fixed at creation by StorageFactory: MODE_STORE for new documents, MODE_READ for reading one.
 */
package com.lanbelor.xds.repository.handler.impl.misc.store;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.repository.handler.impl.misc.RepUriData;
import com.lanbelor.xds.repository.handler.impl.misc.esig.WriteDataImpl;
import com.lanbelor.xds.utils.base.IdentC;

import java.io.InputStream;

/**
 * A place where document bytes are kept; the metadata goes to the PersistenceHandler.
 */
public abstract class StoreData
{
  /** The modes a store is made with: to store documents, or to read a stored one. */
  public static final int MODE_STORE = 0;
  public static final int MODE_READ = 1;

  protected IdentC ident;
  protected STL sysLog;
  /**
   * MODE_STORE or MODE_READ, set once in the constructor; subclasses can read it.
   */
  protected int mode;

  protected StoreData(int mode, IdentC ident) throws Exception
  {
    this.mode = mode;
    this.ident = ident;
    this.sysLog = ident.getStl();
  }

  public InputStream getInputStream(RepUriData repdata) throws Exception
  {
    return _getInputStream(repdata);
  }

  public RepUriData createIntegratedSourceRepositoryData(String documentUniqueID, String repositoryUniqueID) throws Exception
  {
    return _createIntegratedSourceRepositoryData(documentUniqueID, repositoryUniqueID);
  }

  /**
   * Stores what the writer writes and returns its metadata, with the size and SHA-1 of the stored
   * bytes.
   */
  public RepUriData store(WriteDataImpl writer, String documentUniqueID, String repositoryUniqueID, String mime, String lastModified, String patID, boolean alreadyExists, String mdCreationTime) throws Exception
  {
    // Size and digest are taken from the writer after _store returns; if _store did not call
    // write, they would be 0 and null.
    RepUriData repdata = _store(writer, documentUniqueID, repositoryUniqueID, mime, lastModified, patID, alreadyExists, mdCreationTime);
    // These values overwrite whatever _store set, so every store reports the caller's ids, mime
    // and time.
    repdata.setDocuid(documentUniqueID);
    repdata.setRepuid(repositoryUniqueID);
    repdata.setDocmime(mime);
    repdata.setLastModified(lastModified);
    repdata.setDocsize(writer.getWrittenSize());
    // Marks the data as being in the token-prefixed stored form; ReadDataImpl checks exactly this
    // field.
    repdata.setDocDigestAlgorithm(WriteDataImpl.DIGEST_ALGORITHM);
    repdata.setDocDataDigest(writer.getDigest());
    return repdata;
  }

  public void delete(RepUriData repdata) throws Exception
  {
    _delete(repdata);
  }

  protected abstract InputStream _getInputStream(RepUriData repdata) throws Exception;

  protected abstract RepUriData _createIntegratedSourceRepositoryData(String documentUniqueID, String repositoryUniqueID) throws Exception;

  protected abstract RepUriData _store(WriteDataImpl writer, String documentUniqueID, String repositoryUniqueID, String mime, String lastModified, String patID, boolean alreadyExists, String mdCreationTime) throws Exception;

  protected abstract void _delete(RepUriData repdata) throws Exception;
}
