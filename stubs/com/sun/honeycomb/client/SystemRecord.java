// Stand-in (stubs/) for the StorageTek 5800 client library, which no registry serves: what the
// archive answers to a store.
package com.sun.honeycomb.client;

public class SystemRecord
{
  private final ObjectIdentifier oid;

  SystemRecord(ObjectIdentifier oid)
  {
    this.oid = oid;
  }

  public ObjectIdentifier getObjectIdentifier()
  {
    return oid;
  }
}
