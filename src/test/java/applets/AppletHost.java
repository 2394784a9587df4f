package applets;

import applets.util.WarningDialog;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * The tests' host for an applet, as the browser's plug-in is: it answers the page's parameters,
 * keeps the last status and the documents shown, and puts the applet in a frame before init().
 */
public class AppletHost implements AppletStub, AppletContext {

  public final Map<String, String> params = new HashMap<String, String>();
  public final Vector<URL> documents = new Vector<URL>();
  public volatile String status;
  public final Frame frame = new Frame();
  private final URL base;

  public AppletHost(URL base, String... pairs) {
    this.base = base;
    for (int i = 0; i < pairs.length; i += 2) {
      params.put(pairs[i], pairs[i+1]);
    }
  }

  public <A extends Applet> A start(A applet, int width, int height) {
    applet.setStub(this);
    frame.add(applet);
    frame.setSize(width, height);
    frame.setVisible(true);
    applet.init();
    frame.validate();
    return applet;
  }

  /** Writes a blank picture of that size as the PNG file, for an applet's imageURL. */
  public static File writePicture(File file, int width, int height) throws IOException {
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    return file;
  }

  /** Whether a WarningDialog is showing with message as its first line. */
  public static boolean warningShown(String message) {
    for (Window window : Window.getWindows()) {
      if (window instanceof WarningDialog && window.isShowing()
          && message.equals(((Label) ((Panel) window.getComponent(0)).getComponent(0)).getText())) {
        return true;
      }
    }
    return false;
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return base; }
  public URL getCodeBase() { return base; }
  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {}

  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return null; }
  public void showDocument(URL url) { documents.add(url); }
  public void showDocument(URL url, String target) { documents.add(url); }
  public void showStatus(String status) { this.status = status; }
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
