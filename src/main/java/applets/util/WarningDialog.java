package applets.util;

import applets.MessageUtilities;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

/**
 * A warning owned by the applet's frame: a line of text for each line of the message and an OK
 * button that closes it. It is not modal, so the applet goes on while it is shown.
 */
public class WarningDialog extends Dialog implements ActionListener {

  private static final long serialVersionUID = 1L;

  public WarningDialog(Frame owner, String message, Locale mtaLocale) {
    super(owner, MessageUtilities.getMessage(mtaLocale, "WarningDialog.Title"), false);
    setLayout(new BorderLayout());

    String[] lines = message.split("\n");
    Panel text = new Panel(new GridLayout(lines.length, 1));
    for (int i = 0; i < lines.length; i++) {
      text.add(new Label(lines[i]));
    }
    add("Center", text);

    Panel buttons = new Panel();
    Button ok = new Button(MessageUtilities.getMessage(mtaLocale, "WarningDialog.Button.OK.Label"));
    ok.addActionListener(this);
    buttons.add(ok);
    add("South", buttons);

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent event) {
        dispose();
      }
    });
    pack();
    setLocationRelativeTo(null);
  }

  public void actionPerformed(ActionEvent event) {
    dispose();
  }
}
