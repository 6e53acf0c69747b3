// Stand-in for the IDE host: a component whose settings files can be exported.
package com.intellij.openapi.components;

import java.io.File;

public interface ExportableComponent {
  File[] getExportFiles();

  String getPresentableName();
}
