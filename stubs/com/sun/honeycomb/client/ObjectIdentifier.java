// Stand-in (stubs/) for the StorageTek 5800 client library, which no registry serves: the
// identifier of an archived object.
package com.sun.honeycomb.client;

public class ObjectIdentifier
{
  private final String id;

  public ObjectIdentifier(String id)
  {
    this.id = id;
  }

  @Override
  public String toString()
  {
    return id;
  }
}
