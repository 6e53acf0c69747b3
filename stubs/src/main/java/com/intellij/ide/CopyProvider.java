// Stand-in for the IDE host: what runs the copy command in a component, with the component's data.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import org.jetbrains.annotations.NotNull;

public interface CopyProvider {
  void performCopy(@NotNull DataContext dataContext);

  boolean isCopyEnabled(@NotNull DataContext dataContext);

  boolean isCopyVisible(@NotNull DataContext dataContext);
}
