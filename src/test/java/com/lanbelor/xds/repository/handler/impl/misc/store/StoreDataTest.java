package com.lanbelor.xds.repository.handler.impl.misc.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.repository.handler.impl.misc.RepUriData;
import com.lanbelor.xds.repository.handler.impl.misc.RepeatableInputDataSource;
import com.lanbelor.xds.repository.handler.impl.misc.esig.WriteDataImpl;
import com.lanbelor.xds.repository.handler.impl.misc.persist.PersistenceHandler;
import com.lanbelor.xds.utils.base.IdentC;
import com.lanbelor.xds.utils.config.ConfigKeys;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ArchiveServer;

class StoreDataTest
{
  private static HttpServer hcap;
  private static HttpServer sun;

  @BeforeAll
  static void startArchives() throws Exception
  {
    // The MD5 of "secret11" starts with a zero digit, which the login cookie must keep.
    hcap = ArchiveServer.start(0, "user", "secret11");
    sun = ArchiveServer.start(0, null, null);
  }

  @AfterAll
  static void stopArchives()
  {
    hcap.stop(0);
    sun.stop(0);
  }

  /**
   * Arguments come in key, value pairs. For example, ident(StoreMode, x) adds just StoreMode=x to
   * the JDBC URL. An odd count makes the loop read past the end of the array.
   */
  private static IdentC ident(String... keysAndValues)
  {
    Properties config = new Properties();
    config.setProperty(ConfigKeys.JdbcUrl, "jdbc:h2:mem:store;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:repository-schema.sql'");
    for (int i = 0; i < keysAndValues.length; i += 2)
      config.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    return new IdentC(new STL("test"), config);
  }

  /** Stores a document with a token in the configured store and reads both back as retrieve does. */
  private static RepUriData roundTrip(IdentC ident, String uid) throws Exception
  {
    byte[] doc = ("document " + uid).getBytes();
    RepUriData stored = StorageFactory.createStorageHandl(ident)
        .store(new WriteDataImpl(doc, "token".getBytes()), uid, "rep", "text/plain", "now", null, false, null);
    // The store call returns the metadata, and insert writes it to the database, so fetchRepData
    // below finds it under uid and "rep".
    PersistenceHandler.getPersistHandler(ident).insert(stored);
    RepUriData repdata = PersistenceHandler.getPersistHandler(ident).fetchRepData(uid, "rep");
    RepeatableInputDataSource source = new RepeatableInputDataSource(ident, repdata);
    try (InputStream in = source.getInputStream())
    {
      assertArrayEquals(doc, in.readAllBytes());
    }
    // The token handed to the store comes back as the signature data of the source.
    assertArrayEquals("token".getBytes(), source.getSignatureData());
    return repdata;
  }

  @Test
  void dbStoreReturnsAndDeletes() throws Exception
  {
    IdentC ident = ident(ConfigKeys.StoreMode, DBStoreData.IdentStoreModeKey);
    RepUriData repdata = roundTrip(ident, "db.1");
    StoreData store = StorageFactory.createStorageHandl(ident, repdata);
    store.delete(repdata);
    // Once deleted, the document must no longer be readable from the store.
    assertThrows(Exception.class, () -> store.getInputStream(repdata));
  }

  @Test
  void hcapStoreReturnsOnlyWhatWasStored() throws Exception
  {
    IdentC ident = ident(ConfigKeys.StoreMode, HCAPStoreData.IdentStoreModeKey, ConfigKeys.HCAPLoginValue, "user/secret11",
        ConfigKeys.SunStorageTekNode, "http://127.0.0.1:" + hcap.getAddress().getPort() + "/hcap");
    RepUriData repdata = roundTrip(ident, "hcap.1");
    StoreData store = StorageFactory.createStorageHandl(ident, repdata);

    // A size one byte larger than what was stored must make the read fail with Readsize. The size
    // is restored afterwards so that the next check fails only on the digest.
    repdata.setDocsize(repdata.getDocsize() + 1);
    assertTrue(assertThrows(Exception.class, () -> store.getInputStream(repdata)).getMessage().contains("Readsize"));
    repdata.setDocsize(repdata.getDocsize() - 1);
    // A digest the stored bytes do not have must make the read fail with MD5 is different.
    repdata.setDocDataDigest("0000000000000000000000000000000000000000");
    assertTrue(assertThrows(Exception.class, () -> store.getInputStream(repdata)).getMessage().contains("MD5 is different"));
  }

  @Test
  void sunStoreReturnsAndDeletes() throws Exception
  {
    IdentC ident = ident(ConfigKeys.StoreMode, SunStoreData.IdentStoreModeKey, ConfigKeys.SunStorageTekNode, "127.0.0.1",
        ConfigKeys.SunStorageTekPort, String.valueOf(sun.getAddress().getPort()));
    RepUriData repdata = roundTrip(ident, "sun.1");
    StoreData store = StorageFactory.createStorageHandl(ident, repdata);
    store.delete(repdata);
    assertThrows(Exception.class, () -> store.getInputStream(repdata));
  }

  @Test
  void persistHandlerRefusesEmptyKeys()
  {
    // ident() with no pairs sets only the JDBC URL.
    PersistenceHandler<?> handler = PersistenceHandler.getPersistHandler(ident());
    // An empty document uid and a null repository uid must both be refused, each with a message
    // that names the missing key.
    assertTrue(assertThrows(Exception.class, () -> handler.fetchRepData("", "rep")).getMessage().contains("<docuid>"));
    assertTrue(assertThrows(Exception.class, () -> handler.fetchRepData("doc", null)).getMessage().contains("<repuid>"));
  }
}
