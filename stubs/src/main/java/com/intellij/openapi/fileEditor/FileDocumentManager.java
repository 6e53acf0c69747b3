// Stand-in for the IDE host: saves the open editors' documents. The stand-in opens no editors, so
// every file on disk is already as saved.
package com.intellij.openapi.fileEditor;

public class FileDocumentManager {
  private static final FileDocumentManager ourInstance = new FileDocumentManager();

  public static FileDocumentManager getInstance() {
    return ourInstance;
  }

  public void saveAllDocuments() {
  }
}
