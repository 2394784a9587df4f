/*
 * Lets the user draw and edit polygon regions over the image that ClickableImageCreator loads, and
 * mark one region as correct. A region's first click adds one Point twice, and later points are
 * always inserted before the final element; regionToPolygon drops that final element, so it only
 * closes the outline. The regions Vector belongs to the caller and is edited in place. Mouse
 * handlers change regions, active and dragPoint and then repaint. paint draws the image and the
 * passive regions into an offscreen image, then draws the active region on top, shifted by the
 * scroll offsets image_x and image_y.
 */
package applets.clickableImage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Scrollbar;
import java.lang.reflect.Constructor;
import java.util.Vector;

/**
* Offers editing tools to edit the contents of the clickable image: the regions
* associated with it.
*/
class CICImageCanvas extends Panel {
  private static final long serialVersionUID = 1L;
  /**
   * Colours for the correct region and for the others. The two shades become translucent when the
   * constructor finds the four-argument Color constructor; otherwise they are drawn in XOR mode.
   */
  private Color              CORRECT_REGION_BORDER = new Color(  0,192,  0);
  private Color              CORRECT_REGION_SHADE = new Color(  0,  0,  0);
  private Color              INCORRECT_REGION_BORDER = new Color(  0,  0,  0);
  private Color              INCORRECT_REGION_SHADE = new Color(  0,  0,  0);
  private boolean supportsAlpha = false; //used for XOR hack.

  private Image              image;
  private Image              passImage;
  private int                image_width;
  private int                image_height;
  /**
   * Scroll offsets: image pixel (image_x, image_y) appears at the panel origin, and mouse x,y plus
   * these offsets gives image coordinates. Negative values centre an image smaller than the panel.
   */
  private int                image_x;
  private int                image_y;
  private Scrollbar          hbar;
  private Scrollbar          vbar;

  /**
   * The vertex being hovered or dragged. It is the Point object held inside a region, so moving it
   * reshapes that region directly.
   */
  public Point               dragPoint;
  /**
   * True while a press that began inside another region is held; mouseUp then picks the region
   * under the release point instead of editing.
   */
  private boolean            selecting;
  private boolean            imageLoaded;
  /**
   * Result of the one-time Scrollbar probe, shared by all canvases.
   */
  private static boolean scrollbarIsBuggy = false;
  private static boolean scrollbarTested = false;

  private Vector<Vector<Point>> regions;
  /**
   * Zero-based index of the correct region, or -1 for none; the constructor receives it one-based.
   */
  private int                correct;
  /**
   * Index of the region being edited; it starts at 0.
   */
  private int                active;
  private ClickableImageCreator         myApplet;

  /**
   *  Construct CICImageCanvas
   */
  CICImageCanvas(Vector<Vector<Point>> regions, int correct, ClickableImageCreator myApplet) {
    setBackground(Color.gray);
    setLayout(new BorderLayout());
    this.regions = regions;
    this.correct = correct - 1;
		this.myApplet = myApplet;
    selecting = false;
    imageLoaded = false;

    // Use reflection to try to get an Alpha color
    try {
    	 // Color(int,int,int,int) is looked up by reflection. If it is not available, the
    	 // exception leaves the black shades in place and supportsAlpha false.
    	 Constructor cstr = Color.class.getConstructor(
    	 new Class[] { Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE });

    	 CORRECT_REGION_SHADE = (Color) cstr.newInstance(new Integer[] {
    	 new Integer(0), new Integer(255), new Integer(0), new Integer(32) });

    	 INCORRECT_REGION_SHADE = (Color) cstr.newInstance(new Integer[] {
    	 new Integer(0), new Integer(0), new Integer(0), new Integer(32) });

    	 supportsAlpha = true;
    }
    catch (Exception e) {
    }
  }

  /**
   *  Action: Add a new region
   */
  void addRegion() {
    // A region is added only when the last one already has points, so repeated use does not stack
    // empty regions at the end.
    if (regions.lastElement().size() > 0) {
      regions.addElement(new Vector<Point>());
      active = regions.size()-1;
      dragPoint = null;
      repaint();
    }
  }

  /*
   * Index of the line segment closest to coordinate x,y, using the
   * point-to-line distance formula.
   */
  private int closestLineIn(int x, int y, Vector<Point> v) {
    double trydist, d1, d2, a, b, pdist, llen;
    double dist = Double.POSITIVE_INFINITY;
    int closest = -1;
    Point p1, p2;
    // Each segment runs from point i to point i+1, including the one ending at the closing
    // element. When both ends lie within one segment length of the click, the perpendicular
    // distance is used; otherwise the nearer endpoint's distance is used. Example: segment
    // (0,0)-(10,0) with click (5,3) gives 3; click (15,1) has d1 about 15.03, which exceeds 10, so
    // the result is d2, about 5.10. A zero-length segment gives NaN when the click sits on it; NaN
    // never wins, so -1 can come back and the caller then inserts at index 0.
    for (int i=0; i < v.size()-1; i++) {
      p1 = v.elementAt(i);
      p2 = v.elementAt(i+1);
      a = p2.x-p1.x;
      b = p2.y-p1.y;
      llen = distance(p1.x, p1.y, p2.x, p2.y);
      pdist = ((Math.abs(a*(y-p1.y)-b*(x-p1.x)))/llen);
      d1 = distance(x, y, p1.x, p1.y);
      d2 = distance(x, y, p2.x, p2.y);
      trydist = Math.max(d1, d2) <= llen ? pdist : Math.min(d1, d2);
      if (trydist < dist) {
        dist = trydist;
        closest = i;
      }
    }
    return closest;
  }

  /**
   *  Action: delete active region
   */
  void deleteActiveRegion() {
    // The correct index follows the deletion: with correct 2 and active 1, the old region 2
    // becomes index 1. Deleting the correct region leaves no region marked.
    if (active == correct) {
      correct = -1;
    } else if (correct > active) {
      correct--;
    }
    regions.removeElementAt(active);
    // Selection falls back to region 0, and an empty region is added when none remain, so
    // regions.elementAt(active) keeps working.
    active = 0;
    if (regions.size() == 0) {
      regions.addElement(new Vector<Point>());
    }
    repaint();
  }

  private double distance(float x1, float y1, float x2, float y2) {
    return Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1));
  }

  private void drawActiveRegion(Graphics g) {
    Vector<Point> v = regions.elementAt(active);
    if (v == null || v.size() == 0) {
      return;
    }
    g.setPaintMode();
    g.setColor(active == correct ? CORRECT_REGION_BORDER : INCORRECT_REGION_BORDER);

    // The negative offsets turn image coordinates into panel coordinates. The call after the loop
    // closes the outline from the last vertex back to the first.
    Polygon p = regionToPolygon(v, -image_x, -image_y);
    int i;
    for (i=0; i< p.npoints-1; i++) {
      drawThickLine(g, p.xpoints[i], p.ypoints[i], p.xpoints[i+1], p.ypoints[i+1]);
    }
    drawThickLine(g, p.xpoints[i], p.ypoints[i], p.xpoints[0], p.ypoints[0]);

    g.setColor(active == correct ? CORRECT_REGION_SHADE : INCORRECT_REGION_SHADE);
    // Without alpha the fill is XORed with grey 128, while passive regions use 127.
    if (!supportsAlpha)
      g.setXORMode(new Color(128, 128, 128));
    g.fillPolygon(p);
    g.setPaintMode();
    g.setColor(Color.red);
    // Each vertex gets a 4x4 red handle; the hovered or dragged vertex is then painted yellow over
    // its handle.
    for (i=0; i<p.npoints; i++) {
      g.fill3DRect(p.xpoints[i]-1, p.ypoints[i]-1, 4, 4, true);
    }
    if (dragPoint != null) {
      g.setColor(Color.yellow);
      g.fill3DRect(dragPoint.x-image_x-1, dragPoint.y-image_y-1, 4, 4, true);
    }
  }

  /**
   * Rebuilds the offscreen image on every paint: the image first, then every region except the
   * active one, in image coordinates. The buffer is created at the image size and reused;
   * createImage can return null before the panel is displayable, and then nothing is drawn.
   */
  private void drawPassImage() {
    if (!imageLoaded) {
      return;
    }
    if (passImage == null) {
      passImage = createImage(image_width, image_height);
    }
    if (passImage == null) {
      return;
    }
    Graphics g = passImage.getGraphics();
    g.drawImage(image, 0, 0, this);
    for (int i=0; i<regions.size(); i++) {
      if (i != active) {
        drawPassiveRegion(g, i);
      }
    }
    g.dispose();
  }

  private void drawPassiveRegion(Graphics g, int index) {
    Vector<Point> v = regions.elementAt(index);
    if (v == null || v.size() == 0) {
      return;
    }
    Polygon p = regionToPolygon(v, 0, 0);
    g.setColor(index == correct ? CORRECT_REGION_SHADE : INCORRECT_REGION_SHADE);
    if (!supportsAlpha)
      g.setXORMode(new Color(127, 127, 127));
    g.fillPolygon(p);
    g.setPaintMode();
    g.setColor(index == correct ? CORRECT_REGION_BORDER : INCORRECT_REGION_BORDER);
    int i;
    for (i=0; i< p.npoints-1; i++) {
      g.drawLine(p.xpoints[i], p.ypoints[i], p.xpoints[i+1], p.ypoints[i+1]);
    }
    g.drawLine(p.xpoints[i], p.ypoints[i], p.xpoints[0], p.ypoints[0]);
  }

  /**
   * Three one-pixel lines, offset one pixel right and one pixel down, give a roughly two-pixel
   * stroke.
   */
  private void drawThickLine(Graphics g, int x1, int y1, int x2, int y2) {
    g.drawLine(x1, y1, x2, y2);
    g.drawLine(x1+1, y1, x2+1, y2);
    g.drawLine(x1, y1+1, x2, y2+1);
  }

  /**
   * Returns the first vertex within 3 pixels (squared distance under 9), skipping the final,
   * closing element. For click (10,10), a vertex at (12,12) has squared distance 8 and is
   * returned, while (13,10) has 9 and is not.
   */
  private Point findClosePointIn(int x, int y, Vector<Point> v) {
    int trydist2;
    Point p1;
    for (int i=0; i< v.size()-1; i++) {
      p1 = v.elementAt(i);
      trydist2=(p1.x-x)*(p1.x-x) + (p1.y-y)*(p1.y-y);
      if (trydist2 < 9) {
        return p1;
      }
    }
    return null;
  }

  private int findRegion(int x, int y) {
    Vector<Point> v;
    for (int i = 0; i < regions.size(); i++) {
      v = regions.elementAt(i);
      // Regions with fewer than four elements (three vertices plus the closing element) are never
      // hit. Where regions overlap, the lowest index wins.
      if (v.size() > 3 && regionToPolygon(v, 0, 0).inside(x, y)) {
        return i;
      }
    }
    return -1;
  }

  int getCorrect() {
    return correct;
  }

  Vector<Vector<Point>> getRegions() {
    return regions;
  }

  /**
   * Runs once, from paint, after the applet reports that the image is loaded, and sizes the scroll
   * bars from the image and panel sizes.
   */
  private void gotImage() {
    imageLoaded = true;
    image = myApplet.image;
    image_width = image.getWidth(this);
    image_height = image.getHeight(this);
    int width = size().width;
    int height = size().height;

    vbar = new Scrollbar(Scrollbar.VERTICAL);
    hbar = new Scrollbar(Scrollbar.HORIZONTAL);

    // Adjust for wacky scrollbar sizes
    int view_width = image_height > height ? width - vbar.preferredSize().width : width;
    int view_height = image_width > width ? height - hbar.preferredSize().height : height;

    // Normally the bar maximum is image height minus view height, so 600 image rows in a 400-row
    // view scroll 0..200. When the probe found that the maximum includes the visible amount, the
    // full image height is passed instead.
    if (image_height > view_height) {
      // if Scrollbar is buggy, try workaround
      if (hasBuggyScrollbarAPI()) {
        vbar.setValues(
          0,
          view_height,
          0,
          image_height);
          System.out.println("special: "+view_height+"  "+image_height);
      } else {
        vbar.setValues(
          0,
          view_height,
          0,
          image_height - view_height);
          System.out.println("not special: "+view_height+"  "+(image_height - view_height));
      }
      add("East", vbar);
      image_y = 0;
    } else {
      // A smaller image is centred with a negative offset: 300 rows in a 400-row panel give
      // image_y -50, which draws the image 50 rows down.
      image_y = (image_height-height)/2;
    }

    if (image_width > view_width) {
      // if Scrollbar is buggy, try workaround
      if (hasBuggyScrollbarAPI()) {
        hbar.setValues(
          0,
          view_width,
          0,
          image_width);
      } else {
        hbar.setValues(
          0,
          view_width,
          0,
          image_width - view_width);
      }
      add("South", hbar);
      image_x = 0;
    } else {
      image_x = (image_width-width)/2;
    }
    validate();
  }

  /**
   *  Handle scrolling events
   */
  public boolean handleEvent(Event e) {
    int ix, iy;
    Graphics g;
    // A scroll bar's value becomes the offset directly, and the panel is redrawn at once only when
    // that value changed.
    if (e.target == hbar) {
      ix = image_x;
      image_x = hbar.getValue();
      if (ix != image_x) {
        g = getGraphics();
        update(g);
        g.dispose();
      }
      return true;
    }
    if (e.target == vbar) {
      iy = image_y;
      image_y = vbar.getValue();
      if (iy != image_y) {
        g = getGraphics();
        update(g);
        g.dispose();
      }
      return true;
    }
    return super.handleEvent(e);
  }

  /**
   * Probes once and caches the result in static fields. With visible amount 10 and maximum 20, a
   * runtime that treats the maximum as the top of the value range accepts 20; a lower value or an
   * exception marks the API buggy.
   */
  private static boolean hasBuggyScrollbarAPI() {
    if(scrollbarTested)
      return scrollbarIsBuggy;

    Scrollbar testBar = new Scrollbar();
    testBar.setValues(0,10,0,20);
    try {
      testBar.setValue(20);
      if(testBar.getValue() < 20)
        scrollbarIsBuggy = true;
    } catch (Exception blech) {
      scrollbarIsBuggy = true;
    }
    scrollbarTested = true;
    return scrollbarIsBuggy;
  }

  public boolean mouseDown(Event e, int x, int y) {
    Vector<Point> v;
    Point cp;
    int ax, ay, r;

    if (selecting) {
      return true;
    }

    // Panel coordinates become image coordinates, and presses outside the image are left
    // unhandled.
    ax = x+image_x;
    ay = y+image_y;
    v = regions.elementAt(active);

    // Place cursor if not out of bounds
    if (ax>=0 && ay>=0 && ax<image_width && ay<image_height) {
      // Drag point
      if ((cp = findClosePointIn(ax, ay, v)) != null) {
        dragPoint = cp;
        dragPoint.move(ax, ay);
      } else {
      // New region
        if ( (r = findRegion(ax, ay)) >= 0 && r != active) {
          selecting = true;
        } else {
          // The first point is added twice as the same object, so the region is closed from the
          // start. Later points go after the closest segment's start, between its two ends.
          if (v.size()==0) {
            dragPoint = new Point(ax, ay);
            v.addElement(dragPoint);
            v.addElement(dragPoint);
          } else {
          // add point
            dragPoint = new Point(ax, ay);
            v.insertElementAt(dragPoint, (closestLineIn(ax, ay, v)+1));
          }
        }
      }
      repaint();
      return true;
    }
    return false;
  }

  public boolean mouseDrag(Event e, int x, int y) {
    int ax, ay;
    if (selecting) {
      return true;
    }
    if (dragPoint == null) {
      return false;
    } else {
      ax = x+image_x;
      ay = y+image_y;
      // Dragged points are clamped into the image, so x 250 on an image 200 wide becomes 199.
      ax = ax < 0 ? 0 : ax >= image_width ? image_width-1 : ax;
      ay = ay < 0 ? 0 : ay >= image_height ? image_height-1 : ay;
      dragPoint.move(ax, ay);
      repaint();
      return true;
    }
  }

  /**
   * Highlights the vertex under the cursor by painting handles straight onto the screen, clipped
   * to the image, without a full repaint. The old vertex goes back to red and the new one turns
   * yellow.
   */
  public boolean mouseMove(Event e, int x, int y) {
    Graphics g;
    Point oldp = dragPoint;
    Vector<Point> v = regions.elementAt(active);
    dragPoint = findClosePointIn(x + image_x, y + image_y, v);
    if (dragPoint != oldp) {
      g = getGraphics();
      g.clipRect(-image_x, -image_y, image_width, image_height);
      g.setPaintMode();
      if (oldp != null) {
        g.setColor(Color.red);
        g.fill3DRect(oldp.x - image_x-1, oldp.y - image_y-1, 4, 4, true);
      }
      if (dragPoint != null) {
        g.setColor(Color.yellow);
        g.fill3DRect(dragPoint.x - image_x-1, dragPoint.y - image_y-1, 4, 4, true);
      }
      g.dispose();
    }
    return true;
  }

  public boolean mouseUp(Event e, int x, int y) {
    if (selecting) {
      // Keep the current region when released outside of any region
      int r = findRegion(x + image_x, y + image_y);
      if (r >= 0) {
        active = r;
      }
      selecting = false;
      repaint();
    }
    return true;
  }

  /**
   * Until the image is loaded, this clears the panel and shows the loading text. Once
   * ClickableImageCreator reports gotImage, gotImage() sets up the scroll bars and drawing
   * continues in the same call.
   */
  public void paint(Graphics g) {
    if (!imageLoaded) {
      g.clearRect(0, 0, size().width, size().height);
      if (myApplet.gotImage) {
        gotImage();
      } else {
        g.drawString(myApplet.loadingStatus, 4, 34);
      }
    }

    if (imageLoaded) {
      drawPassImage();
      // Clipping to the image area keeps regions and handles off the grey margin.
      g.clipRect(-image_x, -image_y, image_width, image_height);
      if (passImage != null) {
        g.drawImage(passImage, -image_x, -image_y, this);
      }
      drawActiveRegion(g);
    }
  }

  /**
   * Uses all elements except the final one, shifted by the offsets. Callers check for an empty
   * vector first, since size 0 would give a negative array size.
   */
  private static Polygon regionToPolygon(Vector<Point> v, int xTrans, int yTrans) {
    Point p1;
    int npoints = v.size()-1;
    int[] xpoints = new int[npoints];
    int[] ypoints = new int[npoints];
    for (int i=0; i<npoints; i++) {
      p1 = v.elementAt(i);
      xpoints[i] = p1.x+xTrans;
      ypoints[i] = p1.y+yTrans;
    }
    return new Polygon(xpoints, ypoints, npoints);
  }

  /**
   *  Action: select active region as CORRECT region
   */
  void selectActiveRegion() {
    // Marks the region being edited as correct; clearing passImage makes drawPassImage allocate a
    // fresh buffer on the next paint.
    correct = active;
    passImage = null;
    repaint();
  }

  /**
   * Calls paint directly, skipping the default background clear.
   */
  public void update(Graphics g) {
    paint(g);
  }
}
