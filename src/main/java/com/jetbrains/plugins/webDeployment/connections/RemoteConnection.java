/*
 * Reference-counts open server file systems so that several users share one and it closes only
 * after the last one lets go. Creating a connection through the package-private constructor either
 * joins the entry already kept for that file system in a static identity map or starts a new one
 * with one holder. clone adds a holder, and release removes one. All counting happens under the
 * map's lock, and server operations are serialized per shared entry.
 */
package com.jetbrains.plugins.webDeployment.connections;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.Computable;
import com.intellij.util.ThrowableRunnable;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An open server file system. Each holder (the first and every clone) releases it once; the file
 * system closes with the last release.
 */
public class RemoteConnection {
  /**
   * One per open file system; the count starts at 1 for the connection that creates it.
   */
  private static final class Shared {
    private final FileSystemManager myManager;
    private final FileSystem myFileSystem;
    private final AtomicInteger myHolders = new AtomicInteger(1);

    private Shared(FileSystemManager manager, FileSystem fileSystem) {
      myManager = manager;
      myFileSystem = fileSystem;
    }
  }

  @NotNull private final Shared myShared;

  /** The manager hands the same file system to every connection to one server; they share its holders. */
  private static final Map<FileSystem, Shared> ourShared = new IdentityHashMap<>();

  RemoteConnection(@NotNull FileSystemManager manager, @NotNull FileSystem fileSystem) {
    this(share(manager, fileSystem));
  }

  /**
   * Example: a first connection to a file system makes its entry with count 1, a second connection
   * to the same one raises it to 2 and a clone to 3, so the third release closes it.
   */
  private static Shared share(@NotNull FileSystemManager manager, @NotNull FileSystem fileSystem) {
    synchronized (ourShared) {
      Shared shared = ourShared.get(fileSystem);
      if (shared != null) {
        shared.myHolders.incrementAndGet();
        return shared;
      }
      shared = new Shared(manager, fileSystem);
      ourShared.put(fileSystem, shared);
      return shared;
    }
  }

  private RemoteConnection(@NotNull Shared shared) {
    myShared = shared;
  }

  @NotNull
  public FileSystem getFileSystem() {
    return myShared.myFileSystem;
  }

  @Override
  public RemoteConnection clone() {
    // Taken under the map's lock so that it cannot interleave with a release that is dropping the
    // count to zero and closing the file system.
    synchronized (ourShared) {
      myShared.myHolders.incrementAndGet();
    }
    return new RemoteConnection(myShared);
  }

  public void release() {
    synchronized (ourShared) {
      // At zero the entry is removed before closing, so a later connection to the same file system
      // object starts a new count.
      if (myShared.myHolders.decrementAndGet() == 0) {
        ourShared.remove(myShared.myFileSystem);
        myShared.myManager.closeFileSystem(myShared.myFileSystem);
      }
    }
  }

  /**
   * Runs operations on the server one at a time.
   */
  public <T> T executeServerOperation(@NotNull Computable<T> operation, @NotNull ProgressIndicator indicator) {
    // Locks the shared entry, not this object, so operations from all connections and clones on
    // one file system run one at a time.
    synchronized (myShared) {
      // Checked after the lock is acquired, so an operation cancelled while it waited does not
      // start.
      indicator.checkCanceled();
      return operation.compute();
    }
  }

  public <E extends Throwable> void executeServerOperation(@NotNull ThrowableRunnable<E> operation, @Nullable ProgressIndicator indicator)
    throws E {
    synchronized (myShared) {
      // Unlike the Computable form, this one allows a null indicator and then skips the cancel
      // check.
      if (indicator != null) indicator.checkCanceled();
      operation.run();
    }
  }
}
