/*
 * Stand-in for the web page and the browser's Java plug-in, the applets' host. Run as
 *
 *   java -cp target/classes stubs/AppletViewer.java <applet class> <width> <height> [name=value ...]
 *
 * It creates the applet, answers getParameter from the name=value pairs (codebase=... is the
 * tag's code base attribute), shows the applet in a frame of that size with a status line under
 * it, calls init() and then start() on a thread of its own; closing the window calls stop() and
 * destroy(). Each line read from standard input names a public method of the applet without
 * arguments, which is called as the page's script would call it. showStatus and the server's
 * answer to showDocument are printed on standard output.
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext {

  private final Map<String, String> params = new HashMap<String, String>();
  private final Label statusLine = new Label();
  private URL documentBase;
  private URL codeBase;

  public static void main(String[] args) throws Exception {
    AppletViewer viewer = new AppletViewer();
    for (int i = 3; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      viewer.params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    viewer.documentBase = new File("").getAbsoluteFile().toURI().toURL();
    String codeBase = viewer.params.get("codebase");
    viewer.codeBase = codeBase != null ? new URL(codeBase) : viewer.documentBase;

    final Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    applet.setStub(viewer);
    applet.setPreferredSize(new Dimension(Integer.parseInt(args[1]), Integer.parseInt(args[2])));
    Frame frame = new Frame(args[0]);
    frame.add("Center", applet);
    frame.add("South", viewer.statusLine);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent event) {
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });
    frame.pack();
    applet.init();
    frame.validate();
    frame.setVisible(true);
    new Thread(applet::start).start();

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().length() > 0) {
        try {
          applet.getClass().getMethod(line.trim()).invoke(applet);
        } catch (Exception e) {
          System.out.println("Cannot call " + line.trim() + ": " + e);
        }
      }
    }
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return documentBase; }
  public URL getCodeBase() { return codeBase; }
  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {}

  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }

  public void showStatus(String status) {
    statusLine.setText(status);
    System.out.println("Status: " + status);
  }

  public void showDocument(URL url) {
    System.out.println("Document: " + url);
    try (InputStream in = url.openStream()) {
      System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    } catch (Exception e) {
      System.out.println("Cannot open " + url + ": " + e);
    }
  }

  public void showDocument(URL url, String target) { showDocument(url); }

  public AudioClip getAudioClip(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return null; }
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
