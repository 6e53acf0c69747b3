package webdeployment;

import com.intellij.credentialStore.Credentials;
import com.jetbrains.plugins.webDeployment.config.OldStorageCredentialProvider;
import com.jetbrains.plugins.webDeployment.config.WebDeploymentCredentialHelper;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.jetbrains.plugins.webDeployment.config.WebDeploymentCredentialHelper.EMPTY_PASSWORD_PREFIX;
import static org.junit.jupiter.api.Assertions.*;

/** Job d: credentials in the host's password store. */
class CredentialsTest {
  private static WebServerConfig server() {
    return new WebServerConfig(WebServerConfig.getNextId(), "s");
  }

  @Test
  void emptyPasswordIsSavedAndReadBackWithItsMemoryOnlyStatus() {
    WebServerConfig server = server();
    WebDeploymentCredentialHelper.saveCredentials(server, " ", "", true);
    kotlin.Pair<Credentials, Boolean> read = WebDeploymentCredentialHelper.getCredentialsAndMemoryOnlyStatus(server, false);
    assertNull(read.getFirst().getUserName());
    assertEquals("", read.getFirst().getPasswordAsString());
    assertTrue(read.getSecond());

    WebDeploymentCredentialHelper.saveCredentials(server, "u", "p", false);
    assertFalse(WebDeploymentCredentialHelper.getCredentialsAndMemoryOnlyStatus(server, false).getSecond());
    assertTrue(WebDeploymentCredentialHelper.getCredentialsAndMemoryOnlyStatus(server(), false).getSecond());
  }

  @Test
  void prefixIsAddedAndRemovedOnce() {
    Credentials prefixed = new Credentials("u", EMPTY_PASSWORD_PREFIX + "x");
    Credentials saved = WebDeploymentCredentialHelper.patchCredentialsBeforeSaving(prefixed);
    assertEquals(EMPTY_PASSWORD_PREFIX + EMPTY_PASSWORD_PREFIX + "x", saved.getPasswordAsString());
    assertEquals(prefixed, WebDeploymentCredentialHelper.patchCredentialsAfterReading(saved));
    assertEquals(EMPTY_PASSWORD_PREFIX, WebDeploymentCredentialHelper.patchCredentialsBeforeSaving(new Credentials("u", "")).getPasswordAsString());
    assertNull(WebDeploymentCredentialHelper.patchCredentialsAfterReading(new Credentials("u", "")).getPasswordAsString());
    Credentials plain = new Credentials("u", "p");
    assertSame(plain, WebDeploymentCredentialHelper.patchCredentialsBeforeSaving(plain));
  }

  @Test
  void migratesOldSettingsWithoutOverwritingAStoredPassword() {
    WebServerConfig old = server();
    old.getFileTransferConfig().setUserName("u");
    old.getFileTransferConfig().setPassword("from-settings");
    WebServerConfig stored = server();
    stored.getFileTransferConfig().setUserName("u");
    stored.getFileTransferConfig().setPassword("from-settings");
    WebDeploymentCredentialHelper.saveCredentials(stored, "u", "in-store", false);

    WebDeploymentCredentialHelper.syncWithPasswordSafe(List.of(old, stored), OldStorageCredentialProvider.FROM_SERVER_SETTINGS);
    assertEquals(new Credentials("u", "from-settings"), WebDeploymentCredentialHelper.getCredentials(old, false));
    assertEquals("in-store", WebDeploymentCredentialHelper.getCredentials(stored, false).getPasswordAsString());
  }

  @Test
  void copiesCredentialsWithTheirStatus() {
    WebServerConfig from = server();
    WebServerConfig to = server();
    WebDeploymentCredentialHelper.saveCredentials(from, "u", "p", true);
    WebDeploymentCredentialHelper.copyServerCredentials(from, to);
    kotlin.Pair<Credentials, Boolean> copied = WebDeploymentCredentialHelper.getCredentialsAndMemoryOnlyStatus(to, false);
    assertEquals(new Credentials("u", "p"), copied.getFirst());
    assertTrue(copied.getSecond());
  }
}
