// Stand-in for the IDE host: a component's cut, copy and paste, which the host runs on the usual keys.
package com.intellij.ide;

public interface CopyPasteSupport {
  CutProvider getCutProvider();

  CopyProvider getCopyProvider();

  PasteProvider getPasteProvider();
}
