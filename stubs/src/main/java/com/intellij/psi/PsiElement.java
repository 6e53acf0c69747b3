// Stand-in for the IDE host: an element of a parsed file's tree.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public interface PsiElement {
  PsiElement getParent();

  /** The project the element belongs to; null here for elements of no project. */
  default Project getProject() {
    return null;
  }
}
