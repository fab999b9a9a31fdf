/*
 * Holds an attachment's data handler, id, MIME type and last-modified text in public mutable
 * fields.
 */
package com.lanbelor.xds.repository.handler.impl.misc;

import jakarta.activation.DataHandler;

public class OneAttachment 
{
  public DataHandler datahandl = null;
  public String id = null;
  public String attachMimeType = null;
  public String lastModified = null;
  
}
