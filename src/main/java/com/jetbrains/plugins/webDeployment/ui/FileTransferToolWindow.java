/*
 * Holds one console per project in a synchronized weak map, so a project's console is created on
 * first use and kept while the project is reachable. Every print goes to that console as a single
 * line. The timestamped forms add a local date and time prefix. The Deployable form resolves its
 * server and delegates, so all output ends up in print.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The File Transfer tool window: one console a project, where transfers print what they do.
 */
public final class FileTransferToolWindow {
  /**
   * WeakHashMap lets a console go once its project is otherwise unreferenced; the map also accepts
   * a null project as a key.
   */
  private static final Map<Project, ConsoleView> ourConsoles = new WeakHashMap<>();

  private FileTransferToolWindow() {
  }

  @NotNull
  public static synchronized ConsoleView getConsole(@Nullable Project project) {
    // Synchronized with computeIfAbsent so that concurrent first calls for one project create only
    // one console; calls with a null project share their own console.
    return ourConsoles.computeIfAbsent(project, p -> new ConsoleViewImpl(p, true));
  }

  public static void print(@Nullable Project project, @Nullable WebServerConfig server, @NotNull String message,
                           @NotNull ConsoleViewContentType contentType) {
    // The newline is added here, so messages should not end with one.
    getConsole(project).print(message + "\n", contentType);
  }

  public static void printWithTimestamp(@Nullable Project project, @Nullable WebServerConfig server, @NotNull String message,
                                        @NotNull ConsoleViewContentType contentType, @NotNull PublishConfig.TraceLevel traceLevel) {
    // A new SimpleDateFormat per call avoids sharing that class across threads; the prefix uses a
    // 24-hour clock, e.g. a time shown as 14:05:09.
    print(project, server, "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] " + message, contentType);
  }

  public static void printWithTimestamp(@Nullable Project project, @NotNull Deployable server, @NotNull String message,
                                        @NotNull ConsoleViewContentType contentType, @NotNull PublishConfig.TraceLevel traceLevel) {
    // The server is taken from the Deployable, and the call then goes through the WebServerConfig
    // form.
    printWithTimestamp(project, server.getServer(), message, contentType, traceLevel);
  }
}
