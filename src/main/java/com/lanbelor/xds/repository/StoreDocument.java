/*
 * Command-line tool that writes a file into the configured store, in the same stored form the
 * service reads, then records its metadata so that a later retrieve finds it.
 */
package com.lanbelor.xds.repository;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.repository.handler.impl.misc.RepUriData;
import com.lanbelor.xds.repository.handler.impl.misc.esig.WriteDataImpl;
import com.lanbelor.xds.repository.handler.impl.misc.persist.PersistenceHandler;
import com.lanbelor.xds.repository.handler.impl.misc.store.StorageFactory;
import com.lanbelor.xds.utils.base.IdentC;
import com.lanbelor.xds.utils.config.ConfigKeys;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;

/**
 * The README's example: stores a document with the service's configuration so that the service
 * can retrieve it. Arguments: FILE DOCUMENT_UNIQUE_ID MIME_TYPE [TOKEN_FILE]
 */
public class StoreDocument
{
  public static void main(String[] args) throws Exception
  {
    IdentC ident = new IdentC(new STL(StoreDocument.class.getName()), IdentC.loadConfig());
    byte[] document = Files.readAllBytes(Paths.get(args[0]));
    // The optional fourth argument is a token file; without it the document is stored with an
    // empty token.
    byte[] token = args.length > 3 ? Files.readAllBytes(Paths.get(args[3])) : null;
    String repuid = ident.getAttrVal(ConfigKeys.RepositoryUniqueId, null);
    // store fills in size, SHA-1, ids, mime and time; patID and mdCreationTime are null and
    // alreadyExists is false here.
    RepUriData repdata = StorageFactory.createStorageHandl(ident).store(new WriteDataImpl(document, token),
        args[1], repuid, args[2], Instant.now().toString(), null, false, null);
    // The metadata row is inserted only after the bytes are stored, so an exception from store
    // leaves no row.
    PersistenceHandler.getPersistHandler(ident).insert(repdata);
    System.out.println("Stored " + args[1] + " (" + document.length + " bytes, " + repdata.getStorefrm() + ") in repository " + repuid);
  }
}
