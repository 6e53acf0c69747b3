package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteCredentialsHolder;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jetbrains.plugins.webDeployment.WDBundle;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.jetbrains.annotations.Nullable;

public class RemoteCredentialsVerifiableHolder extends RemoteCredentialsHolder {
  private static final Logger LOG = Logger.getInstance(RemoteCredentialsVerifiableHolder.class.getName());

  @Nullable
  public ErrorMessageAndField verify(boolean checkSsh, String accessTypeName) {
    String host = getHost();
    if (StringUtil.isEmpty(host)) {
      return new ErrorMessageAndField(WDBundle.message("host.is.empty", accessTypeName), "HOST");
    }

    // Stays null if both parse attempts below throw.
    URI uri = null;
    // underscores are not accepted in URI host names, so they are replaced before parsing
    String patchedHost = host.replaceAll("_", "a");
    try {
      uri = new URI(patchedHost);
    }
    catch (URISyntaxException e) {
      LOG.info("Invalid URI " + patchedHost + ": " + e.getMessage());
    }

    if (uri == null || uri.getScheme() == null) {
      try {
        uri = new URI("ftp://" + patchedHost);
      }
      catch (URISyntaxException e) {
        LOG.info("Invalid URI ftp://" + patchedHost + ": " + e.getMessage());
      }
    }

    // A host whose URI has another scheme, or no host part, skips every remaining check and falls
    // through to the invalid-host messages.
    if (uri != null && uri.getHost() != null &&
        ("ftp".equalsIgnoreCase(uri.getScheme()) ||
         "sftp".equalsIgnoreCase(uri.getScheme()) ||
         "ftps".equalsIgnoreCase(uri.getScheme()))) {
      // Only zero and negative ports are rejected here; no upper bound is checked.
      if (getPort() <= 0) {
        return new ErrorMessageAndField(WDBundle.message("port.is.invalid", accessTypeName), "PORT");
      }
      // Anonymous access does not need a user name.
      if (!isAnonymous() && StringUtil.isEmpty(getUserName())) {
        return new ErrorMessageAndField(WDBundle.message("username.is.empty"), "USERNAME");
      }
      // Key checks run in order of cost: empty path, then a missing or unreadable file, then
      // parsing the key.
      if (checkSsh && isUseKeyPair()) {
        String privateKeyFile = getPrivateKeyFile();
        if (StringUtil.isEmpty(privateKeyFile)) {
          return new ErrorMessageAndField(WDBundle.message("private.key.empty"), "PRIVATE_KEY_FILE");
        }
        final File privateKey = new File(privateKeyFile);
        if (!(privateKey.isFile() && privateKey.canRead())) {
          return new ErrorMessageAndField(WDBundle.message("private.key.file.not.found", privateKeyFile),
                                          "PRIVATE_KEY_FILE");
        }

        try {
          // A null result and a parse exception both give the same invalid-keypair message.
          if (KeyPair.load(new JSch(), privateKeyFile) == null) {
            return new ErrorMessageAndField(WDBundle.message("invalid.keypair", privateKeyFile), "PRIVATE_KEY_FILE");
          }
        }
        catch (JSchException e) {
          return new ErrorMessageAndField(WDBundle.message("invalid.keypair", privateKeyFile), "PRIVATE_KEY_FILE");
        }
      }
      // Null means every check passed.
      return null;
    }

    // Example: "::1" gives no URI host and passes the character test below, so it gets the IPv6
    // hint, while "fe80::1" contains letters and gets the generic message.
    if (host.contains(":")) {
      // a host made only of digits, colons and brackets looks like an IPv6 address
      boolean ipv6 = true;
      for (int i = 0; i < host.length(); i++) {
        char ch = host.charAt(i);
        if (!(ch >= '0' && ch <= '9') && ch != ':' && ch != '[' && ch != ']') {
          ipv6 = false;
          break;
        }
      }
      if (ipv6) {
        return new ErrorMessageAndField(WDBundle.message("host.is.invalid.try.ip6", accessTypeName), "HOST");
      }
    }
    return new ErrorMessageAndField(WDBundle.message("host.is.invalid", accessTypeName), "HOST");
  }
}
