/*
 * Bundles one outgoing MIME part (data handler, content type and bare id), which XdsService writes
 * after the SOAP envelope.
 */
package com.lanbelor.soap.parameter;

import jakarta.activation.DataHandler;

/**
 * One MIME part of a SOAP message: the data, its type and its id.
 */
public class SoapAttachment
{
  private final DataHandler attachment;
  private final String mimeType;
  private final String id;

  public SoapAttachment(DataHandler attachment, String mimeType, String id)
  {
    this.attachment = attachment;
    this.mimeType = mimeType;
    this.id = id;
  }

  public DataHandler getAttachment()
  {
    return attachment;
  }

  public String getMimeType()
  {
    return mimeType;
  }

  /** The id in angle brackets, as the Content-ID header carries it. */
  public String getContentID()
  {
    // Example: id abc becomes <abc>. Pass the id without brackets, since they are added here.
    return "<" + id + ">";
  }
}
