/*
 * Builds a vertical box panel with every child aligned at the left edge, using the shared
 * box-layout helper.
 */
package com.jetbrains.nodejs.util;

import com.jetbrains.nodejs.boilerplate.BoilerplateUiUtils;

import java.awt.Component;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class NodeUiUtil {
  private NodeUiUtil() {
  }

  @NotNull
  public static JPanel newVerticalPanelOfLeftAlignedChildren(@NotNull Component... children) {
    return BoilerplateUiUtils.newVerticalPanel(Component.LEFT_ALIGNMENT, children);
  }
}
