/*
 * Holds shared Slot constants, each wrapping a slot name. The Slot constructor is package-private,
 * so new slots are declared here.
 */
package com.lanbelor.xds.parser.obj;

/**
 * Names of the slots this repository reads and writes.
 */
public class XdsDoc
{
  public static final Slot T_TsTokenInfo = new Slot("TsTokenInfo");

  public static class Slot
  {
    private final String id;

    Slot(String id)
    {
      this.id = id;
    }

    public String getId()
    {
      return id;
    }
  }
}
