/*
 * Shows one of a set of log files in a Swing window and keeps following it as the file grows. The
 * constructor sorts the files newest first, builds the widgets and calls selectFile on the first
 * file passed in, then starts a two-second Timer that calls refresh. refresh opens a
 * BufferedReader on currentFile when needed and trims very large files. It then passes every line
 * the reader has ready through appendLine into buffer, which mirrors the text area. appendLine
 * also records previous/next file markers that drive the arrow buttons. selectFile must reset
 * reader, firstTime and currentFile together, because refresh relies on these three to decide when
 * to reopen.
 */
package telvabex.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import telvabex.common.gui.MessageUtil;

public class LogViewer extends JFrame {
  /**
   * Optional file filters; the filter combo is built only when more than one file is given.
   */
  private Filter[] filters;
  private JComboBox<Filter> filterCombo;

  private File[] files;
  private JComboBox<File> fileCombo;
  private JTextArea textArea;
  private JCheckBox tailChk;
  private JCheckBox utf8Chk;
  private JLabel statusField;
  private JTextField filterField;
  private JButton saveBtn;
  /**
   * File being displayed; selectFile compares it by reference, not by path.
   */
  private File currentFile;
  /**
   * Kept open between timer ticks so that each refresh reads only lines appended since the
   * previous one. Null together with firstTime false means a read failed, and refresh then stops
   * until another file is selected.
   */
  private BufferedReader reader;
  /**
   * Exactly the text placed in textArea, so the indices findNext gets from searching it are valid
   * selection positions.
   */
  private StringBuilder buffer;
  /**
   * Lower-cased filter text in force when the reader was opened; appendLine matches lines against
   * it.
   */
  private String lastFilter;
  private Timer timer;

  /**
   * File length captured when the reader was opened, used for the skip arithmetic and the
   * out-of-memory report.
   */
  private long fileLength;
  /**
   * True until refresh has opened a reader for the current file, letting the first refresh after
   * selectFile proceed even though reader is null.
   */
  private boolean firstTime = true;
  private JButton nextBtn;
  private JButton prevBtn;
  /**
   * Paths taken from marker lines in the log; null disables the matching arrow button.
   */
  private String nextFile;
  private String prevFile;

  /**
   * 3 × 1024 × 1024 = 3,145,728; files longer than this are partly skipped rather than loaded
   * whole.
   */
  private static final long MAXBUFFER = 3 * 1024 * 1024;
  /**
   * Static, so the UTF8 choice carries over to the next viewer opened.
   */
  private static boolean lastUTF8 = Platform.isWindows();
  /**
   * The UTF8 setting this viewer's reader was opened with. refresh compares against it to detect a
   * toggle.
   */
  private boolean readerUTF8;

  /**
   * toString supplies the label shown in the filter combo; accepts decides whether a file stays
   * listed when the filter is chosen.
   */
  public interface Filter {
    @Override
    public String toString();
    public boolean accepts(File logfile);
  }

  /**
   * Each argument is taken as a log file path; closing this stand-alone window exits the JVM.
   */
  public static void main(String[] args) {
    File[] files = new File[args.length];
    for (int i = 0; i < args.length; i++) {
      files[i] = new File(args[i]);
    }

    LogViewer viewer = new LogViewer(files);
    viewer.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    viewer.pack();
    viewer.show();
  }

  public LogViewer(File[] files) {
    this(files, null);
  }

  /**
   * Requires at least one file. Arrays.sort reorders the caller's array in place, but files[0] is
   * saved first, so the file passed first is still the one shown initially.
   */
  public LogViewer(File[] files, Filter[] filters) {
    if (files == null || files.length == 0) {
      throw new IllegalArgumentException("No files provided");
    }
    File initialFile = files[0];
    Arrays.sort(files,
      new Comparator<File>() {
        @Override
        public int compare(File a, File b) { // sort newest files first
          // The long difference is mapped to -1/0/1 rather than cast to int, which could overflow
          // for large time gaps. If b is newer, diff > 0 and the result is 1, so b sorts before a.
          long diff = b.lastModified() - a.lastModified();
          return diff < 0 ? -1 : (diff == 0 ? 0 : 1);
        }
      }
    );

    buffer = new StringBuilder();
    this.files = files;
    this.filters = filters;

    textArea = new JTextArea(32, 80);
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    tailChk = new JCheckBox("Refresh automatically");
    tailChk.setSelected(true);

    utf8Chk = new JCheckBox("UTF8");
    utf8Chk.setSelected(lastUTF8);
    utf8Chk.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ev) {
        refresh();
      }
    });

    // The label turns plural when the save dialog will offer a choice of files.
    saveBtn = new JButton(files.length == 1 ? "Save Log File..." : "Save Log Files...");
    saveBtn.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ev) {
        saveLogFile();
      }
    });

    nextBtn = new SmallButton("\u25B6");
    nextBtn.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ev) {
        selectFile(new File(nextFile));
      }
    });
    nextBtn.setToolTipText("View next file if rotated log files are in use");

    prevBtn = new SmallButton("\u25C0");
    prevBtn.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ev) {
        selectFile(new File(prevFile));
      }
    });
    prevBtn.setToolTipText("View previous file if rotated log files are in use");

    // Size the status field to fit a typical status line before clearing it
    String dummy = " File size: 999999KB   Last modified: " + Timestamp.now().toString();

    statusField = new JLabel(dummy);
    // Freezing the preferred size at the sample text's width keeps the bottom row from re-laying
    // out as the status text changes.
    statusField.setPreferredSize(statusField.getPreferredSize());
    statusField.setText(null);

    if (files.length > 1) {
      fileCombo = new JComboBox<File>(files);
      fileCombo.setMaximumRowCount(20);
      fileCombo.setSelectedItem(initialFile);
      // The list shows only file names; the full path, size and age from format(file, true) become
      // the tooltip of both the cell and the combo.
      fileCombo.setRenderer(new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
          String tooltip = null;
          if (value instanceof File) {
            tooltip = format((File) value, true);
            value = ((File) value).getName();
          }
          fileCombo.setToolTipText(tooltip);
          setToolTipText(tooltip);
          return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
      });
      // Fires on both deselection and selection, but the second call, like the one caused by
      // selectFile setting the combo, returns early because the file is already current.
      fileCombo.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          File file = (File) fileCombo.getSelectedItem();
          if (file != null) {
            selectFile(file);
          }
        }
      });
    } else {
      statusField.setToolTipText(initialFile.getPath());
    }

    if (filters != null && fileCombo != null) {
      filterCombo = new JComboBox<Filter>(filters);
      filterCombo.setMaximumRowCount(16);
      // Rebuilds the combo from the complete sorted array each time. The current file stays
      // selected if it passes the filter; otherwise the first match is shown. If nothing matches,
      // the combo empties and the old file stays on screen.
      filterCombo.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          Filter filter = (Filter) filterCombo.getSelectedItem();
          Vector<File> tmp = new Vector<>();
          for (File f : files) {
            if (filter == null || filter.accepts(f)) {
              tmp.add(f);
            }
          }
          File current = (File) fileCombo.getSelectedItem();
          fileCombo.setModel(new DefaultComboBoxModel<>(tmp));
          if (tmp.contains(current)) {
            fileCombo.setSelectedItem(current);
          } else if (tmp.size() > 0) {
            selectFile(tmp.get(0));
          }
        }
      });
    }

    filterField = SearchLightField.createSearchField(10, false);
    filterField.setToolTipText("Filter messages");
    // Debounces typing: each edit restarts the timer with a one-second initial delay, so the
    // reopen in refresh happens only after a pause. Clearing the field entirely refreshes after
    // 100 ms. The timer is created later in the constructor, but these events come only from user
    // input afterwards.
    filterField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        timer.setInitialDelay(1000);
        timer.restart();
      }
      @Override
      public void removeUpdate(DocumentEvent e) {
        String text = filterField.getText();
        if (text.length() == 0) {
          timer.setInitialDelay(100);
        } else {
          timer.setInitialDelay(1000);
        }
        timer.restart();
      }
      @Override
      public void changedUpdate(DocumentEvent e) {
        timer.setInitialDelay(1000);
        timer.restart();
      }
    });
    // Pressing Enter refreshes at once instead of waiting for the timer.
    filterField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ev) {
        refresh();
      }
    });

    JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    if (filterCombo  != null) {
      topPanel.add(filterCombo);
    }
    if (fileCombo != null) {
      topPanel.add(fileCombo);
    }
    topPanel.add(tailChk);
    topPanel.add(utf8Chk);
    topPanel.add(saveBtn);
    topPanel.add(filterField);

    JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
    bottomPanel.add(statusField);

    // The arrow buttons are added only when RotatingOutputStream reports it is in use.
    if (RotatingOutputStream.isInUse()) {
      bottomPanel.add(prevBtn);
      bottomPanel.add(nextBtn);
    }

    this.getContentPane().add("North", topPanel);
    this.getContentPane().add("Center", new JScrollPane(textArea));
    this.getContentPane().add("South", bottomPanel);

    selectFile(initialFile);

    // A Swing Timer fires on the event dispatch thread, the same thread as the listeners that call
    // refresh and selectFile, so reader and buffer are touched from one thread only.
    timer = new Timer(2000, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ev) {
        refresh();
      }
    });
    timer.start();

    // Routes window closing through the dispose override so the timer stops and the reader is
    // closed.
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent ev) {
        LogViewer.this.dispose();
      }
    });

    // Cmd+F for find
    KeyStroke cmdF = KeyStroke.getKeyStroke(KeyEvent.VK_F, Platform.isMacOS() ? Event.META_MASK : Event.CTRL_MASK);
    this.getRootPane().registerKeyboardAction(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        find();
      }
    }, cmdF, JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Cmd+G for "find next"
    KeyStroke cmdG = KeyStroke.getKeyStroke(KeyEvent.VK_G, Platform.isMacOS() ? Event.META_MASK : Event.CTRL_MASK);
    this.getRootPane().registerKeyboardAction(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        findNext();
      }
    }, cmdG, JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Cmd+W for Close
    KeyStroke cmdW = KeyStroke.getKeyStroke(KeyEvent.VK_W, Event.META_MASK);
    this.getRootPane().registerKeyboardAction(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    }, cmdW, JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  /**
   * If the file is missing, the same path with ".log" replaced by ".bak" is tried; for example,
   * "app.log" becomes "app.bak". Every occurrence of ".log" in the path is replaced. It beeps and
   * keeps the current file if neither exists.
   */
  private void selectFile(File file) {
    if (file == currentFile) {
      return;
    }
    if (!file.exists()) {
      File f = new File(file.getPath().replace(".log", ".bak"));
      if (!f.exists()) {
        this.getToolkit().beep();
        return;
      }
      file = f;
    }

    try {
      if (reader != null) {
        reader.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // Clearing reader and setting firstTime makes the following refresh reopen from the start of
    // the new file.
    reader = null;
    firstTime = true;
    currentFile = file;
    setTitle(file.getName());
    refresh();

    // Setting the combo re-enters selectFile through the item listener, which returns immediately
    // at the identity check.
    if (fileCombo != null) {
      fileCombo.setSelectedItem(file);
    }
  }

  @Override
  public void dispose() {
    try {
      // The timer is stopped before the reader is closed, so no later tick reads from a closed
      // stream.
      timer.stop();
      super.dispose();
      if (reader != null) {
        reader.close();
      }
      reader = null;
      buffer = null;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private String findText;

  private void find() {
    String text = (String) MessageUtil.showInputDialog(this, "Enter text to find:", "Find", JOptionPane.QUESTION_MESSAGE, null, null, findText);
    // A null result means the dialog was cancelled; the previous search text is kept.
    if (text == null) {
      return;
    }
    findText = text;
    findNext();
  }

  private void findNext() {
    if (findText == null) {
      find();
      return;
    }
    try {
      int pos = textArea.getSelectionStart();
      // Searching from one past the selection start moves to the next match on each call; when
      // none remain, the search wraps to the top. For example, in "abcabc" with "bc" selected at
      // 1, the search from 2 finds 4; from 5 nothing is found, and the wrap finds 1 again.
      int next = indexOfIgnoreCase(buffer, findText, pos + 1);
      if (next < 0) {
        next = indexOfIgnoreCase(buffer, findText, 0);
      }
      // A beep signals no match at all, or that the wrapped search came back to the same
      // occurrence.
      if (next < 0 || next == pos) {
        this.getToolkit().beep();
      }
      if (next >= 0) {
        textArea.requestFocus();
        textArea.select(next, next + findText.length());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Case-insensitive search comparing upper-cased characters. An empty text matches at pos if pos
   * lies within 0..length. max is the last start index that leaves room for the whole text; if the
   * text is longer than the buffer, max is negative and -1 is returned. Example: searching "Error
   * at X" for "at" from 0 gives max 8, and the match is at 6.
   */
  public static int indexOfIgnoreCase(StringBuilder buffer, String text, int pos) {
    if (text.length() == 0) {
      return (pos < 0 || pos > buffer.length()) ? -1 : pos;
    }
    int max = buffer.length() - text.length();
    char ch = Character.toUpperCase(text.charAt(0));
    for ( ; pos <= max; ++pos) {
      char c = Character.toUpperCase(buffer.charAt(pos));
      if (c == ch) { // found start char
        boolean same = true;
        for (int i = 1; same && i < text.length(); ++i) {
          char ch2 = Character.toUpperCase(text.charAt(i));
          char c2 = Character.toUpperCase(buffer.charAt(pos + i));
          same = (c2 == ch2);
        }
        if (same) {
          return pos; // match
        }
      }
    }
    return -1;
  }

  /**
   * Sizes above 2 MiB are shown in MB with one decimal. sz/1024/102.4 gives tenths of a MB, +0.5
   * rounds, and /10.0 scales back: 5,000,000 bytes → 47.68 → 48 → 4.8 MB. Smaller files show
   * truncated whole KB.
   */
  private static String format(File file, boolean fullpath) {
    String name = fullpath ? file.getPath() : file.getName();
    long sz = file.length();
    long mtime = file.lastModified();

    name += " (";
    if (sz > 2 * 1024 * 1024) {
      name += ((int) (sz / 1024 / 102.4 + 0.5) / 10.0) + " MB";
    } else {
      name += (sz / 1024) + " KB";
    }

    // Age in whole minutes. Negative ages or ages above a year are flagged, under 3 minutes shows
    // nothing, under 120 shows minutes, under 48 hours shows hours, and anything else shows days;
    // for example, 150 minutes gives "2 hours ago".
    long age = (System.currentTimeMillis() - mtime) / 60000;
    if (age < 0 || age > 365 * 24 * 60) {
      name += "; bad mtime)";
    } else if (age < 3) {
      name += ")";
    } else if (age < 120) {
      name += "; " + age + " minutes ago)";
    } else if ((age / 60) < 48) {
      name += "; " + (age / 60) + " hours ago)";
    } else {
      name += "; " + (age / 60 / 24) + " days ago)";
    }

    return name;
  }

  /**
   * With several files, a checkbox dialog chooses which to zip, and its entries follow the
   * newest-first order. Files changed in the last 30 minutes are preselected, except ".bak" files.
   * A single file is zipped without asking. The chosen files are written on a worker thread while
   * a modal busy dialog blocks here.
   */
  private void saveLogFile() {
    try {
      final ArrayList<File> filesToAdd = new ArrayList<File>();

      if (files.length > 1) {
        JCheckBox checkboxes[] = new JCheckBox[files.length];

        JPanel panel = new JPanel();
        GridBagHelper gbh = new GridBagHelper(panel);
        gbh.constraints.insets = new Insets(1, 2, 1, 2);
        long cutoff = System.currentTimeMillis() - 30 * 60 * 1000;
        for (int i = 0; i < files.length; ++i) {
          String name = format(files[i], false);
          checkboxes[i] = new JCheckBox(name);
          checkboxes[i].setSelected(files[i].lastModified() > cutoff && !files[i].getName().endsWith(".bak"));
          gbh.add(checkboxes[i]);
          gbh.addFiller();
          gbh.nextRow();
        }

        JPanel panel2 = new JPanel(new BorderLayout());
        // More than 12 files go into a fixed-size scroll pane so the dialog stays on screen.
        if (files.length > 12) {
          gbh.addVerticalFiller();
          JScrollPane sp = new JScrollPane(panel);
          sp.getVerticalScrollBar().setUnitIncrement(24);
          panel2.add("Center", sp);
          panel2.setPreferredSize(new Dimension(500, 490));
          sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        } else {
          panel2.add("Center", panel);
        }

        String msg = ""
          + "<html>"
          + "<p style='margin-top: 6px'>Selected files will be compressed into a ZIP archive.</p>"
          + "<p style='margin-top: 6px'>When reporting errors please provide a clear description of the problem,<br>"
          +    "and in your email include either the name of the file you were working on<br>"
          +    "or the time of the error so we know which part of the log to look at. A<br>"
          +    "screenshot showing the problem is very helpful too!</p>"
          + "</html>";

        panel2.add("South", new JLabel(msg));
        if (!telvabex.common.gui.MessageUtil.showSimpleDialog(this, "Save log files", panel2)) {
          return;
        }

        for (int i = 0; i < checkboxes.length; ++i) {
          if (checkboxes[i].isSelected()) {
            filesToAdd.add(files[i]);
          }
        }
      } else {
        filesToAdd.add(files[0]);
      }
      if (filesToAdd.size() == 0) {
        return;
      }

      // The archive name prefix depends on the newest file's parent directory and name prefix,
      // with "other" as the fallback.
      String name = files[0].getName();
      String dir = files[0].getParent() == null ? "" : files[0].getParentFile().getName();
      if (dir.equals("CatDV Worker")) {
        name = "worker";
      } else if (name.startsWith("server")) {
        name = "server";
      } else if (name.startsWith("CatDV")) {
        name = "catdv";
      } else {
        name = "other";
      }

      // Keeps the text before the first space, or else at most 12 characters, then lower-cases it;
      // for example, "ops team" becomes "ops". A space at index 0 triggers neither cut except the
      // 12-character one.
      String user = System.getProperty("reg.user");
      if (user == null || user.length() == 0) {
        user = "unknown";
      } else if (user.indexOf(' ') > 0) {
        user = user.substring(0, user.indexOf(' '));
      } else if (user.length() > 12) {
        user = user.substring(0, 12);
      }
      user = user.toLowerCase();

      String time = Timestamp.now().toYMDHMSString();
      // Keeps characters 0–7 and 9–12 of the timestamp string, dropping the character at index 8
      // and everything after index 12.
      time = time.substring(0, 8) + time.substring(9, 13);

      final String defaultFile = name + "-" + user + "-" + time;
      // Defaults to the Desktop folder when it exists, otherwise to the home directory.
      String defaultDir = System.getProperty("user.home") + File.separator + "Desktop";
      if (!new File(defaultDir).isDirectory()) {
        defaultDir = System.getProperty("user.home");
      }

      File f = showSaveFileDialog(new File(defaultDir, defaultFile + ".zip"), "Compress and save log file(s)");
      if (f == null) {
        return;
      } else if (f.getName().indexOf('.') < 0) {
        f = new File(f.getParent(), f.getName() + ".zip");
      }

      final byte[] buff = new byte[16384];
      final FileOutputStream fileStream = new FileOutputStream(f);
      final ZipOutputStream zipStream = new ZipOutputStream(fileStream);

      final JDialog busyDlg = new JDialog(this, "Compressing log files", true);
      JLabel label = new JLabel("Saving to " + f.getName());
      label.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
      busyDlg.setContentPane(label);
      // Carries any exception from the worker thread back to this thread, where it is rethrown
      // into the outer catch for reporting.
      final Exception[] error = new Exception[1];

      new Thread() {
        @Override
        public void run() {
          FileInputStream is = null;
          try {
            for (int i = 0; i < filesToAdd.size(); ++i) {
              is = new FileInputStream(filesToAdd.get(i));
              String name = filesToAdd.get(i).getName();
              // A lone file is stored under the archive's base name plus ".log"; with several
              // files, original names are kept and ".log" is added where a name has no extension.
              if (filesToAdd.size() == 1) {
                name = defaultFile + ".log";
              } else if (name.lastIndexOf('.') < 0) {
                name = name + ".log";
              }
              ZipEntry entry = new ZipEntry(name);
              entry.setMethod(ZipEntry.DEFLATED);
              entry.setSize(filesToAdd.get(i).length());
              zipStream.putNextEntry(entry);
              // Copies in 16 KB chunks until read returns -1 at end of file.
              for (int len; (len = is.read(buff)) >= 0; ) {
                zipStream.write(buff, 0, len);
              }
              is.close();
              zipStream.closeEntry();
            }
            zipStream.close();
          } catch (Exception ex) {
            error[0] = ex;
            try {
              if (is != null) {
                is.close();
              }
            } catch (IOException ignored) {
            }
            try {
              zipStream.close();
            } catch (IOException ignored) {
            }
            try {
              fileStream.close();
            } catch (IOException ignored) {
            }
          } finally {
            // Disposing the modal dialog releases Util.showDialog below. It goes through the event
            // queue, so it cannot happen before showDialog has shown the dialog.
            SwingUtilities.invokeLater(busyDlg::dispose);
          }
        }
      }.start();

      Util.showDialog(this, busyDlg);
      // Checked only after the busy dialog has been released, which happens once the worker has
      // finished.
      if (error[0] != null) {
        throw error[0];
      }

      JOptionPane.showMessageDialog(this,
        "Successfully compressed log file(s) to " + f.getName()
        + "\nPlease email this file to support@vendor.example when reporting a problem", "Save Log File", JOptionPane.INFORMATION_MESSAGE);

    } catch (Exception ex) {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(this, "Failed to compress log file(s):\n" + ex, "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * On macOS the AWT FileDialog is used, and a null directory or file means it was cancelled.
   * Elsewhere a JFileChooser is used, and anything but approval returns null.
   */
  private File showSaveFileDialog(File defaultFile, String title) {
    if (Platform.isMacOS()) {
      FileDialog dlg = new FileDialog(this, title, FileDialog.SAVE);
      dlg.setDirectory(defaultFile.getParent());
      dlg.setFile(defaultFile.getName());
      dlg.pack();
      dlg.show();
      if (dlg.getDirectory() == null || dlg.getFile() == null) {
        return null;
      }
      String filename = dlg.getFile();
      return new File(dlg.getDirectory(), filename);
    }
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogType(JFileChooser.SAVE_DIALOG);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setDialogTitle(title);
    chooser.setSelectedFile(defaultFile);
    if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    return chooser.getSelectedFile();
  }

  private void refresh() {
    try {
      // Once a read error has nulled the reader after the first open, timer ticks do nothing until
      // selectFile resets firstTime.
      if (reader == null && !firstTime) {
        return;
      }
      boolean anyChange = false;
      String filter = filterField.getText();
      // Reopens from the start when there is no reader, when the filter text differs from
      // lastFilter ignoring case, or when the UTF8 box no longer matches readerUTF8.
      if (reader == null || !filter.equalsIgnoreCase(lastFilter) || utf8Chk.isSelected() != readerUTF8) {
        if (!currentFile.exists()) {
          statusField.setText("File not found");
          textArea.setText("" + currentFile + " - file not found!");
          return;
        }
        String encoding;
        // With UTF8 off, a UTF-8-like platform encoding is replaced first by sun.jnu.encoding and
        // then by a fixed single-byte charset. Because && binds tighter than ||, each test reads
        // as "null, or starts with UTF and ends with 8".
        if (utf8Chk.isSelected()) {
          encoding = "UTF-8";
        } else {
          encoding = System.getProperty("file.encoding");
          if (encoding == null || encoding.toUpperCase().startsWith("UTF") && encoding.endsWith("8")) {
            encoding = System.getProperty("sun.jnu.encoding");
          }
          if (encoding == null || encoding.toUpperCase().startsWith("UTF") && encoding.endsWith("8")) {
            encoding = Platform.isMacOS() ? "MacRoman" : "ISO-8859-1";
          }
        }
        if (reader != null) {
          try {
            reader.close();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          reader = null;
        }
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(currentFile), encoding));
        fileLength = currentFile.length();
        buffer.setLength(0);
        nextFile = null;
        prevFile = null;
        firstTime = false;
        lastFilter = filterField.getText().toLowerCase();
        readerUTF8 = utf8Chk.isSelected();
        // Recorded in the static field so the next viewer opened starts with the same UTF8 choice.
        lastUTF8 = readerUTF8;
        anyChange = true;

        // Unfiltered large file: the first 1000 lines are read, then the reader skips so that
        // roughly the last MAXBUFFER characters follow. For a 10,485,760-byte file with 80,000
        // characters already buffered, toSkip = 10,485,760 − 3,145,728 − 80,000 = 7,260,032. Gaps
        // of 64 KB or less are not skipped.
        if (fileLength > MAXBUFFER && filter.length() == 0) {
          for (int i = 0; i < 1000; ++i) { // first 1000 lines
            String line = reader.readLine();
            if (line == null) {
              break;
            } else {
              appendLine(line, buffer);
            }
          }
          long toSkip = (fileLength - MAXBUFFER) - buffer.length();
          if (toSkip > 64 * 1024) {
            reader.skip(toSkip);
            buffer.append("\n\n(Skipping " + toSkip + " bytes ...)\n\n\n");
          }
        } else if (fileLength > MAXBUFFER) {
          long pos = 0;
          while (buffer.length() < MAXBUFFER / 2) {
            String line = reader.readLine();
            if (line == null) {
              break;
            }
            pos += line.length();
            appendLine(line, buffer);
          }
          long toSkip = fileLength - (pos * 2) - (MAXBUFFER / 10);
          if (toSkip > 64 * 1024) {
            reader.skip(toSkip);
            buffer.append("\n\n(Skipping " + toSkip + " bytes with filter ...)\n\n\n");
          }
        }
      }
      // With automatic refresh off, nothing new is read unless the reader was just reopened.
      if (anyChange == false && !tailChk.isSelected()) {
        return;
      }

      Timestamp.setFormat(19);
      long fileSize = currentFile.length() / 1024;
      String msg = ""
        + " File size: " + fileSize + "KB"
        + "   Last modified: " + new Timestamp(currentFile.lastModified()).toString();

      statusField.setText(msg);

      // Reads only while the reader reports data ready, so a tick never blocks; the rest is picked
      // up on the next tick from the same position.
      while (reader.ready()) {
        String line = reader.readLine();
        if (line == null) {
          break;
        }
        if (appendLine(line, buffer)) {
          anyChange = true;
        }
      }
      // Skipping setText when nothing was appended keeps the user's selection and scroll position.
      if (anyChange == false) {
        return; // buffer no change
      }
      textArea.setText(buffer.toString());
      nextBtn.setEnabled(nextFile != null);
      prevBtn.setEnabled(prevFile != null);

    } catch (IOException ex) {
      // The exception text is appended to the view, and the null reader stops further refreshes
      // through the early return.
      reader = null;
      buffer.append(ex);
      textArea.setText(buffer.toString());
    } catch (Throwable oom) {
      int size = (buffer == null) ? -1 : buffer.length();
      buffer = null;
      System.gc();
      oom.printStackTrace();
      buffer = new StringBuilder();
      buffer.append(oom);
      buffer.append("\n" + "(Buffer size=" + size
        + " filelength=" + fileLength
        + " avail=" + Runtime.getRuntime().freeMemory()
        + " total=" + Runtime.getRuntime().totalMemory()
        + ")\n"
      );
      textArea.setText(buffer.toString());
    }
  }

  /**
   * Marker lines are checked before filtering, so they are found even when the filter hides them.
   * prevFile keeps the first "{Previous File: …}" marker seen, while nextFile takes the last
   * "{Next File: …}" marker. The substring offsets 16 and 12 are the lengths of those prefixes. It
   * returns true only when the line passes the case-insensitive substring filter and is appended.
   */
  private boolean appendLine(String line, StringBuilder buffer) {
    if (prevFile == null && line.startsWith("{Previous File: ") && line.endsWith("}")) {
      prevFile = line.substring(16, line.length() - 1);
    }
    if (line.startsWith("{Next File: ") && line.endsWith("}")) {
      nextFile = line.substring(12, line.length() - 1);
    }
    if (lastFilter != null && lastFilter.length() != 0 && line.toLowerCase().indexOf(lastFilter) < 0) {
      return false;
    }

    buffer.append(line).append("\n");
    return true;
  }
}
