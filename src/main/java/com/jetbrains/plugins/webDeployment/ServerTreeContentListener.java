package com.jetbrains.plugins.webDeployment;

import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.Collection;

/**
 * Hears that server folders changed, so that the server browser reloads them.
 */
public interface ServerTreeContentListener {
  void refreshSubtree(WebServerConfig server, Collection<WebServerConfig.RemotePath> roots, boolean recursive,
                      WebServerConfig.RemotePath toSelect, Object projectOrComponent);
}
