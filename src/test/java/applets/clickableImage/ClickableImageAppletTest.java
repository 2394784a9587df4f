package applets.clickableImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import applets.AppletHost;
import applets.MessageUtilities;

import com.sun.net.httpserver.HttpServer;

import java.awt.event.MouseEvent;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClickableImageAppletTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private final Locale locale = new Locale("en", "US");
  private HttpServer server;
  private String answer;
  private String query;
  private AppletHost host;

  @After
  public void tearDown() {
    host.frame.dispose();
    if (server != null) {
      server.stop(0);
    }
  }

  private String serve(String answerText) throws Exception {
    answer = answerText;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/modules/util.PersistResponse", exchange -> {
      query = exchange.getRequestURI().getRawQuery();
      byte[] body = (answer + "\n").getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  /** Starts the applet in select mode and, once its picture is loaded, clicks at 70,30 in region 2. */
  private ClickableImageApplet clickSecondRegion(String baseURL) throws Exception {
    host = new AppletHost(null, "mode", "select", "id", "17", "clickable.image.response", "q3",
        "baseURL", baseURL, "region.1", "0,0,40,0,40,40,0,40", "region.2", "50,0,90,0,90,40,50,40",
        "imageURL", AppletHost.writePicture(folder.newFile(), 100, 50).toURI().toString());
    ClickableImageApplet applet = host.start(new ClickableImageApplet(), 150, 100);
    String ready = MessageUtilities.getMessage(locale, "ClickableImageApplet.LoadingStatus.MakeSelection");
    for (int i = 0; i < 100 && !ready.equals(host.status); i++) {
      Thread.sleep(50);
    }
    applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_MOVED, 0, 0, 70, 30, 0, false));
    applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_RELEASED, 0, 0, 70, 30, 1, false));
    return applet;
  }

  private String text(String key) {
    return MessageUtilities.getMessage(locale, "ClickableImageApplet.LoadingStatus." + key);
  }

  @Test
  public void clickInARegionIsRecorded() throws Exception {
    ClickableImageApplet applet = clickSecondRegion(serve("OK"));
    assertEquals("slash=/&clickable.image.response=q3&response=70,30&id=17", query);
    assertEquals(text("SelectionRecorded"), host.status);
    assertEquals(applet.regions.elementAt(1), applet.activeRegion);
  }

  @Test
  public void serverFailuresAreShown() throws Exception {
    clickSecondRegion(serve("ERROR"));
    assertEquals(text("UnexpectedServerResponse"), host.status);
    host.frame.dispose();

    ClickableImageApplet applet = clickSecondRegion("http://127.0.0.1:1/");
    assertEquals(text("SelectionNotRecorded"), host.status);
    assertNull(applet.activeRegion);
  }
}
