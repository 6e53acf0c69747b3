// Stand-in for the IDE host: a labelled step of the local history, finished when its changes are in.
package com.intellij.history;

public interface LocalHistoryAction {
  void finish();
}
