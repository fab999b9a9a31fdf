/*
 * Maps each error this service can raise to the IHE XDS.b error code string it is reported with;
 * each constant name is that string with an IHE_ prefix.
 */
package com.lanbelor.exception.info;

/**
 * The IHE XDS.b errors this repository reports, each with its error code.
 */
public enum SExceptionInfoXDS
{
  IHE_XDSRepositoryMetadataError("XDSRepositoryMetadataError"),
  IHE_XDSUnknownRepositoryId("XDSUnknownRepositoryId"),
  IHE_XDSRepositoryError("XDSRepositoryError");

  private final String errorCode;

  SExceptionInfoXDS(String errorCode)
  {
    this.errorCode = errorCode;
  }

  public String getErrorCode()
  {
    return errorCode;
  }
}
