/*
 * Keeps a tree of loaded scripts under a root DirectoryInfo, built from each script URL split into
 * segments. addScript, removeScript and clear change the tree and then call queueUpdate, which
 * cancels any pending notification and schedules a new one 500 ms later. A burst of changes
 * therefore reaches the registered listeners as one round. It also maps a source position to a
 * location in a generated script through the scripts' source maps.
 */
package com.intellij.javascript.debugger.scripts;

import com.intellij.javascript.debugger.impl.JSDebugProcess;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Alarm;
import com.intellij.util.SmartList;
import com.jetbrains.javascript.debugger.Location;
import com.jetbrains.javascript.debugger.Url;
import com.jetbrains.javascript.debugger.sourcemap.MappingEntry;
import com.jetbrains.javascript.debugger.sourcemap.SourceMap;

import gnu.trove.TObjectProcedure;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ScriptManager {
  private final DirectoryInfo root = new DirectoryInfo("<root>", "");
  private final JSDebugProcess<?> debugProcess;

  private final List<Runnable> listeners = new SmartList<Runnable>();

  private final Alarm updateScriptsQueue;
  private final Runnable updateScriptsRequest;

  public ScriptManager(JSDebugProcess<?> debugProcess) {
    this.debugProcess = debugProcess;

    // The Alarm is tied to the debug process, so once that is disposed queueUpdate stops
    // scheduling.
    updateScriptsQueue = new Alarm((Disposable)debugProcess);
    updateScriptsRequest = new Runnable() {
      @Override
      public void run() {
        for (Runnable listener : listeners) {
          listener.run();
        }
      }
    };
  }

  public JSDebugProcess getDebugProcess() {
    return debugProcess;
  }

  public String getBrowserName() {
    return debugProcess.getBrowserName();
  }

  public void addScript(ScriptInfo info) {
    if (StringUtil.isEmpty(info.getUrl())) {
      return;
    }

    DirectoryInfo parent = root;
    String url = "";
    List<String> fileNames = splitUrl(info);
    for (int i = 0; ; i++) {
      String name = fileNames.get(i);
      url += '/' + name;
      if (fileNames.size() - 1 == i) {
        if (info.getStartLine() > 0 || info.getStartColumn() > 0) {
          name += ':' + Integer.toString(info.getStartLine() + 1) + ':' + Integer.toString(info.getStartColumn() + 1);
        }
        parent.children.put(name, new FileInfo(name, url, info));
        break;
      }

      FileInfo fileInfo = parent.children.get(name);
      if (fileInfo instanceof DirectoryInfo) {
        parent = (DirectoryInfo)fileInfo;
      }
      else {
        DirectoryInfo directory = new DirectoryInfo(name, url);
        parent.children.put(name, directory);
        parent = directory;
      }
    }
    queueUpdate();
  }

  /**
   * Walks down with findChildAndRemoveIfFile, which removes the leaf when the last segment is
   * reached, recording every directory visited.
   */
  public void removeScript(ScriptInfo info) {
    if (StringUtil.isEmpty(info.getUrl())) {
      return;
    }

    DirectoryInfo parent = root;
    List<String> fileNames = splitUrl(info);
    List<DirectoryInfo> parents = new ArrayList<DirectoryInfo>();
    int i = 0;
    boolean isFile = false;
    while (parent != null) {
      parents.add(parent);
      isFile = fileNames.size() - 1 == i;
      parent = parent.findChildAndRemoveIfFile(fileNames.get(i++), isFile);
    }

    // drop directories left empty after the removal
    for (i = parents.size() - 1; i >= 1; i--) {
      DirectoryInfo p = parents.get(i);
      if (!p.hasChildren()) {
        parents.get(i - 1).children.remove(p.getName());
      }
    }
    queueUpdate();
  }

  private List<String> splitUrl(ScriptInfo info) {
    Url url = info.getIdeaUrl();
    String protocolWithPostfix = debugProcess.filesOnlyInLocalFileSystem() ? "" : (url.getScheme() + "://");

    List<String> result = StringUtil.split(url.getPath(), "/");
    if (url.getAuthority() == null) {
      //noinspection ConstantConditions
      result.set(0, protocolWithPostfix + result.get(0));
    }
    else {
      result.add(0, protocolWithPostfix + url.getAuthority());
    }

    if (url.getQuery() != null) {
      int lastIndex = result.size() - 1;
      result.set(lastIndex, result.get(lastIndex) + '?' + url.getQuery());
    }
    return result;
  }

  private void queueUpdate() {
    if (!updateScriptsQueue.isDisposed()) {
      updateScriptsQueue.cancelAllRequests();
      // ModalityState.any() lets the notification run even while a modal dialog is open.
      updateScriptsQueue.addRequest(updateScriptsRequest, 500, ModalityState.any());
    }
  }

  public void addListener(Runnable listener) {
    listeners.add(listener);
  }

  public Project getProject() {
    return debugProcess.getSession().getProject();
  }

  public FileInfo getRootFileInfo() {
    return root;
  }

  @Nullable
  public Location getRawLocation(Url sourceUrl, int sourceLine) {
    String sourceUrlAsString = sourceUrl.toDecodedForm(false);
    // Windows local paths may hold backslashes, while source-map lookup is done on the
    // '/'-separated form.
    if (SystemInfo.isWindows && sourceUrl.isInLocalFileSystem()) {
      sourceUrlAsString = sourceUrlAsString.replace('\\', '/');
    }
    return getRawLocation(sourceUrlAsString, sourceLine);
  }

  @Nullable
  private Location getRawLocation(final String sourceUrl, final int sourceLine) {
    final Ref<Location> result = Ref.create();
    //noinspection ConstantConditions
    debugProcess.forEachScript(new TObjectProcedure<ScriptInfo>() {
      @Override
      public boolean execute(ScriptInfo info) {
        SourceMap map = info.getSourceMap();
        if (map != null) {
          List<MappingEntry> entries = map.findEntries(sourceUrl, sourceLine);
          if (entries != null) {
            MappingEntry entry = entries.get(0);
            result.set(new Location(info.getUrl(), entry.getGeneratedLine(), entry.getGeneratedColumn()));
          }
        }
        return result.isNull();
      }
    });
    return result.get();
  }

  /**
   * Empties the whole tree and notifies listeners through the same delayed queue.
   */
  public void clear() {
    root.clear();
    queueUpdate();
  }
}
