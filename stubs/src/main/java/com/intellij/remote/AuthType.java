// Stand-in for the IDE host: how an SSH login proves who it is.
package com.intellij.remote;

public enum AuthType {
  PASSWORD,
  KEY_PAIR,
  OPEN_SSH
}
