// Stand-in for the IDE host: an element of a parsed file's tree.
package com.intellij.psi;

public interface PsiElement {
  PsiElement getParent();
}
