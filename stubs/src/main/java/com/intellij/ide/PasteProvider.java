// Stand-in for the IDE host: what runs the paste command in a component, with the component's data.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import org.jetbrains.annotations.NotNull;

public interface PasteProvider {
  void performPaste(@NotNull DataContext dataContext);

  boolean isPastePossible(@NotNull DataContext dataContext);

  boolean isPasteEnabled(@NotNull DataContext dataContext);
}
