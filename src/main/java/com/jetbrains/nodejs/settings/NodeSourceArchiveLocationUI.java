/*
 * Builds a Swing panel where the user picks the source of the Node.js sources tar.gz archive: a
 * download URL or a local file, shown as two CardLayout cards that radio buttons switch between.
 * On construction it disables the OK action and runs a background task that sends HEAD requests to
 * two candidate nodejs.org URLs in parallel. The first URL that answers 200 OK, or else the
 * default URL, goes into the field, and OK is re-enabled on the dispatch thread. validate() checks
 * the input of the visible card. getSourceArchiveInfo() prepares a per-version directory and
 * returns either the local file or a cached or freshly downloaded archive, using a marker file
 * that records the last downloaded URL.
 */
package com.jetbrains.nodejs.settings;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.intellij.lang.javascript.boilerplate.DownloadUtil;
import com.intellij.lang.javascript.boilerplate.Outcome;
import com.intellij.lang.javascript.library.download.JSDownloadManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Producer;
import com.intellij.util.net.IOExceptionDialog;
import com.jetbrains.nodejs.NodeJSBundle;
import com.jetbrains.nodejs.boilerplate.BoilerplateUiUtils;

import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeSourceArchiveLocationUI {
  private static final Logger LOG = Logger.getInstance(NodeSourceArchiveLocationUI.class);
  /**
   * Used as both the connect and read timeout of each HEAD probe; invokeAny waits this plus 500
   * ms, so the per-connection timeouts usually fire first.
   */
  private static final int MAX_WAIT_MILLIS = 10000;
  private static final String CONTEXT_LABEL = "[attaching node.js sources] ";
  /**
   * Placeholder shown in the URL field while the availability check runs; validate() rejects it so
   * the dialog cannot proceed with it as a URL.
   */
  private static final String CHECKING_LABEL = "checking...";
  /**
   * Marker file inside the per-version sources directory that holds the URL the cached archive
   * came from.
   */
  private static final String PREVIOUSLY_DOWNLOADED_URL_FILE_NAME = "previously-downloaded-url";
  private final JPanel myCenterPanel;
  /**
   * Updated only by showCard; validate() and getSourceArchiveInfo() read it to decide which text
   * field matters.
   */
  private LocationType myCurrentLocationType = LocationType.DOWNLOAD_FROM_INTERNET;
  private final JTextField myDownloadUrlTextField;
  private final JTextField myLocalFileTextField;
  private final String myNodeVersion;

  @SuppressWarnings("unchecked")
  public NodeSourceArchiveLocationUI(@NotNull String nodeVersion, @NotNull final Action okAction) {
    myNodeVersion = nodeVersion;
    final JPanel locationContentPanel = new JPanel(new CardLayout());

    myDownloadUrlTextField = new JTextField();
    myLocalFileTextField = new JTextField();

    registerCard(locationContentPanel,
                 LocationType.DOWNLOAD_FROM_INTERNET,
                 createDownloadContent(myDownloadUrlTextField));

    // Must run on the dispatch thread, which it asserts; it keeps okAction disabled until the
    // background probe fills in the URL.
    guessDownloadUrlTextField(nodeVersion, myDownloadUrlTextField, okAction);

    registerCard(locationContentPanel,
                 LocationType.LOCAL_FILE,
                 createLocalContent(myLocalFileTextField));

    // Makes myCurrentLocationType match the radio button that is selected first.
    showCard(locationContentPanel, LocationType.DOWNLOAD_FROM_INTERNET);

    final JBRadioButton downloadUrlRadioButton = new JBRadioButton("Download from the Internet");
    downloadUrlRadioButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        showCard(locationContentPanel, LocationType.DOWNLOAD_FROM_INTERNET);
      }
    });

    final JBRadioButton localFileRadioButton = new JBRadioButton("Local file");
    localFileRadioButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        showCard(locationContentPanel, LocationType.LOCAL_FILE);
      }
    });

    final ButtonGroup locationButtonGroup = new ButtonGroup();
    locationButtonGroup.add(downloadUrlRadioButton);
    locationButtonGroup.add(localFileRadioButton);
    downloadUrlRadioButton.setSelected(true);

    myCenterPanel = BoilerplateUiUtils.newVerticalPanel(
        0,
        BoilerplateUiUtils.newHorizontalPanel(0, downloadUrlRadioButton, Box.createHorizontalStrut(5), localFileRadioButton),
        Box.createVerticalStrut(5),
        locationContentPanel
    );
    myCenterPanel.setBorder(IdeBorderFactory.createTitledBorder("Node.js sources tar.gz archive location"));
  }

  @Nullable
  public ValidationInfo validate() {
    if (myCurrentLocationType == LocationType.DOWNLOAD_FROM_INTERNET) {
      final String downloadUrl = myDownloadUrlTextField.getText();
      // The field holds this label until the background check finishes and replaces it.
      if (CHECKING_LABEL.equals(downloadUrl)) {
        return new ValidationInfo("URL is checking for availability.", myDownloadUrlTextField);
      }
      if (downloadUrl.isEmpty()) {
        return new ValidationInfo("Download URL is empty.", myDownloadUrlTextField);
      }
      try {
        new URL(downloadUrl);
      }
      catch (MalformedURLException e) {
        return new ValidationInfo("Malformed URL", myDownloadUrlTextField);
      }
    }
    else if (myCurrentLocationType == LocationType.LOCAL_FILE) {
      // Empty text gives a relative File that is not a regular file, so an empty path also fails
      // here.
      final File file = new File(myLocalFileTextField.getText());
      if (!file.isFile()) {
        return new ValidationInfo("Path to archive file is incorrect.", myLocalFileTextField);
      }
    }
    // null means valid.
    return null;
  }

  private static void registerCard(@NotNull JPanel cardPanel,
                                   @NotNull LocationType locationType,
                                   @NotNull JComponent content) {
    // The enum name is the card key, so showCard can look the card up by the same name.
    cardPanel.add(content, locationType.name());
  }

  private void showCard(@NotNull JPanel cardPanel, @NotNull LocationType locationType) {
    final CardLayout cardLayout = (CardLayout)cardPanel.getLayout();
    cardLayout.show(cardPanel, locationType.name());
    myCurrentLocationType = locationType;
  }

  private static JComponent createDownloadContent(@NotNull JTextField downloadUrlTextField) {
    // Read-only while the availability check runs; the background task makes it editable when it
    // finishes.
    downloadUrlTextField.setEditable(false);
    downloadUrlTextField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    return BoilerplateUiUtils.newHorizontalPanel(0.5f, new JLabel("URL:"), Box.createHorizontalStrut(5), downloadUrlTextField);
  }

  private static void guessDownloadUrlTextField(@NotNull final String nodeVersion,
                                                @NotNull final JTextField downloadUrlTextField,
                                                @NotNull final Action okAction) {
    ApplicationManager.getApplication().assertIsDispatchThread();

    final String defaultUrl = "https://nodejs.org/dist/" + nodeVersion + "/node-" + nodeVersion + ".tar.gz";

    // Sizes the field for the default URL before the shorter checking label replaces its text.
    UIHelper.ensureWidthToFitText(downloadUrlTextField, defaultUrl);
    downloadUrlTextField.setText(CHECKING_LABEL);
    okAction.setEnabled(false);

    final Task task = new Task.Backgroundable(null, "Checking Node.js sources availability ...", true, null) {

      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        final String availableUrl = findAvailableUrl(defaultUrl, nodeVersion);
        // Falls back to the default URL when no probe succeeded, so the field never stays at the
        // checking label.
        final String text = ObjectUtils.notNull(availableUrl, defaultUrl);

        // Swing components are updated on the dispatch thread; ModalityState.any() lets this run
        // while the modal dialog is open.
        ApplicationManager.getApplication().invokeLater(new Runnable() {

          @Override
          public void run() {
            downloadUrlTextField.setText(text);
            downloadUrlTextField.setEditable(true);
            okAction.setEnabled(true);
          }
        }, ModalityState.any());
      }
    };
    ProgressManager.getInstance().run(task);
  }

  @Nullable
  private static String findAvailableUrl(@NotNull String defaultUrl, @NotNull String nodeVersion) {
    // Two threads and a SynchronousQueue with no buffering match the two URL probes that invokeAny
    // runs at once.
    final ExecutorService executorService = new ThreadPoolExecutor(
        2, 2, 0L, TimeUnit.MILLISECONDS,
        new SynchronousQueue<Runnable>(),
        new ThreadFactoryBuilder()
            .setDaemon(false)
            .setNameFormat("node-url-checker-%d")
            .setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

              @Override
              public void uncaughtException(Thread t, Throwable e) {
                LOG.error("Unexpected uncaught exception", e);
              }
            }).build());

    final List<String> urls = Arrays.asList(defaultUrl, "https://nodejs.org/dist/node-" + nodeVersion + ".tar.gz");
    final ImmutableList<Callable<String>> callables = ImmutableList.copyOf(Iterables.transform(urls, new Function<String, Callable<String>>() {
      @Override
      public Callable<String> apply(String url) {
        return createUrlAvailabilityCheck(url);
      }
    }));

    String foundUrl = null;
    try {
      // invokeAny returns the result of the first probe that completes without throwing. If both
      // throw, it raises ExecutionException, and after 10500 ms it raises TimeoutException; in
      // every failure branch foundUrl stays null.
      foundUrl = executorService.invokeAny(callables, MAX_WAIT_MILLIS + 500, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException ie) {
      LOG.error(CONTEXT_LABEL + "Unexpected interruption", ie);
    }
    catch (ExecutionException e) {
      LOG.info(CONTEXT_LABEL + "Sources archive url is not found, setting default ...");
    }
    catch (TimeoutException e) {
      LOG.info(CONTEXT_LABEL + "Checking availability is timed out, setting default");
    }
    finally {
      // Interrupts any probe still running once a result is in or the wait has ended.
      executorService.shutdownNow();
    }
    return foundUrl;
  }

  private static Callable<String> createUrlAvailabilityCheck(@NotNull final String urlStr) {
    return new Callable<String>() {
      private void checkUrl() throws IOException {
        final URL url = new URL(urlStr);
        final URLConnection connection = url.openConnection();
        // Non-HTTP schemes cannot do a HEAD check; throwing makes this candidate count as failed
        // for invokeAny.
        if (!(connection instanceof HttpURLConnection)) {
          throw new RuntimeException(CONTEXT_LABEL + HttpURLConnection.class.getName() +
                                     " is expected for '" + urlStr +
                                     "', but got " + connection);
        }
        final HttpURLConnection httpConnection = (HttpURLConnection)connection;
        try {
          // HEAD checks that the archive exists without transferring its body.
          httpConnection.setRequestMethod("HEAD");
          httpConnection.setReadTimeout(MAX_WAIT_MILLIS);
          httpConnection.setConnectTimeout(MAX_WAIT_MILLIS);
          httpConnection.setUseCaches(false);
          httpConnection.setAllowUserInteraction(false);
          final int responseCode = httpConnection.getResponseCode();
          final String responseMessage = httpConnection.getResponseMessage();
          // Both status code 200 and the literal message "OK" are required; a redirect or any
          // other status makes the probe fail.
          if (responseCode != HttpURLConnection.HTTP_OK || !"OK".equals(responseMessage)) {
            throw new RuntimeException(CONTEXT_LABEL + "url '" + urlStr + "' is not available (responseCode: " + responseCode +
                                       ", responseMessage: " + responseMessage + ")");
          }
        }
        finally {
          httpConnection.disconnect();
        }
      }

      private String formatElapsedTime(long startTimeNano) {
        long duration = System.nanoTime() - startTimeNano;
        // Converts nanoseconds to milliseconds, e.g. 1500000 ns becomes ", elapsed time: 1.5 ms".
        return String.format(", elapsed time: %.1f ms", duration / 1000000.0);
      }

      @Override
      public String call() throws Exception {
        final long startTime = System.nanoTime();
        try {
          checkUrl();
          LOG.info(CONTEXT_LABEL + "url '" + urlStr + "' is available" + formatElapsedTime(startTime));
          return urlStr;
        }
        catch (RuntimeException re) {
          LOG.info("Got " + re.getClass().getName() + " - " + re.getMessage() + formatElapsedTime(startTime));
          throw re;
        }
        catch (Exception e) {
          LOG.info(CONTEXT_LABEL + "url '" + urlStr + "' is not available" + formatElapsedTime(startTime), e);
          throw e;
        }
      }
    };
  }

  private static JComponent createLocalContent(@NotNull JTextField localFileTextField) {
    final TextFieldWithBrowseButton textFieldWithBrowseButton = new TextFieldWithBrowseButton(localFileTextField);
    // validate() only checks that the chosen path is a regular file.
    final FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
    textFieldWithBrowseButton.addBrowseFolderListener("Select Node.js Sources Archive Location",
                                                      "Please select tarball archive file (*.tar.gz or *.tgz)",
                                                      null,
                                                      descriptor,
                                                      TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
    final FileChooserFactory fileChooserFactory = FileChooserFactory.getInstance();
    // Adds path completion to the text field, using the same descriptor as the browse button.
    fileChooserFactory.installFileCompletion(localFileTextField, descriptor, false, null);
    return BoilerplateUiUtils.newHorizontalPanel(0.5f, new JLabel("Path:"), Box.createHorizontalStrut(5), textFieldWithBrowseButton);
  }

  @NotNull
  public JComponent getComponent() {
    return myCenterPanel;
  }

  @NotNull
  public SourcesArchiveInfo getSourceArchiveInfo() throws IOException {
    // Per-version working directory, e.g. version "v1.2.3" gives nodejs-v1.2.3-src under the
    // download manager's target directory; it is created for the local-file choice as well.
    final File nodeSrcDir = new File(JSDownloadManager.getTargetDir(), "nodejs-" + myNodeVersion + "-src");
    // A plain file occupying the directory name is deleted so that mkdirs can succeed.
    if (nodeSrcDir.exists() && !nodeSrcDir.isDirectory()) {
      if (!FileUtil.delete(nodeSrcDir)){
        throw new IOException("Can not delete " + nodeSrcDir.getAbsolutePath());
      }
    }
    // The result of mkdirs is ignored; the isDirectory check below covers both the newly created
    // and the already existing cases.
    nodeSrcDir.mkdirs();
    if (!nodeSrcDir.isDirectory()) throw new IOException("Can not create " + nodeSrcDir.getAbsolutePath() );

    if (myCurrentLocationType == LocationType.LOCAL_FILE){
      final File file = new File(myLocalFileTextField.getText());
      if (!file.isFile()) {
        // Rechecked because the file may have been removed after validate() ran.
        throw new RuntimeException("File was expected, but got " + file.getAbsolutePath());
      }
      // Only the cache-hit path supplies a known value (true) for the third argument; here it is
      // null.
      return new SourcesArchiveInfo(file, nodeSrcDir, null);
    }
    else {
      return getCachedOrDownload(nodeSrcDir);
    }
  }

  @Nullable
  private static String readPreviouslyDownloadedUrl(@NotNull File nodeSrcDir) throws IOException {
    final File file = new File(nodeSrcDir, PREVIOUSLY_DOWNLOADED_URL_FILE_NAME);
    // Without a marker there is nothing to compare, so the archive is downloaded again.
    if (!file.isFile()) return null;
    try {
      return Files.readFirstLine(file, Charset.defaultCharset());
    }
    catch (Exception e) {
      return null;
    }
  }

  private static void updatePreviouslyDownloadedUrl(@NotNull File nodeSrcDir, @NotNull String url) throws IOException {
    final File file = new File(nodeSrcDir, PREVIOUSLY_DOWNLOADED_URL_FILE_NAME);
    // PrintWriter(File) truncates any existing marker and uses the platform charset, which matches
    // Charset.defaultCharset() in readPreviouslyDownloadedUrl.
    final PrintWriter pw = new PrintWriter(file);
    try {
      pw.println(url);
    }
    finally {
      pw.close();
    }
  }

  @NotNull
  private SourcesArchiveInfo getCachedOrDownload(@NotNull File nodeSrcDir) throws IOException {
    final File archive = new File(nodeSrcDir, "nodejs-" + myNodeVersion + "-src.tar.gz");
    final String url = myDownloadUrlTextField.getText();
    // A cache hit requires that the archive exists, that the marker URL equals the current field
    // text exactly, and that the archive has a single top-level directory; otherwise the code
    // falls through to the download.
    if (archive.isFile()) {
      final String previouslyDownloadedUrl = readPreviouslyDownloadedUrl(nodeSrcDir);
      if (url.equals(previouslyDownloadedUrl)) {
        try {
          final boolean singleTopLevelDir = SetupNodeCoreSourcesDialog.isSingleTopLevelDir(archive);
          if (singleTopLevelDir){
            return new SourcesArchiveInfo(archive, nodeSrcDir, singleTopLevelDir);
          }
        }
        catch (IOException e) {
          // unreadable cached archive: download it again
        }
      }
    }

    // The marker is written before downloading; on a later call, reuse still requires the archive
    // file and its single-top-level-directory check.
    updatePreviouslyDownloadedUrl(nodeSrcDir, url);
    // Throws IOException on cancellation or failure, so no SourcesArchiveInfo is returned in those
    // cases.
    downloadUnderProgress(url, archive);
    return new SourcesArchiveInfo(archive, nodeSrcDir, null);
  }

  private void downloadUnderProgress(@NotNull final String downloadUrl, @NotNull final File output) throws IOException {
    Outcome<File> outcome = DownloadUtil.provideDataWithProgressSynchronously(
        null,
        NodeJSBundle.message("settings.nodejs.core_library.setup_dialog.title", myNodeVersion),
        "Getting Node.js " + myNodeVersion + " sources" + "${content-length}" + " ...",
        new Callable<File>() {
          @Override
          public File call() throws Exception {
            ProgressIndicator progress = ProgressManager.getInstance().getProgressIndicator();
            // Removes any earlier archive before the new one is written.
            FileUtil.delete(output);
            DownloadUtil.downloadContentToFile(progress, downloadUrl, output);
            return output;
          }
        },
        new Producer<Boolean>() {
          @Override
          public Boolean produce() {
            // Shown when the download fails; its boolean answer is returned to DownloadUtil.
            return IOExceptionDialog.showErrorDialog("Download Error", "Can not download " + downloadUrl + ".");
          }
        }
    );

    // A null result means no file was produced; cancellation is reported separately, and for other
    // failures the underlying exception, if any, becomes the cause.
    if (outcome.get() == null) {
      if (outcome.isCancelled()) {
        throw new IOException("Download was cancelled");
      }

      Exception cause = outcome.getException();
      String message = "Can not download " + downloadUrl;
      if (cause != null) {
        throw new IOException(message, cause);
      }
      throw new IOException(message);
    }
  }

  /**
   * The names double as CardLayout card keys.
   */
  private enum LocationType {
    DOWNLOAD_FROM_INTERNET, LOCAL_FILE
  }
}
