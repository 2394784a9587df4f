package applets.proctoredTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import applets.AppletHost;
import applets.MessageUtilities;
import applets.util.WarningDialog;

import java.awt.Label;
import java.awt.Panel;
import java.awt.Window;
import java.util.Locale;

import javax.swing.JLabel;

import org.junit.Test;

public class TimerTest {

  @Test
  public void countsDownAndWarnsAtZero() throws Exception {
    Locale locale = new Locale("en", "US");
    String label = MessageUtilities.getMessage(locale, "Common.RemainingTime.Label");
    String expired = MessageUtilities.getMessage(locale, "Timer.ExpiredMessage");
    final Timer timer = new AppletHost(null, "remainingTime", "2").start(new Timer(), 300, 40);
    JLabel shown = (JLabel) timer.getContentPane().getComponent(0);

    Thread countdown = new Thread() {
      public void run() {
        timer.start();
      }
    };
    countdown.start();
    Thread.sleep(500);
    assertEquals(label + " 00:00:02", shown.getText());
    countdown.join(5000);
    assertEquals(label + " 00:00:00", shown.getText());

    boolean warned = false;
    for (Window window : Window.getWindows()) {
      if (window instanceof WarningDialog && window.isShowing()) {
        Label line = (Label) ((Panel) window.getComponent(0)).getComponent(0);
        warned |= expired.equals(line.getText());
      }
    }
    assertTrue(warned);
  }
}
