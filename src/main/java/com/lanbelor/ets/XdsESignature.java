/*
 * Builds an rs:ResponseSlotList inside an existing Retrieve Document Set response DOM. The
 * collected tokens become the text of one rim:Value, and each addition is logged through the STL
 * given at construction.
 */
package com.lanbelor.ets;

import com.lanbelor.translog.log.msg.STL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Adds the collected signature tokens to a Retrieve Document Set response.
 */
public class XdsESignature
{
  private static final String RS = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
  private static final String RIM = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";

  private final STL stl;

  public XdsESignature(STL stl)
  {
    this.stl = stl;
  }

  /**
   * Appends to the response's rs:RegistryResponse an rs:ResponseSlotList with one slot named
   * slotName holding the tokens. Without tokens nothing is added unless addEmptySlot is set.
   */
  public void appendRetrieveResponseXmlWithResponseSlotList(Document doc, StringBuffer tokens, String slotName, boolean addEmptySlot)
  {
    // An empty buffer adds nothing by default. With addEmptySlot the slot is still written, and
    // its value is then empty text.
    if (tokens.length() == 0 && !addEmptySlot)
      return;
    // Takes the first rs:RegistryResponse in the document. The new list goes at its end, after any
    // children it already has.
    Element registryResponse = (Element) doc.getElementsByTagNameNS(RS, "RegistryResponse").item(0);
    Element slotList = doc.createElementNS(RS, "rs:ResponseSlotList");
    Element slot = doc.createElementNS(RIM, "rim:Slot");
    slot.setAttribute("name", slotName);
    Element valueList = doc.createElementNS(RIM, "rim:ValueList");
    Element value = doc.createElementNS(RIM, "rim:Value");
    // All tokens become one text node; the buffer is not split into several rim:Value elements.
    value.setTextContent(tokens.toString());
    valueList.appendChild(value);
    slot.appendChild(valueList);
    slotList.appendChild(slot);
    registryResponse.appendChild(slotList);
    stl.debug("ResponseSlotList " + slotName + " added");
  }
}
