// Stand-in for the IDE host: the IDE's clipboard, one in memory for the application; listeners hear
// the old and the new contents on each change.
package com.intellij.openapi.ide;

import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CopyPasteManager {
  public interface ContentChangedListener {
    void contentChanged(Transferable oldTransferable, Transferable newTransferable);
  }

  private static final CopyPasteManager ourInstance = new CopyPasteManager();

  private final List<ContentChangedListener> myListeners = new CopyOnWriteArrayList<>();
  private Transferable myContents;

  public static CopyPasteManager getInstance() {
    return ourInstance;
  }

  public void addContentChangedListener(ContentChangedListener listener) {
    myListeners.add(listener);
  }

  public Transferable getContents() {
    return myContents;
  }

  public void setContents(Transferable contents) {
    Transferable old = myContents;
    myContents = contents;
    for (ContentChangedListener listener : myListeners) listener.contentChanged(old, contents);
  }
}
