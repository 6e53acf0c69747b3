// Stand-in for the IDE host: puts elements (files of the project view, ...) on the IDE's clipboard,
// marked as copied or cut, and reads them back.
package com.intellij.ide;

import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.psi.PsiElement;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

public class PsiCopyPasteManager {
  private static final PsiCopyPasteManager ourInstance = new PsiCopyPasteManager();

  static final class ElementsTransferable extends StringSelection {
    final PsiElement[] myElements;
    final boolean myCopied;

    ElementsTransferable(PsiElement[] elements, boolean copied) {
      super("");
      myElements = elements;
      myCopied = copied;
    }
  }

  public static PsiCopyPasteManager getInstance() {
    return ourInstance;
  }

  public void setElements(PsiElement[] elements, boolean copied) {
    CopyPasteManager.getInstance().setContents(new ElementsTransferable(elements, copied));
  }

  /** The elements on the clipboard (isCopied[0] tells whether they were copied), or null. */
  public PsiElement[] getElements(boolean[] isCopied) {
    Transferable contents = CopyPasteManager.getInstance().getContents();
    if (!(contents instanceof ElementsTransferable)) return null;
    if (isCopied != null) isCopied[0] = ((ElementsTransferable)contents).myCopied;
    return ((ElementsTransferable)contents).myElements;
  }
}
