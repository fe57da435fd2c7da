/*
 * Runs JUnit checks against a servlet served from the webapp directory by an embedded Jetty
 * server, started once before all tests and stopped after them. Each test reads pages through
 * page, which requires status 200. The benchmark walk follows each Next Page link in order, so the
 * session cookie kept by the client carries stored attributes from one request to the next.
 */
package test.webperfcenter.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Starts Jetty on a free port with the real web.xml and fetches pages over HTTP, keeping the session cookie
public class ContainerBenchmarkTest
{
  private static Server server;
  private static String base;

  /**
   * JUnit builds a fresh instance, and so an empty cookie store, for each test method, so sessions
   * do not carry over between tests.
   */
  private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  @BeforeClass
  public static void startServer() throws Exception
  {
    // Port 0 lets the OS pick a free port.
    server = new Server(0);
    server.setHandler(new WebAppContext("src/main/webapp", "/"));
    server.start();
    // The bound port is only known after start, so this must follow server.start().
    base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
  }

  @AfterClass
  public static void stopServer() throws Exception
  {
    server.stop();
  }

  private HttpResponse<byte[]> fetch(String path) throws Exception
  {
    return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  private String page(String path) throws Exception
  {
    HttpResponse<byte[]> response = fetch(path);
    assertEquals(200, response.statusCode());
    // ISO-8859-1 maps each byte to one char, so body.length() equals the byte length the tests
    // compare.
    return new String(response.body(), "ISO-8859-1");
  }

  private static String nextLink(String body)
  {
    Matcher matcher = Pattern.compile("<A HREF=\"([^\"]*)\">Next Page</A>").matcher(body);
    // The whole body is the failure message, so a missing link shows what came back.
    assertTrue(body, matcher.find());
    return matcher.group(1);
  }

  @Test
  public void helpPageWithoutScenario() throws Exception
  {
    assertTrue(page("/ContainerBenchmark").contains("You didn't specify which scenario to benchmark!"));
  }

  @Test
  public void benchmarkWalkKeepsSessionAttributesAndPageLengths() throws Exception
  {
    // Expected byte lengths of pages 0 to 4.
    int[] lengths = {60000, 40000, 20000, 20000, 20000};
    String path = "/ContainerBenchmark?Scenario=1&Page=0";
    for(int pagenum = 0; pagenum < lengths.length; pagenum++)
    {
      String body = page(path);
      assertEquals(path, lengths[pagenum], body.length());
      for(int stored = 0; stored <= pagenum; stored++)
      {
        // Attribute k holds (k+1)*10 bytes, so page 2 must list 0=(10 bytes), 1=(20 bytes) and
        // 2=(30 bytes), which only works if the session cookie was sent back.
        assertTrue(body.contains("<LI>" + stored + "=(" + (stored + 1) * 10 + " bytes)</LI>"));
      }
      if(pagenum < lengths.length - 1)
      {
        path = nextLink(body);
        assertEquals("/ContainerBenchmark?Scenario=1&Page=" + (pagenum + 1), path);
      }
      else
      {
        assertTrue(body.contains("Last page!"));
      }
    }
  }

  @Test
  public void badInputAnswersOops() throws Exception
  {
    // The servlet's error text shows the quotes escaped as &quot;.
    assertTrue(page("/ContainerBenchmark?Scenario=x").contains("Oops!: For input string: &quot;x&quot;"));
    assertTrue(page("/ContainerBenchmark?Scenario=3").contains("Oops!: unknown scenario 3"));
    assertTrue(page("/ContainerBenchmark?Scenario=0&Page=1").contains("Oops!: unknown page 1"));
  }

  @Test
  public void imagesOnServesReferenceImagesOfTheirNamedSize() throws Exception
  {
    String body = page("/ContainerBenchmark?Scenario=1&Page=1&ImagesOn=true");
    assertEquals(40000, body.length());
    assertEquals("/ContainerBenchmark?Scenario=1&Page=2&ImagesOn=true", nextLink(body));
    // Group 2 is the number before "b-" in the image name, which must equal the fetched image's
    // size in bytes.
    Matcher image = Pattern.compile("<IMG SRC=\"(/resources/(\\d+)b-\\d+\\.png)\">").matcher(body);
    int count = 0;
    while(image.find())
    {
      HttpResponse<byte[]> response = fetch(image.group(1));
      assertEquals(image.group(1), 200, response.statusCode());
      assertEquals(image.group(1), Integer.parseInt(image.group(2)), response.body().length);
      count++;
    }
    assertEquals(7, count);
  }
}
