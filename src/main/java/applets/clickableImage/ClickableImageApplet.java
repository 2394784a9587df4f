/*
 * Shows an image with polygon regions read from applet parameters and records the user's click on
 * a server. init parses the locale, the regions and the mode, and starts run on a new thread,
 * which loads the image and then sets gotImage; the mouse handlers act only after that flag is
 * set. In select mode, hovering highlights a region, and clicking inside one makes it active and
 * calls sendClick, which requests a PersistResponse URL and reports the outcome in the status bar.
 * In any other mode the first region is shown as the answer.
 */
package applets.clickableImage;

import applets.MessageUtilities;
import applets.util.URLEncoder;
import applets.util.WarningDialog;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.io.DataInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class ClickableImageApplet extends Applet implements Runnable {

  Image image;
  Vector<Polygon> regions;
  /**
   * Region shown as chosen; null when none is chosen or when recording fails.
   */
  Polygon activeRegion;
  /**
   * Region under the cursor, drawn highlighted.
   */
  Polygon currentRegion;

  /**
   * True only when the mode parameter is select; otherwise hovering and clicking do nothing.
   */
  boolean interact;
  /**
   * Last status text, shown again on mouseEnter and drawn in place of the image until it loads.
   */
  String loadingStatus = "";

  /**
   * Set by run once the image has been copied offscreen; paint and the mouse handlers check it.
   */
  boolean gotImage = false;

  private Frame holderFrame;
  private String baseURL = "";
  private String id;
  Locale mtaLocale = new Locale("en","US");

  /**
   * Tries the tail as an absolute URL, then relative to the baseURL parameter, then relative to
   * the document base, passing it through URLEncoder each time.
   */
  private URL completeURL(String tail) throws MalformedURLException {
    try {
      return new URL(URLEncoder.encode(tail));
    } catch (Exception e) {
      try {
        return new URL( new URL(getParameter("baseURL")), URLEncoder.encode(tail));
      } catch (Exception ee) {
        return new URL( getDocumentBase(), URLEncoder.encode(tail));
      }
    }
  }

  /**
   * holderFrame is the invisible parent of the warning dialogs.
   */
  public void destroy() {
    holderFrame.dispose();
  }

  /**
   * Sets the error status and shows a warning that names the imageURL parameter.
   */
  public void dialog (Exception e) {
    showStatus(
      loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.ErrorLoadingImage")
    );
    System.out.println("Exception: "+e.toString());
    e.printStackTrace();
  
    new WarningDialog(holderFrame,
      MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingClickableImage.Error.Part1")+"\n"+
      " \n"+
      "   "+getParameter("imageURL")+"\n"+
      " \n"+
      MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingClickableImage.Error.Part2"),
      mtaLocale
    ).show();
  }

  public void drawActiveRegion(Graphics g, Polygon p) {
    if (p == null || p.npoints == 0) {
      return;
    }
    int i;
    g.setPaintMode();
    g.setColor(Color.black);
    for (i=0; i< p.npoints-1; i++) {
      drawThickLine(g, p.xpoints[i], p.ypoints[i], p.xpoints[i+1], p.ypoints[i+1]);
    }
    drawThickLine(g, p.xpoints[i], p.ypoints[i], p.xpoints[0], p.ypoints[0]);
    // The fill comes after the border, in XOR mode. Each paint first redraws the image, so the XOR
    // does not build up over repeated paints.
    g.setXORMode(new Color(128, 128, 128));
    g.fillPolygon(p.xpoints, p.ypoints, p.npoints);
  }

  public void drawPassiveRegion(Graphics g, Polygon p) {
    if (p == null || p.npoints == 0) {
      return;
    }
    int i;
    g.setColor(Color.black);
    g.setXORMode(new Color(127, 127, 127));
    g.fillPolygon(p.xpoints, p.ypoints, p.npoints);
    g.setPaintMode();
    for (i=0; i< p.npoints-1; i++) {
      g.drawLine(p.xpoints[i], p.ypoints[i], p.xpoints[i+1], p.ypoints[i+1]);
    }
    g.drawLine(p.xpoints[i], p.ypoints[i], p.xpoints[0], p.ypoints[0]);
  }

  private void drawThickLine(Graphics g, int x1, int y1, int x2, int y2) {
    g.drawLine(x1, y1, x2, y2);
    g.drawLine(x1+1, y1, x2+1, y2);
    g.drawLine(x1, y1+1, x2, y2+1);
  }

  /**
   * Returns the first region, in parameter order, that contains the point, or null.
   */
  public Polygon findRegion(int x, int y) {
    for (int i = 0; i < regions.size(); i++) {
      Polygon p = regions.elementAt(i);
      if (p.inside(x, y)) {
        return p;
      }
    }
    return null;
  }

  public void init() {

  	  String[] locale;
    
      try
      {
        	// An mtalocale value such as fr_CA splits into language and country. A missing
        	// parameter throws here and falls back to en_US, and more than three parts keep the
        	// en_US default.
        	locale = getParameter("mtalocale").split("_");
        }
        catch (Exception E)
        {
        	// Default to US English
        	locale = "en_US".split("_");
        }

      if (locale.length == 1)
          mtaLocale = new Locale(locale[0]);
      else if (locale.length == 2)
          mtaLocale = new Locale(locale[0], locale[1]);
      else if (locale.length == 3)
          mtaLocale = new Locale(locale[0], locale[1], locale[2]);


    id = getParameter("id");
    holderFrame = new Frame();

    try {

      setBackground(Color.white);
      new Thread(this).start();

      // Parse parameters
      String region;
      regions = new Vector<Polygon>();
      // Reads region.1, region.2 and so on until the first missing index. Each value is x,y pairs
      // separated by commas or whitespace, and an odd last number is dropped, so 10,20,30,40,50
      // gives two points.
      for (int i=1; (region = getParameter("region."+i)) != null; i++) {
        StringTokenizer stz = new StringTokenizer(region, ",\n\t ");
        int numPoints = stz.countTokens()/2;
        Polygon p = new Polygon();
        for (int j=0; j < numPoints; j++) {
          p.addPoint(Integer.parseInt(stz.nextToken()),
                     Integer.parseInt(stz.nextToken()));
        }
        regions.addElement(p);
      }
      interact = "select".equals(getParameter("mode"));
      if (!interact) {
        // Outside select mode the first region is the answer shown; with no regions this throws
        // and reaches dialog.
        activeRegion = regions.elementAt(0);
      }
      // The active parameter, given as x,y, preselects the region containing that point and
      // records it at once; bad input leaves nothing selected.
      String activeStr = getParameter("active");
      if (activeStr != null) {
        try {
          int comma = activeStr.indexOf(',');
          int x = Integer.parseInt(activeStr.substring(0, comma));
          int y = Integer.parseInt(activeStr.substring(comma+1));
          activeRegion = findRegion(x, y);
          sendClick(x, y);
        } catch (Exception e) {
          activeRegion = null;
        }
      }
    } catch (Exception e) {
      dialog(e);
    }
  }

  public boolean mouseDrag(Event evt, int x, int y) {
    return mouseMove(evt, x, y);
  }

  public boolean mouseEnter(Event event, int x, int y) {
    showStatus(loadingStatus);
    return true;
  }

  public boolean mouseMove(Event evt, int x, int y) {
    if (interact && gotImage) {
      // The current region is reused while the cursor stays inside it, and the applet repaints
      // only when the hovered region changes.
      Polygon p = currentRegion;
      if (currentRegion == null || !currentRegion.inside(x, y)) {
        currentRegion = findRegion(x, y);
      }
      if (p != currentRegion) {
        update(getGraphics());
      }
      return true;
    }
    return true;
  }
  
	public boolean mouseUp(Event evt, int x, int y)
	{
		if (interact && gotImage)
		{
			// Releasing outside every region does nothing. Otherwise the hovered region becomes
			// the choice, and the release point in applet coordinates is sent.
			if (currentRegion != null)
			{
				activeRegion = currentRegion;
				sendClick(x, y);
				update(getGraphics());
			}
			return true;
		}
		return true;
	}

  public void paint(Graphics g) {
    if (gotImage) {
      g.drawImage(image, 0, 0, this);
    } else {
      g.drawString(loadingStatus, 4, 34);
    }
    // The active region gets a thick border and an XOR fill; the hovered region gets an XOR fill
    // and a thin outline.
    drawActiveRegion(g, activeRegion);
    drawPassiveRegion(g, currentRegion);
  }

  public void run() {
  		try {

      showStatus(
        loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.LoadingImage")
      );

      MediaTracker tracker = new MediaTracker(this);

      image = getImage(completeURL(getParameter("imageURL")));

      tracker.addImage(image, 0);
      // statusID with true starts loading the image. While it loads, the status text blinks, shown
      // and then blanked every 500 ms.
      while (tracker.statusID(0, true) == MediaTracker.LOADING) {
				showStatus(
					MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.LoadingImage")
				);
        try {
          Thread.sleep(500);
        } catch (InterruptedException ie) {};
        showStatus("");
        try {
          Thread.sleep(500);
        } catch (InterruptedException ie) {};
      }
      if (tracker.isErrorID(0)) {
        throw new Exception (MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.ErrorLoadingImage"));
      }

      // The image is redrawn onto an offscreen image over white, so transparent pixels become
      // white, and that copy replaces it.
      Image tempImage = createImage (
        image.getWidth(this),
        image.getHeight(this)
      );
      tempImage.getGraphics().drawImage(image, 0, 0, Color.white, this);
      image = tempImage;

      gotImage = true;
      
      showStatus(
        loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.MakeSelection")
      );
      repaint();

    } catch (Exception e) {
      dialog(e);
    }
  }

  private void sendClick(int x, int y) {

    showStatus(
      loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.RecordingSelection")
    );
    // The request appends to the base URL the test key parameter, the click as response=x,y and
    // the applet id.
    String urlStr =
      getBaseURL()+"modules/util.PersistResponse?slash=/"+
      "&"+ClickableImageCreator.TEST_KEY+"="+getParameter(ClickableImageCreator.TEST_KEY)+
      "&response="+x+","+y+"&id="+id;

    try {
      DataInputStream in = new DataInputStream(completeURL(urlStr).openStream());
      String line;
      try {
        line = in.readLine();
      } finally {
        in.close();
      }
      // Only a first response line of exactly OK counts as recorded; a failed request also clears
      // the selection.
      if ("OK".equals(line)) {
        showStatus(
          loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.SelectionRecorded")
        );
      } else {
        showStatus(
          loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.UnexpectedServerResponse")
        );
      }
    } catch (Exception e) {
      System.out.println("Exception: "+e.toString());
      e.printStackTrace();
      showStatus(
        loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageApplet.LoadingStatus.SelectionNotRecorded")
      );
      activeRegion = null;
    }
  }

  public void update(Graphics g) {
    paint(g);
  }

  private String getBaseURL()
  {
  	// Reads the baseURL parameter lazily, and reads it again on each call while the stored value
  	// is empty or blank.
  	if ( baseURL == null || baseURL.trim().length() == 0 )
  	{
  		baseURL = getParameter("baseURL");
  	}
  	return baseURL;
  }
}
