/*
 * Checks the server list manager in two ways. Loading a stored state must give every server a
 * non-empty id and make repeated names unique with numbered suffixes. Setting or adding servers
 * must store copies, so later edits to the caller's objects never reach the list. Each test takes
 * the manager under test from BehindLicenceCheck.install(). The second test also counts change
 * events on the application message bus's deployment-config topic.
 */
package webdeployment;

import com.intellij.openapi.application.ApplicationManager;
import com.jetbrains.plugins.webDeployment.DeploymentConfigChangeListener;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManagerImpl;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** Job c: the server list behind its licence check. */
class ServerListTest {
  @Test
  void loadedServersGetIdsAndUniqueNames() throws Exception {
    WebServersConfigManagerImpl list = BehindLicenceCheck.install();
    WebServersConfigManagerImpl.State state = new WebServersConfigManagerImpl.State();
    state.servers.add(new WebServerConfig("kept", "web"));
    // A null id here and an empty id on the next line must both be replaced by generated ids, and
    // those ids must differ from each other.
    state.servers.add(new WebServerConfig(null, "web"));
    state.servers.add(new WebServerConfig("", "web"));
    list.loadState(state);
    List<WebServerConfig> servers = list.getServers(false);
    assertEquals("kept", servers.get(0).getId());
    assertFalse(servers.get(1).getId().isEmpty());
    assertNotEquals(servers.get(1).getId(), servers.get(2).getId());
    // Three servers named web: the first keeps the name, the second and third become web (2) and
    // web (3).
    assertEquals(List.of("web", "web (2)", "web (3)"), servers.stream().map(WebServerConfig::getName).toList());
    assertEquals("webServers.xml", list.getExportFiles()[0].getName());
  }

  @Test
  void keepsCopiesAndTellsListenersOfAnAddedServer() throws Exception {
    WebServersConfigManagerImpl list = BehindLicenceCheck.install();
    WebServerConfig inPlace = new WebServerConfig("1", "local");
    inPlace.getFileTransferConfig().setAccessType(AccessType.IN_PLACE);
    WebServerConfig sftp = new WebServerConfig("2", "remote");
    list.setServers(List.of(inPlace, sftp));
    // Renaming the caller's object after setServers must not show in the list, which proves the
    // list stored a copy.
    sftp.setName("changed");
    assertEquals("remote", list.getServers(false).get(1).getName());
    // With true, the server whose access type is IN_PLACE is left out, so only remote remains.
    assertEquals(List.of("remote"), list.getServers(true).stream().map(WebServerConfig::getName).toList());

    AtomicInteger changes = new AtomicInteger();
    ApplicationManager.getApplication().getMessageBus().connect().subscribe(WebDeploymentTopics.DEPLOYMENT_CONFIG, new DeploymentConfigChangeListener() {
      @Override
      public void deploymentConfigChanged() {
        changes.incrementAndGet();
      }

      @Override
      public void optionsChanged() {
      }

      @Override
      public void excludedPathsChanged() {
      }
    });
    WebServerConfig added = new WebServerConfig("3", "added");
    list.addServer(added);
    added.getFileTransferConfig().setHost("elsewhere");
    // Adding one server gives exactly one change event. The host set on the caller's object after
    // the add is not seen in the stored copy.
    assertEquals(1, changes.get());
    assertNull(list.getServers(false).get(2).getFileTransferConfig().getHost());
  }
}
