package applets.proctoredTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import applets.AppletHost;
import applets.MessageUtilities;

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
    Timer timer = new AppletHost(null, "remainingTime", "2").start(new Timer(), 300, 40);
    JLabel shown = (JLabel) timer.getContentPane().getComponent(0);

    Thread countdown = countDown(timer);
    Thread.sleep(500);
    assertEquals(label + " 00:00:02", shown.getText());
    countdown.join(5000);
    assertEquals(label + " 00:00:00", shown.getText());
    assertTrue(AppletHost.warningShown(expired));

    // A time already past shows zero and the expired warning at once, and the countdown ends.
    for (Window window : Window.getWindows()) {
      window.dispose();
    }
    Timer late = new AppletHost(null, "remainingTime", "-5").start(new Timer(), 300, 40);
    shown = (JLabel) late.getContentPane().getComponent(0);
    countdown = countDown(late);
    countdown.join(3000);
    assertFalse(countdown.isAlive());
    assertEquals(label + " 00:00:00", shown.getText());
    assertTrue(AppletHost.warningShown(expired));
  }

  /** Runs the timer's start(), which loops until the count reaches zero, on a thread of its own. */
  private static Thread countDown(final Timer timer) {
    Thread countdown = new Thread() {
      public void run() {
        timer.start();
      }
    };
    countdown.setDaemon(true);
    countdown.start();
    return countdown;
  }
}
