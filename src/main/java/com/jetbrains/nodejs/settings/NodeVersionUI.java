/*
 * Shows a Node.js interpreter's version in a card panel, switching between a spinner card and a
 * result label. asyncUpdateInterpreterVersion must be called on the dispatch thread: it shows the
 * spinner, tells listeners an update started and takes a new update number. It then either reports
 * "not found" at once for a path that is not a file, or runs the interpreter with -v in a
 * background task and posts the output back. setVersion colours the label, notifies listeners and
 * shows the result card.
 */
package com.jetbrains.nodejs.settings;

import com.google.common.collect.Lists;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.util.ui.AsyncProcessIcon;
import com.jetbrains.nodejs.util.CommandLineUtil;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is responsible for showing the Node.js interpreter version in settings.
 */
public class NodeVersionUI {
  private static final Logger LOG = Logger.getInstance(NodeVersionUI.class);

  private static final String VERSION_GETTING = "VERSION_GETTING";
  private static final String VERSION_RESULT = "VERSION_RESULT";
  /**
   * Label text for a null version, i.e. no usable interpreter or no readable version output.
   */
  private static final String NO_INSTALLATION_FOUND = "not found";

  private final List<NodeVersionListener> myListeners = Lists.newArrayList();

  private final JPanel myCardPanel;
  private final JLabel myLabel = new JLabel();
  /**
   * Read from the fresh label's default foreground so that a valid version can undo the red used
   * for "not found".
   */
  private final Color myNormalColor = myLabel.getForeground();
  /**
   * Counts the updates asked for, so that only the latest one's result is shown.
   */
  private int myUpdateCount;

  public NodeVersionUI() {
    ApplicationManager.getApplication().assertIsDispatchThread();

    myCardPanel = new JPanel(new CardLayout());

    JPanel gettingVersionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    AsyncProcessIcon gettingVersionIcon = new AsyncProcessIcon("Getting Node.js version");
    gettingVersionPanel.add(gettingVersionIcon);
    gettingVersionPanel.add(new JLabel("Getting..."));
    myCardPanel.add(gettingVersionPanel, VERSION_GETTING);

    myCardPanel.add(myLabel, VERSION_RESULT);

    // Starts on the result card showing "not found" in red; no listener can be registered yet, so
    // none is notified here.
    setVersion(null);
  }

  @NotNull
  public Component getComponent() {
    return myCardPanel;
  }

  private void setVersion(@Nullable String version) {
    if (version == null) {
      myLabel.setText(NO_INSTALLATION_FOUND);
      myLabel.setForeground(Color.RED);
    }
    else {
      myLabel.setText(version);
      myLabel.setForeground(myNormalColor);
    }
    // Listeners hear the outcome before the result card replaces the spinner.
    fireVersionUpdated(version);
    showCard(VERSION_RESULT);
  }

  private void showGettingCard() {
    showCard(VERSION_GETTING);
  }

  private void showCard(@NotNull String cardName) {
    CardLayout layout = (CardLayout)myCardPanel.getLayout();
    layout.show(myCardPanel, cardName);
  }

  public void asyncUpdateInterpreterVersion(@NotNull final String interpreterPath) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    showGettingCard();
    fireVersionUpdatingStarted();
    // For two quick calls, the first takes number 1 and the second takes 2; when the first result
    // arrives, 1 no longer equals the count of 2, so it is dropped.
    final int updateNumber = ++myUpdateCount;
    final File interpreterFile = new File(interpreterPath);
    // The count is raised before this check, so an earlier background result still in flight is
    // discarded after "not found" is shown here.
    if (!interpreterFile.isFile()) {
      setVersion(null);
      return;
    }

    ProgressManager.getInstance().run(new Task.Backgroundable(null, "Getting Node.js interpreter version...") {
      public void run(@NotNull ProgressIndicator indicator) {
        String version = null;
        try {
          GeneralCommandLine commandLine = new GeneralCommandLine();
          commandLine.setExePath(interpreterPath);
          commandLine.addParameter("-v");
          indicator.setText2(commandLine.getCommandLineString());
          List<String> stdout = CommandLineUtil.executeAndGetStdout(commandLine);
          // Anything other than exactly one output line is turned into an exception, which the
          // catch below logs, leaving the version null.
          if (stdout.size() != 1) {
            throw new RuntimeException("Node.js version failed: one line was expected, but got: " + stdout);
          }
          version = stdout.get(0);
        }
        catch (Throwable t) {
          // Every failure ends up as a null version, which shows "not found" rather than an error
          // dialog.
          LOG.warn(t);
        }
        // The anonymous Runnable can only capture a final local, so the possibly reassigned
        // version is copied here.
        final String v = version;
        // Results return to the dispatch thread; ModalityState.any() lets this run even while a
        // modal settings dialog is open. A result that a newer update has overtaken is dropped.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          @Override
          public void run() {
            if (updateNumber == myUpdateCount) {
              setVersion(v);
            }
          }
        }, ModalityState.any());
      }
    });
  }

  public void addListener(@NotNull NodeVersionListener listener) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    myListeners.add(listener);
  }

  private void fireVersionUpdatingStarted() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    for (NodeVersionListener listener : myListeners) {
      listener.versionUpdatingStarted();
    }
  }

  private void fireVersionUpdated(@Nullable String version) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    for (NodeVersionListener listener : myListeners) {
      listener.versionUpdated(version);
    }
  }

}
