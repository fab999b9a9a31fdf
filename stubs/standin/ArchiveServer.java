// Stand-in (stubs/) for the HCAP and StorageTek 5800 archives: a small HTTP server on loopback that
// keeps objects in memory. PUT stores the body under the path, GET returns it (404 when absent),
// DELETE removes it. Started with a login, it answers 403 unless the request's cookie is
// hcp-ns-auth=base64(user):hex MD5(password).
// Run: java -cp target/classes standin.ArchiveServer PORT [USER PASSWORD]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ArchiveServer
{
  public static void main(String[] args) throws Exception
  {
    HttpServer server = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
    System.out.println("Archive stand-in on http://127.0.0.1:" + server.getAddress().getPort());
  }

  /** Starts the server; port 0 takes a free one. user null: no login is checked. */
  public static HttpServer start(int port, String user, String password) throws Exception
  {
    String cookie = user == null ? null : "hcp-ns-auth="
        + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)) + ":" + String.format("%032x",
        new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))));
    // Objects live only in this map and are lost when the server stops, unlike a real archive,
    // which keeps them.
    Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", ex -> {
      try (ex)
      {
        String path = ex.getRequestURI().getPath();
        if (cookie != null && !cookie.equals(ex.getRequestHeaders().getFirst("Cookie")))
          send(ex, 403, "login refused".getBytes());
        else if ("PUT".equals(ex.getRequestMethod()))
        {
          objects.put(path, ex.getRequestBody().readAllBytes());
          send(ex, 201, new byte[0]);
        }
        else if ("DELETE".equals(ex.getRequestMethod()))
          send(ex, objects.remove(path) == null ? 404 : 200, new byte[0]);
        else if (objects.containsKey(path))
          send(ex, 200, objects.get(path));
        else
          send(ex, 404, ("no object " + path).getBytes());
      }
    });
    server.start();
    return server;
  }

  private static void send(HttpExchange ex, int status, byte[] body) throws IOException
  {
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody())
    {
      out.write(body);
    }
  }
}
