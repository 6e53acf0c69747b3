// Stand-in for the terminal plug-in: shows a shell's process in a plain window: what it prints (also
// printed to standard output) and a line to type into it (Enter sends the line).
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class TerminalView {
  private static final TerminalView ourInstance = new TerminalView();
  private volatile Session myLastSession;

  /**
   * The project is ignored and one view is shared by all, whereas the terminal plug-in keeps a
   * view per project.
   */
  public static TerminalView getInstance(Project project) {
    return ourInstance;
  }

  public Session getLastSession() {
    return myLastSession;
  }

  public Session openSession(String title, Process process, Charset charset) {
    return myLastSession = new Session(title, process, charset);
  }

  public static final class Session {
    private final StringBuffer myOutput = new StringBuffer();
    private final JTextArea myText = new JTextArea(20, 80);
    private final JTextField myInput = new JTextField();
    private final Process myProcess;

    private Session(String title, Process process, Charset charset) {
      myProcess = process;
      myInput.addActionListener(e -> {
        try {
          process.getOutputStream().write((myInput.getText() + "\n").getBytes(charset));
          process.getOutputStream().flush();
        }
        catch (IOException ex) {
          append(ex.getMessage() + "\n");
        }
        myInput.setText("");
      });
      SwingUtilities.invokeLater(() -> {
        // The session gets a window of its own rather than a tab in the terminal tool window.
        JFrame frame = new JFrame(title);
        myText.setEditable(false);
        frame.add(new JScrollPane(myText), BorderLayout.CENTER);
        frame.add(myInput, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
      });
      read(process.getInputStream(), charset);
      read(process.getErrorStream(), charset);
    }

    private void read(InputStream stream, Charset charset) {
      Thread thread = new Thread(() -> {
        char[] buffer = new char[4096];
        try (Reader reader = new InputStreamReader(stream, charset)) {
          for (int n; (n = reader.read(buffer)) > 0; ) append(new String(buffer, 0, n));
        }
        catch (IOException ignored) {
        }
      }, "terminal output");
      thread.setDaemon(true);
      thread.start();
    }

    private void append(String text) {
      myOutput.append(text);
      System.out.print(text);
      SwingUtilities.invokeLater(() -> myText.append(text));
    }

    /** Types the line into the terminal and presses Enter. */
    public void type(String line) {
      SwingUtilities.invokeLater(() -> {
        myInput.setText(line);
        myInput.postActionEvent();
      });
    }

    public String getOutput() {
      return myOutput.toString();
    }

    public void close() {
      myProcess.destroy();
    }
  }
}
