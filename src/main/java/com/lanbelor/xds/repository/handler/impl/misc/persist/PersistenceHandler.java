/*
 * Template for metadata storage. The public methods open a connection through the abstract getters
 * and delegate to the _insert, _delete and _select that a subclass implements; writes are then
 * committed through the IdentC, reads are not.
 */
package com.lanbelor.xds.repository.handler.impl.misc.persist;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.repository.handler.impl.misc.RepUriData;
import com.lanbelor.xds.utils.base.IdentC;

/**
 * Keeps the document metadata (RepUriData); T is the handler's connection type.
 */
public abstract class PersistenceHandler<T>
{
  protected IdentC ident;
  protected STL sysLog;

  protected PersistenceHandler(IdentC ident)
  {
    this.ident = ident;
    this.sysLog = ident.getStl();
  }

  public static PersistenceHandler<?> getPersistHandler(IdentC ident)
  {
    // Always returns the SQL handler.
    return new SqlPersistHandler(ident);
  }

  /** Returns the metadata of the document, or null when none is kept. */
  public RepUriData fetchRepData(String docuid, String repuid) throws Exception
  {
    // Uses the read connection and commits nothing.
    return _select(_getPersistReadConnection(), docuid, repuid);
  }

  public void insert(RepUriData d) throws Exception
  {
    // Fields are passed one by one in this order, and _insert implementations must keep it.
    _insert(_getPersistConnection(), d.getDocuid(), d.getDocmime(), d.getRepuid(), d.getStorefrm(), d.getStorekey(),
        d.getDocPath(), d.getDocsize(), d.getDocDigestAlgorithm(), d.getDocDataDigest(), d.getLastModified(),
        d.getCompressFormat());
    // The write takes effect only with this commit; a failing _insert throws before it.
    ident.commitAndClose();
  }

  public void delete(String docuid, String repuid) throws Exception
  {
    _delete(_getPersistConnection(), docuid, repuid);
    ident.commitAndClose();
  }

  protected abstract void _insert(T conn, String docuid, String docmime, String repuid, String storefrm,
      String storekey, String docpath, int docs, String docda, String docdd, String lastModified,
      String compressFormat) throws Exception;

  protected abstract void _delete(T conn, String docuid, String repuid) throws Exception;

  protected abstract RepUriData _select(T conn, String docuid, String repuid) throws Exception;

  /**
   * Connection for writes; _getPersistReadConnection gives the one for reads.
   */
  protected abstract T _getPersistConnection() throws Exception;

  protected abstract T _getPersistReadConnection() throws Exception;
}
