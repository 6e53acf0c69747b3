/*
 * Exercises the settings tab providers directly against a PublishConfig registered in a fresh
 * ProjectImpl. Before each test the server list is set to alpha (id a) and beta (id b). Each test
 * loads the config into a provider with reset(project), edits the provider's pending state, writes
 * it back with apply(project, servers) and checks the PublishConfig. The tests show that apply
 * stores data only for the servers in the list it is given. They also show that apply keeps the
 * default server only when its id is in that list, under that server's current name.
 */
package webdeployment;

import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.util.Pair;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurableTabProvider;
import com.jetbrains.plugins.webDeployment.ui.config.ExcludedPathsConfigurableTabProvider;
import com.jetbrains.plugins.webDeployment.ui.config.mappings.MappingsConfigurableTabProvider;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The rules of the tab providers: the default server on apply, non-server data, copying data. */
class SettingsRulesTest {
  @TempDir Path myDir;
  private ProjectImpl myProject;
  private PublishConfig myConfig;
  private final WebServerConfig myA = new WebServerConfig("a", "alpha");
  private final WebServerConfig myB = new WebServerConfig("b", "beta");

  @BeforeEach
  void setUp() throws Exception {
    BehindLicenceCheck.install().setServers(List.of(myA, myB));
    myProject = new ProjectImpl(myDir.toFile(), false);
    myConfig = new PublishConfig(myProject);
    myProject.registerInstance(PublishConfig.class, myConfig);
  }

  @Test
  void applyKeepsTheDefaultOnlyForAnExistingServerUnderItsCurrentName() {
    // The stored default points at id a under a stale name, which apply is expected to replace
    // with alpha.
    myConfig.setDefaultServerIdAndName("a", "old name");
    myConfig.setPathMappings("b", List.of(new DeploymentPathMapping("/p", "/")));
    MappingsConfigurableTabProvider provider = new MappingsConfigurableTabProvider();
    provider.reset(myProject);
    // Applying with only alpha rewrites the default under alpha's current name and drops beta's
    // mappings from the stored config.
    provider.apply(myProject, List.of(myA));
    assertEquals(Pair.create("a", "alpha"), myConfig.getDefaultServerIdAndName());
    assertEquals(List.of(), myConfig.getPathMappings("b"));
    // The provider still holds beta's mapping from reset, so applying with only beta writes it
    // back. Id a is no longer in the list, so the default becomes a null pair.
    provider.apply(myProject, List.of(myB));
    assertEquals(Pair.create(null, null), myConfig.getDefaultServerIdAndName());
    assertEquals(List.of(new DeploymentPathMapping("/p", "/")), myConfig.getPathMappings("b"));
  }

  @Test
  void onlyTheDefaultServerIsNonServerDataAndOnlyDeletingItClearsIt() {
    MappingsConfigurableTabProvider provider = new MappingsConfigurableTabProvider();
    provider.reset(myProject);
    WebServerConfig first = new WebServerConfig("c", "gamma");
    // The first server created while the list is empty becomes the default. That counts as a
    // change outside any server's own data, and the server is shown in bold.
    provider.onItemCreated(myProject, first, List.of());
    assertTrue(provider.isNonServerDataModified(myProject));
    assertTrue(provider.isDisplayInBold(myProject, first));
    provider.onItemCreated(myProject, myB, List.of(first));
    // Creating and deleting beta, which is not the default, leaves gamma as the default.
    provider.onItemDeleted(myProject, myB, List.of(first));
    assertTrue(provider.isDisplayInBold(myProject, first));
    // Deleting the default clears it. Since reset found no default, nothing differs any more.
    provider.onItemDeleted(myProject, first, List.of());
    assertFalse(provider.isNonServerDataModified(myProject));
    myConfig.setDefaultServerIdAndName("a", "alpha");
    provider.reset(myProject);
    assertFalse(provider.isNonServerDataModified(myProject));
    // Changing only the stored default's name after reset counts as modified, so the comparison
    // covers the name as well as the id.
    myConfig.setDefaultServerIdAndName("a", "renamed");
    assertTrue(provider.isNonServerDataModified(myProject));
  }

  @Test
  void copyDataAndDataIsEqualAgree() {
    myConfig.setPathMappings("a", List.of(new DeploymentPathMapping("/p", "/site")));
    myConfig.setExcludedPaths("a", List.of(new ExcludedPath("/p/tmp"), new ExcludedPath("/logs", false)));
    WebServerConfig unknown = new WebServerConfig("x", "unknown");
    // Both providers go through the same steps: alpha's and beta's data differ until copyData
    // copies alpha's data onto beta.
    for (DeploymentConfigurableTabProvider provider : List.of(new MappingsConfigurableTabProvider(), new ExcludedPathsConfigurableTabProvider())) {
      provider.reset(myProject);
      assertFalse(provider.dataIsEqual(myProject, myA, myB), provider.getClass().getSimpleName());
      provider.copyData(myProject, myA, myB);
      assertTrue(provider.dataIsEqual(myProject, myA, myB), provider.getClass().getSimpleName());
      // Server x has no stored data, so copying from it makes beta's data equal to that empty
      // data.
      provider.copyData(myProject, unknown, myB);
      assertTrue(provider.dataIsEqual(myProject, unknown, myB), provider.getClass().getSimpleName());
      // Applying the current list stores beta's last copied, empty data, which the final asserts
      // check.
      provider.apply(myProject, WebServersConfigManager.getInstance().getServers(false));
    }
    assertEquals(List.of(), myConfig.getPathMappings("b"));
    assertEquals(List.of(), myConfig.getExcludedPaths("b"));
  }
}
