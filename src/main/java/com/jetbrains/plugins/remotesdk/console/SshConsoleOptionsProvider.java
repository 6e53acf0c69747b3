package com.jetbrains.plugins.remotesdk.console;

import com.intellij.openapi.project.Project;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * A project's options for SSH terminals: the charset the remote shell speaks.
 */
public class SshConsoleOptionsProvider {
  @NotNull private final Charset myCharset = StandardCharsets.UTF_8;

  public static SshConsoleOptionsProvider getInstance(@NotNull Project project) {
    return project.getService(SshConsoleOptionsProvider.class);
  }

  @NotNull
  public Charset getCharset() {
    return myCharset;
  }
}
