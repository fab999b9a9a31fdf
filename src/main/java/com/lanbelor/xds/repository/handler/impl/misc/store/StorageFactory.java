/*
 * Chooses a StoreData subclass by comparing a mode string with each class's IdentStoreModeKey. For
 * storing, the string is the configured StoreMode; for reading, it is the storefrm kept with a
 * document, so a document is read by the kind of store that wrote it.
 */
package com.lanbelor.xds.repository.handler.impl.misc.store;

import com.lanbelor.xds.repository.handler.impl.misc.RepUriData;
import com.lanbelor.xds.utils.base.IdentC;
import com.lanbelor.xds.utils.config.ConfigKeys;

/**
 * Makes the store that the configuration names, or the one that holds a stored document.
 */
public class StorageFactory
{
  public static boolean isIntegratedSourceRepository(IdentC ident)
  {
    return ident.getAttrValBool(ConfigKeys.IntegratedSourceRepository, false);
  }

  public static StoreData createStorageHandl(IdentC ident) throws Exception
  {
    // Without a StoreMode setting, the database store is used.
    String storeMode = ident.getAttrVal(ConfigKeys.StoreMode, DBStoreData.IdentStoreModeKey);
    if (DBStoreData.IdentStoreModeKey.equals(storeMode))
      return new DBStoreData(StoreData.MODE_STORE, ident);
    if (HCAPStoreData.IdentStoreModeKey.equals(storeMode))
      return new HCAPStoreData(StoreData.MODE_STORE, ident);
    if (SunStoreData.IdentStoreModeKey.equals(storeMode))
      return new SunStoreData(StoreData.MODE_STORE, ident);
    // A mode matching no key fails instead of falling back.
    throw new Exception("Unknown store mode:" + storeMode);
  }

  public static StoreData createStorageHandl(IdentC ident, RepUriData repdata) throws Exception
  {
    String storefrm = repdata.getStorefrm();
    if (DBStoreData.IdentStoreModeKey.equals(storefrm))
      return new DBStoreData(StoreData.MODE_READ, ident);
    if (HCAPStoreData.IdentStoreModeKey.equals(storefrm))
      return new HCAPStoreData(StoreData.MODE_READ, ident);
    if (SunStoreData.IdentStoreModeKey.equals(storefrm))
      return new SunStoreData(repdata, StoreData.MODE_READ, ident);
    throw new Exception("Unknown store form:" + storefrm + " of document " + repdata.getDocuid());
  }
}
