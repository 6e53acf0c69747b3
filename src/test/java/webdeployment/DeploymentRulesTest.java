package webdeployment;

import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.remote.AuthType;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.RemoteHostTask;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ErrorMessageAndField;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.SftpUserInfo;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on: the connection settings check, the login's answers, mappings, messages. */
class DeploymentRulesTest {
  @TempDir Path myDir;

  private static String verify(FileTransferConfig config) {
    ErrorMessageAndField error = config.verify(true, "SFTP");
    return error == null ? null : error.getField() + ": " + error.getMessage();
  }

  @Test
  void verifyChecksHostPortUserAndKeyFile() throws Exception {
    FileTransferConfig config = new FileTransferConfig();
    assertEquals("HOST: SFTP host is empty", verify(config));
    config.setHost("::1");
    assertEquals("HOST: SFTP host is invalid; write an IPv6 address in brackets", verify(config));
    config.setHost("bad host");
    assertEquals("HOST: SFTP host is invalid", verify(config));
    config.setHost("my_server.example");
    config.setPort(0);
    assertEquals("PORT: SFTP port is invalid", verify(config));
    config.setPort(22);
    assertEquals("USERNAME: User name is empty", verify(config));
    config.setAnonymous(true);
    assertNull(verify(config));
    config.setUserName("u");
    config.setAuthType(AuthType.KEY_PAIR);
    assertEquals("PRIVATE_KEY_FILE: Private key file is not specified", verify(config));
    File key = myDir.resolve("id").toFile();
    config.setPrivateKeyFile(key.getPath());
    assertTrue(verify(config).startsWith("PRIVATE_KEY_FILE: Private key file '" + key.getPath() + "' is not found"));
    Files.writeString(key.toPath(), "not a key");
    assertTrue(verify(config).endsWith("is not a valid key"));
    assertNull(config.verify(false, "SFTP"));
    KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(key.getPath());
    assertNull(verify(config));
  }

  @Test
  void keyboardInteractiveAnswersOnlyAHiddenPasswordPrompt() {
    WebServerConfig server = new WebServerConfig("1", "s");
    FileTransferConfig config = server.getFileTransferConfig();
    config.setPassword("pw");
    config.setPassphrase("phrase");
    SftpUserInfo info = new SftpUserInfo(config, ConnectionOwnerFactory.createConnectionOwner(null), "t", server, null);
    assertArrayEquals(new String[]{"pw"}, info.promptKeyboardInteractive("d", "n", "i", new String[]{"Password: "}, new boolean[]{false}));
    assertNull(info.promptKeyboardInteractive("d", "n", "i", new String[]{"Password: "}, new boolean[]{true}));
    assertNull(info.promptKeyboardInteractive("d", "n", "i", new String[]{"Code: "}, new boolean[]{false}));
    config.setAuthType(AuthType.KEY_PAIR);
    assertArrayEquals(new String[]{"phrase"}, info.promptKeyboardInteractive("d", "n", "i", new String[]{"password"}, new boolean[]{false}));
  }

  @Test
  void localFileGoesUnderTheNearestMappingsServerFolder() {
    ProjectImpl project = new ProjectImpl(myDir.toFile(), false);
    PublishConfig publishConfig = new PublishConfig(project);
    WebServerConfig server = new WebServerConfig("1", "s");
    server.getFileTransferConfig().setRootFolder("/var/www");
    publishConfig.setPathMappings("1", List.of(new DeploymentPathMapping("/p", "/site"), new DeploymentPathMapping("/p/static", "cdn/")));
    publishConfig.setExcludedPaths("1", List.of(new ExcludedPath("/p/tmp")));
    assertEquals("/var/www/site/a/b.js", publishConfig.getNearestMappingForLocal("/p/a/b.js", false, true, false, server).second.path);
    assertEquals("/var/www/cdn/x.css", publishConfig.getNearestMappingForLocal("/p/static/x.css", false, true, false, server).second.path);
    assertEquals("/var/www/site", publishConfig.getNearestMappingForLocal("/p", false, false, false, server).second.path);
    assertNull(publishConfig.getNearestMappingForLocal("/p/a", false, false, false, server).first);
    assertNull(publishConfig.getNearestMappingForLocal("/pp/a", false, true, false, server).first);
    assertNull(publishConfig.getNearestMappingForLocal("/p/tmp/x", false, true, false, server).first);
    assertNotNull(publishConfig.getNearestMappingForLocal("/p/tmp/x", true, true, false, server).first);
  }

  @Test
  void itemsMessageTakesThePluralForAnyCountButOne() {
    assertEquals("0 items", RemoteHostTask.getItemsMessage(0));
    assertEquals("1 item", RemoteHostTask.getItemsMessage(1));
    assertEquals("2 items", RemoteHostTask.getItemsMessage(2));
  }
}
