/*
 * Carries a message, an optional cause, the SExceptionInfoXDS that picks the IHE error code
 * reported for the failure, and a cfgInfo text naming the configuration context.
 */
package com.lanbelor.exception;

import com.lanbelor.exception.info.SExceptionInfoXDS;

/**
 * A failure that the service reports as the IHE error of its SExceptionInfoXDS.
 */
public class SException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * XdsService turns its getErrorCode() into the errorCode of the RegistryError it returns.
   */
  private final SExceptionInfoXDS info;
  private final String cfgInfo;

  public SException(SExceptionInfoXDS info, String message, String cfgInfo)
  {
    // Delegates with a null cause.
    this(info, message, cfgInfo, null);
  }

  public SException(SExceptionInfoXDS info, String message, String cfgInfo, Throwable cause)
  {
    super(message, cause);
    this.info = info;
    this.cfgInfo = cfgInfo;
  }

  public SExceptionInfoXDS getInfo()
  {
    return info;
  }

  /** Where in the configuration the failure happened. */
  public String getCfgInfo()
  {
    return cfgInfo;
  }
}
