/*
 * Checks the retrieve servlet end to end. Before any test runs, it writes a temporary
 * configuration that points at an in-memory H2 database and stores two documents with
 * StoreDocument. It then starts Jetty on a free loopback port with the servlet at /xds. Each test
 * posts a SOAP RetrieveDocumentSetRequest, which the helpers build as a string, and examines the
 * answer, either parsed as namespace-aware XML or as raw text for MTOM. The cases covered are
 * ordered responses, MTOM parts, the time stamp token slot, registry errors, SOAP faults and the
 * refused start.
 */
package com.lanbelor.xds.repository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.xds.utils.base.IdentC;

import jakarta.servlet.ServletException;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XdsRepositoryServiceTest
{
  /**
   * The repository id written into the configuration. Requests that name it are answered, while a
   * request for 9.9.9 gets XDSUnknownRepositoryId.
   */
  private static final String REP = "1.3.6.1.4.1.21367.2010.1.2.1125";
  private static final String XDSB = "urn:ihe:iti:xds-b:2007";
  private static final String RS = "urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0";
  private static final String RIM = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";

  private static Server server;
  private static URI uri;

  /** Stores two documents with the README's example, the second with a token, and starts the service. */
  @BeforeAll
  static void start(@TempDir Path dir) throws Exception
  {
    Path config = dir.resolve("test.properties");
    // DB_CLOSE_DELAY=-1 keeps the H2 memory database alive after its last connection closes, so
    // the documents stored here are still there when the servlet opens its own connection. The
    // INIT script runs whenever a connection is opened.
    Files.writeString(config, "StoreMode=DB\nRepositoryUniqueId=" + REP
        + "\nJdbcUrl=jdbc:h2:mem:service;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:repository-schema.sql'\n");
    // The property is set before anything loads the configuration, so that both the stores below
    // and the servlet read this file rather than the shipped one.
    System.setProperty(IdentC.CONFIG_PROPERTY, config.toString());
    Files.writeString(dir.resolve("one.txt"), "first document");
    Files.writeString(dir.resolve("two.xml"), "<second/>");
    Files.writeString(dir.resolve("token"), "time stamp token");
    StoreDocument.main(new String[] {dir.resolve("one.txt").toString(), "doc.1", "text/plain"});
    // The fourth argument names a token file. doc.2 is stored with one and doc.1 without, which
    // storedTokenIsAnsweredInResponseSlot relies on.
    StoreDocument.main(new String[] {dir.resolve("two.xml").toString(), "doc.2", "text/xml", dir.resolve("token").toString()});

    // Port 0 lets the system choose a free port; the URI is built afterwards from the port the
    // connector actually got.
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(XdsRepositoryService.class, "/xds");
    server.setHandler(context);
    server.start();
    uri = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/xds");
  }

  @AfterAll
  static void stop() throws Exception
  {
    server.stop();
    // Cleared so that later test classes in the same JVM read the shipped configuration again.
    System.clearProperty(IdentC.CONFIG_PROPERTY);
  }

  private static String envelope(String body)
  {
    return "<s:Envelope xmlns:s='http://www.w3.org/2003/05/soap-envelope'><s:Body>" + body + "</s:Body></s:Envelope>";
  }

  private static String retrieve(String... documentRequests)
  {
    // With no arguments this builds an empty request, which must be answered with
    // XDSRepositoryMetadataError.
    return envelope("<x:RetrieveDocumentSetRequest xmlns:x='" + XDSB + "'>" + String.join("", documentRequests)
        + "</x:RetrieveDocumentSetRequest>");
  }

  private static String documentRequest(String home, String rep, String uid)
  {
    // A null home leaves out the HomeCommunityId element altogether, so the test can check that
    // the answer omits it as well.
    return "<x:DocumentRequest>" + (home == null ? "" : "<x:HomeCommunityId>" + home + "</x:HomeCommunityId>")
        + "<x:RepositoryUniqueId>" + rep + "</x:RepositoryUniqueId><x:DocumentUniqueId>" + uid
        + "</x:DocumentUniqueId></x:DocumentRequest>";
  }

  private static HttpResponse<String> post(String contentType, String body) throws Exception
  {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).header("Content-Type", contentType)
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private static Document postPlain(String body) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness, getElementsByTagNameNS finds no elements and every check below
    // would fail.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(
        post("application/soap+xml; charset=UTF-8", body).body().getBytes(StandardCharsets.UTF_8)));
  }

  private static String text(Element parent, String ns, String name)
  {
    // Returns the text of the first matching descendant in document order, or null when there is
    // none.
    return parent.getElementsByTagNameNS(ns, name).getLength() == 0 ? null
        : parent.getElementsByTagNameNS(ns, name).item(0).getTextContent();
  }

  @Test
  void plainRequestAnswersEveryDocumentInRequestOrder() throws Exception
  {
    // Only the first request carries a home community id. The answer must repeat it for that
    // document alone and keep the order of the requests.
    Document answer = postPlain(retrieve(documentRequest("urn:oid:1.2.3", REP, "doc.1"), documentRequest(null, REP, "doc.2")));
    assertEquals("urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success",
        ((Element) answer.getElementsByTagNameNS(RS, "RegistryResponse").item(0)).getAttribute("status"));
    assertEquals(2, answer.getElementsByTagNameNS(XDSB, "DocumentResponse").getLength());
    Element first = (Element) answer.getElementsByTagNameNS(XDSB, "DocumentResponse").item(0);
    Element second = (Element) answer.getElementsByTagNameNS(XDSB, "DocumentResponse").item(1);
    assertEquals("urn:oid:1.2.3", text(first, XDSB, "HomeCommunityId"));
    assertEquals(REP, text(first, XDSB, "RepositoryUniqueId"));
    assertEquals("doc.1", text(first, XDSB, "DocumentUniqueId"));
    assertEquals("text/plain", text(first, XDSB, "mimeType"));
    // In a plain, non-MTOM answer the document bytes come back inline as base64 text.
    assertEquals("first document", new String(Base64.getDecoder().decode(text(first, XDSB, "Document"))));
    assertEquals(null, text(second, XDSB, "HomeCommunityId"));
    assertEquals("doc.2", text(second, XDSB, "DocumentUniqueId"));
    assertEquals("<second/>", new String(Base64.getDecoder().decode(text(second, XDSB, "Document"))));
  }

  @Test
  void mtomRequestAnswersDocumentsAsXopParts() throws Exception
  {
    // The root part's Content-ID <root> matches the start parameter of the request's Content-Type,
    // so the service can find the SOAP envelope among the parts.
    String request = "--b1\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"application/soap+xml\"\r\n"
        + "Content-ID: <root>\r\n\r\n" + retrieve(documentRequest(null, REP, "doc.1")) + "\r\n--b1--\r\n";
    HttpResponse<String> answer = post("multipart/related; boundary=b1; type=\"application/xop+xml\"; start=\"<root>\"", request);
    String contentType = answer.headers().firstValue("Content-Type").orElse("");
    assertTrue(contentType.startsWith("multipart/related") && contentType.contains("application/xop+xml"), contentType);
    // In the MTOM answer the document is not inline. An XOP Include points to cid:doc.1, and the
    // part with Content-ID <doc.1> holds the raw bytes.
    assertTrue(answer.body().contains("Include href=\"cid:doc.1\""), answer.body());
    assertTrue(answer.body().contains("Content-ID: <doc.1>\r\n\r\nfirst document\r\n--"), answer.body());
  }

  @Test
  void storedTokenIsAnsweredInResponseSlot() throws Exception
  {
    Document answer = postPlain(retrieve(documentRequest(null, REP, "doc.2")));
    // For doc.2 the first rim Slot in the answer must be the TsTokenInfo slot.
    Element slot = (Element) answer.getElementsByTagNameNS(RIM, "Slot").item(0);
    assertEquals("TsTokenInfo", slot.getAttribute("name"));
    String value = text(slot, RIM, "Value");
    assertTrue(value.startsWith("('doc.2','") && value.endsWith("')"), value);
    byte[] token = new GZIPInputStream(new ByteArrayInputStream(
        Base64.getDecoder().decode(value.substring(10, value.length() - 2)))).readAllBytes();
    assertArrayEquals("time stamp token".getBytes(), token);

    // doc.1 was stored without a token, so its answer must contain no ResponseSlotList.
    assertEquals(0, postPlain(retrieve(documentRequest(null, REP, "doc.1"))).getElementsByTagNameNS(RS, "ResponseSlotList").getLength());
  }

  private static String errorCode(Document answer)
  {
    assertEquals("urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure",
        ((Element) answer.getElementsByTagNameNS(RS, "RegistryResponse").item(0)).getAttribute("status"));
    // A failed answer carries no DocumentResponse at all, even when some of the requested
    // documents exist.
    assertEquals(0, answer.getElementsByTagNameNS(XDSB, "DocumentResponse").getLength());
    return ((Element) answer.getElementsByTagNameNS(RS, "RegistryError").item(0)).getAttribute("errorCode");
  }

  @Test
  void failedRequestsAnswerRegistryErrorsOrFaults() throws Exception
  {
    assertEquals("XDSRepositoryMetadataError", errorCode(postPlain(retrieve())));
    assertEquals("XDSUnknownRepositoryId", errorCode(postPlain(retrieve(documentRequest(null, "9.9.9", "doc.1")))));
    // doc.1 exists but doc.unknown does not, and the whole request still fails with
    // XDSRepositoryError.
    assertEquals("XDSRepositoryError", errorCode(postPlain(retrieve(documentRequest(null, REP, "doc.1"), documentRequest(null, REP, "doc.unknown")))));

    // A SOAP body that is not a retrieve request gets HTTP 400 with a SOAP fault. A body that is
    // not XML also gets a fault, but its status is not checked.
    HttpResponse<String> otherBody = post("application/soap+xml", envelope("<x:ProvideAndRegisterDocumentSetRequest xmlns:x='" + XDSB + "'/>"));
    assertEquals(400, otherBody.statusCode());
    assertTrue(otherBody.body().contains("Fault"), otherBody.body());
    assertTrue(post("application/soap+xml", "not xml").body().contains("Fault"));
  }

  @Test
  void licenceCheckRefusesTheStart()
  {
    // With this property set, init must throw ServletException. The property is cleared in finally
    // so that the servlet the other tests start is not affected.
    System.setProperty("com.lanbelor.ELC", "true");
    try
    {
      assertThrows(ServletException.class, () -> new XdsRepositoryService().init());
    }
    finally
    {
      System.clearProperty("com.lanbelor.ELC");
    }
  }
}
