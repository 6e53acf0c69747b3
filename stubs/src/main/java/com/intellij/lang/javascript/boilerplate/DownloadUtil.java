// Stand-in for the JavaScript plug-in: downloads over java.net, run at once with a progress indicator.
// A failure asks the "try again" question, and is retried while the answer is yes.
package com.intellij.lang.javascript.boilerplate;

import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.Producer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

public final class DownloadUtil {
  private DownloadUtil() {
  }

  public static <V> Outcome<V> provideDataWithProgressSynchronously(Project project,
                                                                    String progressTitle,
                                                                    String actionShortDescription,
                                                                    Callable<V> supplier,
                                                                    Producer<Boolean> tryAgainProvider) {
    while (true) {
      try {
        V data = ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
          // The ${content-length} placeholder is just removed here, whereas the plug-in's
          // DownloadUtil fills in the size of the download.
          ProgressManager.getInstance().getProgressIndicator().setText(actionShortDescription.replace("${content-length}", ""));
          return supplier.call();
        }, progressTitle, true, project);
        return Outcome.createNormal(data);
      }
      catch (ProcessCanceledException e) {
        return Outcome.createAsCancelled();
      }
      catch (IOException e) {
        if (tryAgainProvider == null || !Boolean.TRUE.equals(tryAgainProvider.produce())) {
          return Outcome.createAsException(e);
        }
      }
      catch (Exception e) {
        return Outcome.createAsException(e);
      }
    }
  }

  public static void downloadContentToFile(ProgressIndicator progress, String url, File outputFile) throws IOException {
    if (progress != null) progress.setText2(url);
    File parent = outputFile.getParentFile();
    if (parent != null) parent.mkdirs();
    try (InputStream in = new URL(url).openStream()) {
      Files.copy(in, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
