package applets.clickableImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import applets.AppletHost;
import applets.MessageUtilities;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClickableImageCreatorTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private AppletHost host;
  private ClickableImageCreator creator;
  private CICImageCanvas canvas;

  @After
  public void tearDown() {
    for (Window window : Window.getWindows()) {
      window.dispose();
    }
  }

  /**
   * Starts the creator on a picture larger than its canvas, so the picture is not centred and a
   * point on the canvas is the same point on the picture.
   */
  private void start(String... params) throws Exception {
    AppletHost.writePicture(new File(folder.getRoot(), "pic.png"), 300, 300);
    host = new AppletHost(folder.getRoot().toURI().toURL(), params);
    host.params.put("imageURL", "pic.png");
    host.params.put("clickable.image.response", "q5");
    creator = host.start(new ClickableImageCreator(), 200, 200);
    canvas = (CICImageCanvas) creator.getComponent(1);
    // The canvas adds its scroll bars once it has painted the loaded picture.
    for (int i = 0; i < 100 && canvas.getComponentCount() == 0; i++) {
      canvas.repaint();
      Thread.sleep(50);
    }
  }

  private void key(char key) {
    creator.dispatchEvent(new KeyEvent(creator, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(key), key));
  }

  private void click(int x, int y) {
    canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
    canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false));
  }

  private String submitted() {
    creator.doneButtonAction();
    assertEquals(1, host.documents.size());
    String url = host.documents.remove(0).toString();
    assertTrue(url, url.startsWith(folder.getRoot().toURI() + "dbEdit.AddClickableImage?actionID=accept&clickable.image.response=q5&"));
    return url.replaceFirst(".*&answer=", "answer=").replaceFirst("&forceReload=.*", "");
  }

  private void assertPopup(String key) {
    creator.doneButtonAction();
    assertEquals(0, host.documents.size());
    String message = MessageUtilities.getMessage(new Locale("en", "US"), "ClickableImageCreator.Popup." + key);
    assertTrue(key, AppletHost.warningShown(message));
  }

  @Test
  public void regionsFromParametersAreEditedAndSent() throws Exception {
    start("region.1", "0,0,10,0,10,10", "region.2", "20,0,30,0,30,10", "region.3", "40,0,50,0,50,10", "answer", "3");
    key('D');
    assertEquals("answer=2&imageURL=pic.png&width=300&height=300&region.1=20,0,30,0,30,10,"
        + "&region.2=40,0,50,0,50,10,&numberOfRegions=2", submitted());
  }

  @Test
  public void answerIsTheNumberTheCorrectRegionIsSentUnder() throws Exception {
    start();
    click(30, 130);
    key('N');
    click(10, 10);
    click(90, 10);
    click(50, 70);
    key('N');
    click(130, 20);
    click(190, 20);
    click(160, 80);
    key('S');
    String sent = "&imageURL=pic.png&width=300&height=300&region.1=10,10,50,70,90,10,"
        + "&region.2=130,20,160,80,190,20,&numberOfRegions=2";
    assertEquals("answer=2" + sent, submitted());
    click(50, 30);
    key('S');
    assertEquals("answer=1" + sent, submitted());
  }

  @Test
  public void popupsInsteadOfADocument() throws Exception {
    start("region.1", "0,0,10,0,10,10", "region.2", "20,0,30,0,30,10");
    assertPopup("MustDesignateCorrectRegion");
    tearDown();
    start("region.1", "0,0,10,0,10,10", "answer", "1");
    assertPopup("NeedAtLeastTwoRegions");
  }
}
