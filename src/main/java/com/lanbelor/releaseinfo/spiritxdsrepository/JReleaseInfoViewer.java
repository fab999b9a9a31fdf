/*
 * Creates one instance of a given ReleaseInfo subclass and shows its values, either as name/value
 * lines on standard output or in a Swing table window. Both views read the same row array from
 * _values.
 */
package com.lanbelor.releaseinfo.spiritxdsrepository;

import com.lanbelor.releaseinfo.ReleaseInfo;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Shows the data of a ReleaseInfo class as text or in a window.
 */
public class JReleaseInfoViewer
{
  private final ReleaseInfo info;

  public JReleaseInfoViewer(Class<? extends ReleaseInfo> infoClass) throws Exception
  {
    // Needs an accessible no-argument constructor; without one this throws and no viewer is made.
    this.info = infoClass.getDeclaredConstructor().newInstance();
  }

  private String[][] _values()
  {
    // Rows are name/value pairs in a fixed order. The build date goes through String.valueOf, so a
    // null date shows as the text null.
    return new String[][] {
      {"project", info.getProject()},
      {"version", info.getVersion()},
      {"build number", info.getBuildNumber()},
      {"build date", String.valueOf(info.getBuildDate())},
      {"build time stamp", info.getBuildTimeStamp()},
      {"build host", info.getBuildHost()},
      {"company", info.getCompany()},
      {"copyright", info.getCopyright()},
      {"mail", info.getMail()},
      {"home", info.getHome()}};
  }

  /** Prints one "name: value" line per value. */
  public void showText()
  {
    for (String[] row : _values())
      System.out.println(row[0] + ": " + row[1]);
  }

  /** Opens a window that lists the values; closing it ends the program. */
  public void showInfo()
  {
    // The window is built on the Swing event thread, as Swing requires; the method itself returns
    // at once.
    SwingUtilities.invokeLater(() -> {
      JFrame frame = new JFrame(info.getProject() + " " + info.getVersion());
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      JTable table = new JTable(_values(), new String[] {"name", "value"});
      // A disabled table shows the values but does not let them be edited or selected.
      table.setEnabled(false);
      // Sizes the visible area to the whole table, so pack shows all rows without scrolling.
      table.setPreferredScrollableViewportSize(table.getPreferredSize());
      frame.add(new JScrollPane(table));
      frame.pack();
      frame.setVisible(true);
    });
  }
}
