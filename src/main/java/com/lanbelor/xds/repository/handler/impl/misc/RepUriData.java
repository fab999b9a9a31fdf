/*
 * Mutable bean for one document's metadata. A store fills it in store(), the persistence handler
 * inserts or selects it, and StorageFactory and ReadDataImpl read storefrm and the digest
 * algorithm to decide how to open the bytes.
 */
package com.lanbelor.xds.repository.handler.impl.misc;

/**
 * Metadata of one stored document, as kept in table repuris.
 */
public class RepUriData
{
  private String docuid;
  private String docmime;
  private String repuid;
  /**
   * Store mode key of the store that holds the bytes; StorageFactory picks the reading store by
   * it.
   */
  private String storefrm;
  private String storekey;
  private String docPath;
  /**
   * Size of the stored form, token and its 4-byte length included: a 100-byte document with a
   * 20-byte token gives 124.
   */
  private int docsize;
  /**
   * When set, the bytes are in the token-prefixed stored form; ReadDataImpl tests it for null.
   */
  private String docDigestAlgorithm;
  private String docDataDigest;
  private String lastModified;
  /**
   * Read and written only through its accessors here; it is kept in the row with the other fields.
   */
  private String compressFormat;

  public String getDocuid() { return docuid; }
  public void setDocuid(String docuid) { this.docuid = docuid; }
  public String getDocmime() { return docmime; }
  public void setDocmime(String docmime) { this.docmime = docmime; }
  public String getRepuid() { return repuid; }
  public void setRepuid(String repuid) { this.repuid = repuid; }
  public String getStorefrm() { return storefrm; }
  public void setStorefrm(String storefrm) { this.storefrm = storefrm; }
  public String getStorekey() { return storekey; }
  public void setStorekey(String storekey) { this.storekey = storekey; }
  public String getDocPath() { return docPath; }
  public void setDocPath(String docPath) { this.docPath = docPath; }
  public int getDocsize() { return docsize; }
  public void setDocsize(int docsize) { this.docsize = docsize; }
  public String getDocDigestAlgorithm() { return docDigestAlgorithm; }
  public void setDocDigestAlgorithm(String docDigestAlgorithm) { this.docDigestAlgorithm = docDigestAlgorithm; }
  public String getDocDataDigest() { return docDataDigest; }
  public void setDocDataDigest(String docDataDigest) { this.docDataDigest = docDataDigest; }
  public String getLastModified() { return lastModified; }
  public void setLastModified(String lastModified) { this.lastModified = lastModified; }
  public String getCompressFormat() { return compressFormat; }
  public void setCompressFormat(String compressFormat) { this.compressFormat = compressFormat; }
}
