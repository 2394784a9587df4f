/*
 * Shows a countdown of the time left, in whole seconds from an applet parameter, with messages in
 * a locale taken from another parameter. start() relies on the locale and starting count that
 * init() sets. start() then loops once a second on its calling thread, redrawing the label and
 * showing a warning dialog at exactly five minutes and at zero. It returns only after the zero
 * warning. The hidden frame owns both dialogs and is disposed in destroy().
 */
package applets.proctoredTest;

import applets.MessageUtilities;
import applets.util.WarningDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.util.Formatter;
import java.util.Locale;

import javax.swing.JApplet;
import javax.swing.JLabel;

public class Timer extends JApplet {

	private static final long serialVersionUID = 845228335797500677L;
	Locale mtaLocale = new Locale("en","US");
	private long remainingTime;
	Frame holderFrame = new Frame();
	private String displayCountdown = "";
	private JLabel theLabel = new JLabel("",JLabel.RIGHT);

	@Override
	public void destroy() {
		holderFrame.dispose();
		holderFrame = null;
	}

	@Override
	public void init() {

		String[] locale;

		try {
			// A missing parameter or a failed split falls back to en_US; "fr_CA" splits to fr and
			// CA.
			locale = getParameter("mtalocale").split("_");
		} catch (Exception e) {
			locale = "en_US".split("_");
		}

		// One to three parts map to the matching Locale constructor; four or more keep the en_US
		// field default.
		if (locale.length == 1) {
			mtaLocale = new Locale(locale[0]);
		} else if (locale.length == 2) {
			mtaLocale = new Locale(locale[0],locale[1]);
		} else if (locale.length == 3) {
			mtaLocale = new Locale(locale[0],locale[1],locale[2]);
		}

		// Parameter is whole seconds; a missing or non-numeric value throws and stops init. A time
		// already past counts from zero, so the expired warning still shows.
		remainingTime = Math.max(0, Long.parseLong(getParameter("remainingTime")));
		
		setBackground(Color.white);
		setForeground(new Color(29, 54, 104));
		setLayout(new BorderLayout());
		setFont(new Font("SansSerif", Font.PLAIN,10));

		theLabel.setOpaque(true);
		theLabel.setBackground(Color.white);
		add(theLabel);

	}

	private int getSeconds(long time) {
		// Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as " 01:02:05".
		return (int)(time % 3600) % 60;
	}

	private int getMinutes(long time) {
		return (int)(time % 3600) / 60;
	}

	private int getHours(long time) {
		return (int)(time / 3600);
	}

	@Override
	public void start() {

		String fiveMinutesMessage = MessageUtilities.getMessage(mtaLocale,"Timer.FiveMinutesMessage");
		String expiredMessage = MessageUtilities.getMessage(mtaLocale,"Timer.ExpiredMessage");

		while (true) {
			
			int hours = getHours(remainingTime);
			int mins = getMinutes(remainingTime);
			int secs = getSeconds(remainingTime);

			// A new Formatter is made on each pass because format() appends to its buffer, so
			// reusing one would keep earlier text.
			Formatter formatter = new Formatter();
			displayCountdown = MessageUtilities.getMessage(mtaLocale,"Common.RemainingTime.Label") +
					formatter.format(" %1$02d:%2$02d:%3$02d", hours, mins, secs).toString();
			theLabel.setText(displayCountdown);
			repaint();

			// This is an exact match, so a count that starts below 300 seconds never shows the
			// five-minute warning.
			if (remainingTime == 5*60) {
				new WarningDialog(holderFrame, fiveMinutesMessage, mtaLocale).setVisible(true);
			} else if (remainingTime == 0) {
				new WarningDialog(holderFrame, expiredMessage, mtaLocale).setVisible(true);
				break;
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}

			remainingTime--;
		}
	}
}
