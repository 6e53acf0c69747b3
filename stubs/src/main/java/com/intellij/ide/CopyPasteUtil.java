// Stand-in for the IDE host: the elements that clipboard contents hold (none for other contents).
package com.intellij.ide;

import com.intellij.psi.PsiElement;

import java.awt.datatransfer.Transferable;

public final class CopyPasteUtil {
  private CopyPasteUtil() {
  }

  public static PsiElement[] getElementsInTransferable(Transferable t) {
    return t instanceof PsiCopyPasteManager.ElementsTransferable ? ((PsiCopyPasteManager.ElementsTransferable)t).myElements : new PsiElement[0];
  }
}
