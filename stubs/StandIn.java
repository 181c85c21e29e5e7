/*
 * Stand-in for the two outside servers the suite talks to, for tries and tests on this machine:
 * the euro reference-rate feed (EuroEx's "Update online") and the XML translate service (Translate).
 * It is not either real server: it serves the feed from the rates it is given and answers a
 * translation with the text it got, marked with the target language.
 * The MIDlets reach it through the JVM's HTTP proxy setting, so their URLs stay the real ones:
 *
 *   java stubs/StandIn.java PORT [CODE=RATE ...]      e.g.  java stubs/StandIn.java 8099 USD=1.0823 JPY=162.26
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -cp target/microemulator.jar:target/suite.jar org.microemu.app.Main c.Cv
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class StandIn {

  public static void main(String[] args) throws Exception {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
    StringBuilder cubes = new StringBuilder();
    for (int i = 1; i < args.length; i++) {
      String[] rate = args[i].split("=");
      cubes.append("\t\t\t<Cube currency='").append(rate[0]).append("' rate='").append(rate[1]).append("'/>\n");
    }
    // The inner Cube's time is fixed text here, whereas the real feed carries the day the rates
    // belong to.
    String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\" xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\">\n"
        + "\t<gesmes:subject>Reference rates</gesmes:subject>\n\t<Cube>\n\t\t<Cube time='stand-in'>\n"
        + cubes + "\t\t</Cube>\n\t</Cube>\n</gesmes:Envelope>\n";
    System.out.println("stand-in listening on 127.0.0.1:" + server.getLocalPort());
    while (true) {
      try (Socket s = server.accept()) {
        answer(s, feed);
      } catch (Exception e) {
        System.err.println("stand-in: " + e);
      }
    }
  }

  private static void answer(Socket s, String feed) throws Exception {
    InputStream in = s.getInputStream();
    StringBuilder head = new StringBuilder();
    int c;
    while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) head.append((char) c);
    String target = head.toString().split(" ")[1]; // absolute when proxied: http://host/path?query
    String path = target.replaceFirst("^[a-z]+://[^/]*", "");
    String query = path.indexOf('?') < 0 ? "" : path.substring(path.indexOf('?') + 1);
    path = path.replaceFirst("\\?.*", "");
    int status = 200;
    String body;
    if (path.equals("/stats/eurofxref/eurofxref-daily.xml")) {
      body = feed;
    } else if (path.equals("/api/v1/tr/translate")) {
      String lang = param(query, "lang"), text = param(query, "text");
      body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Translation code=\"200\" lang=\"" + escape(lang) + "\"><text>"
          + escape("[" + lang + "] " + text) + "</text></Translation>";
    } else {
      status = 404;
      body = "not found";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    OutputStream out = s.getOutputStream();
    out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: text/xml; charset=utf-8\r\n"
        + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    out.write(bytes);
    out.flush();
  }

  private static String param(String query, String name) throws Exception {
    for (String pair : query.split("&"))
      if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
    return "";
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }
}
