package applets.proctoredTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import applets.AppletHost;
import applets.MessageUtilities;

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
    assertTrue(AppletHost.warningShown(expired));
  }
}
