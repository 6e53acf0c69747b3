// Stand-in for the host's SSH plug-in: the SSH configurations shared between features, by id.
package com.intellij.ssh.config.unified;

import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteCredentials;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SshConfigManager {
  private static final SshConfigManager ourInstance = new SshConfigManager();
  private final Map<String, RemoteCredentials> myConfigs = new ConcurrentHashMap<>();

  public static SshConfigManager getInstance(Project project) {
    return ourInstance;
  }

  public RemoteCredentials findCurrentData(String id) {
    return id == null ? null : myConfigs.get(id);
  }
}
