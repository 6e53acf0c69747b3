// Stand-in for the IDE host: the SSH configurations the IDE knows, one list in memory for the
// application (every project sees the same). The start adds the configurations it is given.
package com.intellij.ssh.config.unified;

import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteCredentials;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SshConfigManager {
  private static final SshConfigManager ourInstance = new SshConfigManager();

  private final List<SshConfig> myConfigs = new CopyOnWriteArrayList<>();

  @NotNull
  public static SshConfigManager getInstance(@Nullable Project project) {
    return ourInstance;
  }

  public void addConfig(@NotNull SshConfig config) {
    myConfigs.add(config);
  }

  @NotNull
  public List<SshConfig> getConfigs() {
    return List.copyOf(myConfigs);
  }

  @Nullable
  public SshConfig findConfigByName(@Nullable String name) {
    return myConfigs.stream().filter(config -> config.getName().equals(name)).findFirst().orElse(null);
  }

  /** The login data of the configuration with the id (or, failing that, the name), or null. */
  @Nullable
  public RemoteCredentials findCurrentData(@Nullable String id) {
    if (id == null) return null;
    SshConfig config = myConfigs.stream().filter(c -> c.getId().equals(id)).findFirst().orElse(findConfigByName(id));
    return config == null ? null : config.copyToCredentials();
  }
}
