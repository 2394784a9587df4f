/*
 * An applet for authoring a clickable-image question. init reads the locale, the starting regions
 * and the correct answer from applet parameters, builds a button bar above a CICImageCanvas, and
 * starts a thread whose run method loads the image named by imageURL. The buttons and the n, d and
 * s keys forward to the canvas to add, delete or mark regions. doneButtonAction reads the regions
 * back from the canvas and sends the page to a server action URL that carries them as query
 * parameters.
 */
package applets.clickableImage;

import applets.MessageUtilities;
import applets.util.URLEncoder;
import applets.util.WarningDialog;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;

public class ClickableImageCreator extends Applet implements Runnable, ActionListener {

   /**
    * Used both as the applet parameter name that is read and as the query key that is sent back,
    * so its value passes through unchanged.
    */
   final static String TEST_KEY = "clickable.image.response";

   /**
    * Set on the loader thread, first to the fetched image and then to its in-memory copy;
    * doneButtonAction reads its width and height.
    */
   Image image;
   private JButton undoButton, showAll, newButton, deleteButton, selectButton;
   private Panel topBar;
   private CICImageCanvas imageArea;
   /**
    * Holds the last lasting status message so mouseEnter can show it again after the blinking
    * messages from run.
    */
   String loadingStatus;
   /**
    * Set only after the tracker reports that loading finished without error.
    */
   boolean gotImage = false;
   private Frame holderFrame;
   /**
    * Replaced in init from the mtalocale parameter; every message lookup and warning dialog uses
    * it.
    */
   Locale mtaLocale = new Locale("en", "US");
   
   /**
    * Dispatches by source identity; events from any other source are ignored.
    */
   public void actionPerformed(ActionEvent event) {
      if (event.getSource() == newButton)
         imageArea.addRegion();
      else if (event.getSource() == deleteButton)
         imageArea.deleteActiveRegion();
      else if (event.getSource() == selectButton)
         imageArea.selectActiveRegion();
   }

   private URL completeURL(String tail) throws MalformedURLException {
      try {
         return new URL(URLEncoder.encode(tail));
      }
      catch (MalformedURLException e) {}
      String urlBase = getCodeBase().toString();
      // The query is cut first so that a slash inside it is not taken as the last path separator.
      int c = urlBase.indexOf('?');
      if (c >= 0)
         urlBase = urlBase.substring(0,c);
      if ((c = urlBase.lastIndexOf('/')) >= 0)
         urlBase = urlBase.substring(0,c+1);
      return new URL(URLEncoder.encode(urlBase + tail));
   }

   /**
    * Disposes the hidden frame that owns the warning dialogs.
    */
   public void destroy() {
      holderFrame.dispose();
      holderFrame = null;
   }

   /**
    * Reports a load failure three ways: the status bar (kept in loadingStatus), a stack trace on
    * the console, and a popup that quotes imageURL.
    */
   private void dialog(Exception e) {
      showStatus(loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.LoadingStatus.ErrorLoadingImage"));
      System.out.println("Exception: " + e.toString());
      e.printStackTrace();
      popup(MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.Popup.ErrorLoadingImage.Part1")
            + "\n\n" + "   " + getParameter("imageURL") + "\n\n"
            + MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.Popup.ErrorLoadingImage.Part2"));
   }

   public void doneButtonAction() {
      Vector<Vector<Point>> regions = imageArea.getRegions();
      // The canvas index is zero-based and correct is one-based; a canvas value of -1 (nothing
      // chosen) becomes 0 and is rejected below.
      int correct = imageArea.getCorrect()+1;
      if (correct < 1 || correct > regions.size()) {
    	 popup(MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.Popup.MustDesignateCorrectRegion"));
      	 return;
      }

      try {
         // Only regions that qualify are numbered, so the region.N keys stay contiguous even when
         // short regions sit between them; the answer is the number the correct region is sent
         // under, and stays 0 when that region is too short to be sent.
         String regionsStr = "";
         int answer = 0;
         int n = 1;
         // Example: regions of sizes 4, 2 and 5 with correct = 3 send region.1 and region.2, skip
         // the middle one, and give answer = 2 and numberOfRegions = 2.
         for (int i = 0; i < regions.size(); i++) {
            Vector<Point> v = regions.elementAt(i);
            if (v.size() > 3) {
               if (i == correct-1)
                  answer = n;
               regionsStr += "&region." + n + "=";
               // The last element is skipped, matching the closing copy of the first point that
               // getRegionsFromParameters appends.
               for (int j = 0; j < v.size()-1; j++) {
                  Point p = v.elementAt(j);
                  // The trailing comma is harmless on reload because StringTokenizer returns no
                  // empty tokens.
                  regionsStr += p.x + "," + p.y + ",";
               }
               n++;
            }
         }
         String urlStr = "dbEdit.AddClickableImage?actionID=accept";
         urlStr += "&" + TEST_KEY + "=" + getParameter(TEST_KEY)
            + "&answer=" + answer
            + "&imageURL=" + getParameter("imageURL")
            + "&width=" + image.getWidth(this)
            + "&height=" + image.getHeight(this)
            + regionsStr;
         urlStr += "&numberOfRegions=" + (n-1);
         // Adds the current time in milliseconds, so each submitted URL differs from earlier ones.
         urlStr += "&forceReload=" + System.currentTimeMillis();
         // n > 2 means that at least two regions were sent.
         if (n > 2)
            getAppletContext().showDocument(completeURL(urlStr), "_self");
         else
            popup(MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.Popup.NeedAtLeastTwoRegions"));
      }
      catch (Exception e) {
         // A failure in building the URL or navigating leaves the page in place and shows a
         // failure status.
         e.printStackTrace();
         showStatus(loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.LoadingStatus.QuestionUpdateFailed"));
      }
   }

   /**
    * Returns -1 when the parameter is missing or not a number.
    */
   private int getAnswerFromParameters() {
   	try {
         return Integer.parseInt(getParameter("answer"));
      }
   	catch (Exception e) {
   	   return -1;
      }
   }

   private Vector<Vector<Point>> getRegionsFromParameters() {
      Vector<Vector<Point>> regions = new Vector<Vector<Point>>();
      String region;
      // Reads region.1, region.2 and so on, stopping at the first missing number.
      for (int i = 1; ((region = getParameter("region." + i)) != null); i++) {
         StringTokenizer stz = new StringTokenizer(region,",\n\t ");
         // The count is floored, so an odd last token is ignored; e.g. "10,20,30,40,50,60" gives 3
         // points, then 4 elements with the closing copy.
         int numPoints = stz.countTokens()/2;
         Vector<Point> v = new Vector<Point>();
         for (int j = 0; j < numPoints; j++)
            v.addElement(new Point(Integer.parseInt(stz.nextToken()),Integer.parseInt(stz.nextToken())));
         v.addElement(v.elementAt(0));
         regions.addElement(v);
      }
      // With no region parameters, the canvas still gets one empty region.
      if (regions.size() == 0)
         regions.addElement(new Vector<Point>());
      return regions;
   }

   public void init() {
	   String[] locale;
	   try {	   
		   // A missing parameter makes split throw, which falls back to en_US; more than three
		   // parts leave the default locale.
		   locale = getParameter("mtalocale").split("_");
       	}
	   catch (Exception e) { // there is possibility of exception
    	   locale = "en_US".split("_");
	   }
       if (locale.length == 1) 
    	   mtaLocale = new Locale(locale[0]);
       else if (locale.length == 2)
    	   mtaLocale = new Locale(locale[0], locale[1]);
       else if (locale.length == 3)
    	   mtaLocale = new Locale(locale[0], locale[1], locale[2]);

   	   holderFrame = new Frame();
  	   showStatus(loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.LoadingStatus.LoadingImage"));
  	   // The loader starts before the widgets exist, so run may finish before imageArea is set,
  	   // hence its null check.
  	   Thread loader = new Thread(this);
  	   loader.start();

  	   // setup up widgets.
  	   setBackground(Color.white);
  	   setForeground(Color.black);
  	   setFont(new Font("Helvetica",Font.PLAIN,12));
  	   setLayout(new BorderLayout());

  	   topBar = new Panel();
  	   topBar.setBackground(Color.white);
  	   topBar.add(newButton = new JButton(MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.Button.NewRegion.Label")));
  	   topBar.add(selectButton = new JButton(MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.Button.SetCorrect.Label")));
  	   topBar.add(deleteButton = new JButton(MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.Button.Delete.Label")));
  	   newButton.addActionListener(this);
  	   selectButton.addActionListener(this);
  	   deleteButton.addActionListener(this);
  	   add("North",topBar);
  	   imageArea = new CICImageCanvas(getRegionsFromParameters(),getAnswerFromParameters(),this);
  	   add("Center",imageArea);
   }

   /**
    * Uses the older AWT event model to give keyboard shortcuts for the same actions as the
    * buttons.
    */
   public boolean keyDown(Event event, int key) {
      switch (key) {
      	case 'n' :
      	case 'N' : imageArea.addRegion(); return true;
      	case 'd' :
      	case 'D' : imageArea.deleteActiveRegion(); return true;
      	case 's' :
      	case 'S' : imageArea.selectActiveRegion(); return true;
      	default : return super.keyDown(event,key);
      }
   }

   public boolean mouseEnter(Event event,int x,int y) {
      showStatus(loadingStatus);
      return true;
   }

   private void popup(String message) {
      (new WarningDialog(holderFrame,message,mtaLocale)).setVisible(true);
   }

   public void run() {
      try {
         image = getImage(completeURL(getParameter("imageURL")));
   	   MediaTracker tracker = new MediaTracker(this);
   	   tracker.addImage(image,0);

   		// Passing true to statusID starts the load; the loop alternates the message with blank
   		// text every half second, so it blinks, and interruptions are ignored.
   		while(tracker.statusID(0,true) == MediaTracker.LOADING) {
   		   showStatus(MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.LoadingStatus.LoadingImage"));
  				try { Thread.sleep(500); } catch (InterruptedException e) {}
   		   showStatus("");
   		   try { Thread.sleep(500); } catch (InterruptedException e) {}
   		}

   		if (tracker.isErrorID(0))
   		   throw new Exception(MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.LoadingStatus.ErrorLoadingImage"));

   		gotImage = true;
   		showStatus(loadingStatus = MessageUtilities.getMessage(mtaLocale, "ClickableImageCreator.LoadingStatus.ImageLoaded"));

         // Draw the image onto an in-memory image and use that from now on.
         Image tempImage = createImage(image.getWidth(this), image.getHeight(this));
         // Drawing with a white background colour fills transparent pixels with white.
         tempImage.getGraphics().drawImage(image, 0, 0, Color.white, this);
         image = tempImage;
   		
   		if (imageArea != null)
   		   imageArea.repaint();
      }
      catch (Exception e) {
         // Any failure, including a malformed imageURL, is reported through dialog.
         dialog(e);
      }
   }
}
