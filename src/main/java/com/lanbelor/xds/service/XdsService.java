/*
 * Servlet that answers SOAP 1.2 Retrieve Document Set requests. doPost reads the whole body, takes
 * the root part when the request is multipart/related, parses the first element of the SOAP Body
 * and hands it to RepositoryRetrieveDocument, which fills the attachment list. The answer goes
 * back in the same packaging as the request; an SException becomes a RegistryError response with
 * status 200, other failures a SOAP fault. The configuration loaded once in init is shared by all
 * requests, while each request gets its own IdentC and STL.
 */
package com.lanbelor.xds.service;

import com.lanbelor.exception.SException;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.repository.handler.impl.RepositoryRetrieveDocument;
import com.lanbelor.xds.utils.base.IdentC;
import com.lanbelor.xds.utils.config.ConfigKeys;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The SOAP 1.2 endpoint of an XDS service: answers Retrieve Document Set (ITI-43) requests, plain
 * or MTOM/XOP.
 */
public class XdsService extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
  private static final String WSA = "http://www.w3.org/2005/08/addressing";
  private static final String XDSB = "urn:ihe:iti:xds-b:2007";
  private static final String RS = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
  /**
   * Content-ID of the envelope part in XOP responses; the start parameter of the Content-Type
   * refers to it.
   */
  private static final String ROOT_ID = "<root.message@xds.repository>";

  /**
   * Set in init and only read afterwards; every request's IdentC is built from it.
   */
  private Properties config;

  /** A failing start keeps the service unavailable. */
  @Override
  public void init() throws ServletException
  {
    STL stl = new STL(getClass().getName());
    try
    {
      serviceStart(stl);
    }
    catch (Throwable t)
    {
      stl.error(t);
      // The failure is logged first, and the ServletException keeps the cause and its message.
      throw new ServletException("Start of " + getClass().getSimpleName() + " refused: " + t.getMessage(), t);
    }
  }

  /**
   * Protected so that a subclass can add start-up work; any Throwable it throws fails init.
   */
  protected void serviceStart(STL stl) throws Throwable
  {
    config = IdentC.loadConfig();
    stl.info("Configuration loaded, repository " + config.getProperty(ConfigKeys.RepositoryUniqueId));
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
  {
    // Each request gets its own IdentC and STL over the shared configuration.
    IdentC ident = new IdentC(new STL(getClass().getName()), config);
    String contentType = String.valueOf(req.getContentType());
    // String.valueOf turns a missing content type into the text null, which is not multipart, so
    // the body is parsed as plain SOAP.
    boolean useXOP = contentType.toLowerCase().startsWith("multipart/related");
    try
    {
      // The whole body is held in memory, since the XOP root must be cut out of it before parsing.
      byte[] body = req.getInputStream().readAllBytes();
      // For XOP only the root part is parsed; attachments sent by the client are not read.
      Element request = _soapBodyContent(useXOP ? _rootPart(body, contentType) : body);
      // Anything but an xds-b RetrieveDocumentSetRequest is treated as a client error and answered
      // below with a 400 Sender fault.
      if (!XDSB.equals(request.getNamespaceURI()) || !"RetrieveDocumentSetRequest".equals(request.getLocalName()))
        throw new IllegalArgumentException("Unsupported request " + request.getLocalName());
      List<SoapAttachment> attachments = new ArrayList<SoapAttachment>();
      Element answer;
      try
      {
        // The repository id comes from the configuration. RepositoryRetrieveDocument adds any MIME
        // parts to attachments and returns the response document.
        answer = new RepositoryRetrieveDocument().retrieve(request, useXOP, ident,
            ident.getAttrVal(ConfigKeys.RepositoryUniqueId, null), attachments).getDocumentElement();
      }
      catch (SException se)
      {
        // Business failures are logged at INFO with their code and configuration context, not as
        // errors.
        ident.getStl().info(se.getInfo().getErrorCode() + ": " + se.getMessage() + " (" + se.getCfgInfo() + ")");
        answer = _registryError(se);
        // Parts collected before the failure are dropped, so the error response carries no
        // attachments.
        attachments.clear();
      }
      // Registry errors still go out as HTTP 200; the failure is in the RegistryResponse status.
      _write(resp, 200, _envelope(answer, "urn:ihe:iti:2007:RetrieveDocumentSetResponse"), useXOP, attachments);
    }
    catch (Exception e)
    {
      ident.getStl().error(e);
      // Parse errors and rejected requests are the sender's fault (400), everything else the
      // receiver's (500). Example: malformed XML throws SAXException, giving 400 with soap:Sender.
      boolean sender = e instanceof SAXException || e instanceof IllegalArgumentException;
      try
      {
        // Faults are always written as a plain SOAP message, even for an XOP request.
        _write(resp, sender ? 400 : 500, _envelope(_fault(sender, String.valueOf(e.getMessage())),
            WSA + "/soap/fault"), false, List.of());
      }
      catch (Exception e2)
      {
        // If even the fault cannot be written, the container receives the failure as an
        // IOException.
        throw new IOException(e2);
      }
    }
    finally
    {
      try
      {
        // Runs on every path, so the request's IdentC is committed and closed; a failure here is
        // only logged.
        ident.commitAndClose();
      }
      catch (Exception e)
      {
        ident.getStl().error(e);
      }
    }
  }

  /** The envelope of an MTOM/XOP package: the first part, the root. */
  private static byte[] _rootPart(byte[] body, String contentType)
  {
    // Takes the boundary, quoted or not, up to a quote or semicolon; for example, boundary="B1";
    // type=x yields B1.
    Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
    if (!m.find())
      throw new IllegalArgumentException("multipart/related without boundary");
    // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets into body.
    String text = new String(body, StandardCharsets.ISO_8859_1);
    String delimiter = "--" + m.group(1);
    int start = text.indexOf(delimiter);
    // The first blank line after the first delimiter ends the root part's headers.
    int headersEnd = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
    // The part ends at the CRLF before the next delimiter; that CRLF belongs to the delimiter, not
    // to the content.
    int end = headersEnd < 0 ? -1 : text.indexOf("\r\n" + delimiter, headersEnd);
    if (end < 0)
      throw new IllegalArgumentException("Malformed multipart/related request");
    // Example: delimiter at 0, header end at 40, next CRLF plus delimiter at 500; bytes 44 to 499
    // are returned.
    return Arrays.copyOfRange(body, headersEnd + 4, end);
  }

  private static Element _soapBodyContent(byte[] xml) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for the getElementsByTagNameNS lookup and for the namespace
    // check in doPost.
    factory.setNamespaceAware(true);
    Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    // Only the first SOAP 1.2 Body in the document is used.
    Node body = doc.getElementsByTagNameNS(SOAP12, "Body").item(0);
    if (body == null)
      throw new IllegalArgumentException("No SOAP 1.2 Body");
    // Skips whitespace text and comments; the first element child is taken as the request.
    for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element)
        return (Element) n;
    throw new IllegalArgumentException("Empty SOAP Body");
  }

  private static Document _newDocument() throws Exception
  {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
  }

  private static Element _registryError(SException se) throws Exception
  {
    Document doc = _newDocument();
    Element response = doc.createElementNS(XDSB, "RetrieveDocumentSetResponse");
    Element registryResponse = doc.createElementNS(RS, "rs:RegistryResponse");
    // Failure status with one error, whose errorCode comes from the SExceptionInfoXDS and whose
    // codeContext comes from the message.
    registryResponse.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
    Element errorList = doc.createElementNS(RS, "rs:RegistryErrorList");
    Element error = doc.createElementNS(RS, "rs:RegistryError");
    error.setAttribute("errorCode", se.getInfo().getErrorCode());
    // A null message becomes the text null.
    error.setAttribute("codeContext", String.valueOf(se.getMessage()));
    error.setAttribute("severity", "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error");
    errorList.appendChild(error);
    registryResponse.appendChild(errorList);
    response.appendChild(registryResponse);
    doc.appendChild(response);
    return response;
  }

  private static Element _fault(boolean sender, String reason) throws Exception
  {
    Document doc = _newDocument();
    Element fault = doc.createElementNS(SOAP12, "soap:Fault");
    Element code = doc.createElementNS(SOAP12, "soap:Code");
    Element value = doc.createElementNS(SOAP12, "soap:Value");
    // The value is a QName; its soap prefix is bound by the SOAP element names created in this
    // document.
    value.setTextContent(sender ? "soap:Sender" : "soap:Receiver");
    code.appendChild(value);
    Element reasonEl = doc.createElementNS(SOAP12, "soap:Reason");
    Element text = doc.createElementNS(SOAP12, "soap:Text");
    // SOAP 1.2 requires xml:lang on soap:Text; setting it in the XML namespace makes it serialize
    // with the xml prefix.
    text.setAttributeNS(XMLConstants.XML_NS_URI, "xml:lang", "en");
    text.setTextContent(reason);
    reasonEl.appendChild(text);
    fault.appendChild(code);
    fault.appendChild(reasonEl);
    doc.appendChild(fault);
    return fault;
  }

  private static Document _envelope(Element content, String action) throws Exception
  {
    Document doc = _newDocument();
    Element envelope = doc.createElementNS(SOAP12, "soap:Envelope");
    Element header = doc.createElementNS(SOAP12, "soap:Header");
    Element actionEl = doc.createElementNS(WSA, "wsa:Action");
    actionEl.setTextContent(action);
    header.appendChild(actionEl);
    Element body = doc.createElementNS(SOAP12, "soap:Body");
    // The content belongs to another DOM document, so importNode deep-copies it before it is
    // appended.
    body.appendChild(doc.importNode(content, true));
    envelope.appendChild(header);
    envelope.appendChild(body);
    doc.appendChild(envelope);
    return doc;
  }

  /** Plain: the envelope. XOP: multipart/related, the envelope first, then one part per attachment. */
  private static void _write(HttpServletResponse resp, int status, Document envelope, boolean useXOP, List<SoapAttachment> attachments) throws Exception
  {
    ByteArrayOutputStream xml = new ByteArrayOutputStream();
    // The envelope is serialized completely before the status is set, so a transform failure
    // happens before anything is written to the response.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(envelope), new StreamResult(xml));
    resp.setStatus(status);
    OutputStream out = resp.getOutputStream();
    if (!useXOP)
    {
      resp.setContentType("application/soap+xml; charset=UTF-8");
      xml.writeTo(out);
      return;
    }
    // A random boundary per response keeps it from appearing in the content.
    String boundary = "MIMEBoundary_" + UUID.randomUUID();
    // start names the envelope part by ROOT_ID, and start-info gives the SOAP content type of that
    // XOP root.
    resp.setContentType("multipart/related; boundary=\"" + boundary + "\"; type=\"application/xop+xml\"; start=\""
        + ROOT_ID + "\"; start-info=\"application/soap+xml\"");
    _writePart(out, boundary, "application/xop+xml; charset=UTF-8; type=\"application/soap+xml\"", ROOT_ID,
        new ByteArrayInputStream(xml.toByteArray()));
    for (SoapAttachment att : attachments)
      _writePart(out, boundary, att.getMimeType(), att.getContentID(), att.getAttachment().getInputStream());
    // The closing delimiter, with two trailing hyphens, ends the package.
    out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
  }

  private static void _writePart(OutputStream out, String boundary, String type, String id, InputStream in) throws IOException
  {
    out.write(("\r\n--" + boundary + "\r\nContent-Type: " + type + "\r\nContent-Transfer-Encoding: binary\r\nContent-ID: "
        + id + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    // Each attachment stream is closed after copying, even when copying fails.
    try (in)
    {
      in.transferTo(out);
    }
  }
}
