/*
 * Static helpers for the JavaScript debugger. They classify a virtual file by its file type as
 * HTML/XHTML, plain JavaScript, or a template type claimed by a registered template-language
 * handler. They test whether a document line holds a debuggable PSI element, and they rewrite URLs
 * by cutting off trailing parameters or by turning local file URLs into browser-style ones. The
 * methods share no state; the file-type checks build on isHtmlFile, and the line check uses
 * XDebuggerUtil to walk the elements of one line.
 */
package com.intellij.javascript.debugger.impl;

import com.intellij.javascript.debugger.breakpoints.JavaScriptTemplateLanguageHandler;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.CharFilter;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.Processor;
import com.intellij.xdebugger.XDebuggerUtil;

import org.jetbrains.annotations.NotNull;

public class JsFileUtil {
  private JsFileUtil() {
  }

  public static boolean isHtmlFile(@NotNull VirtualFile file) {
    FileType fileType = file.getFileType();
    return fileType == StdFileTypes.HTML || fileType == StdFileTypes.XHTML;
  }

  public static boolean isHtmlOrJavaScript(@NotNull VirtualFile file) {
    return isHtmlFile(file) || file.getFileType() == JavaScriptSupportLoader.JAVASCRIPT;
  }

  /**
   * Template support comes from every registered JavaScriptTemplateLanguageHandler extension, so
   * the answer depends on which extensions are installed.
   */
  public static boolean isHtmlOrTemplateFile(VirtualFile file) {
    if (isHtmlFile(file)) {
      return true;
    }

    for (JavaScriptTemplateLanguageHandler handler : JavaScriptTemplateLanguageHandler.EP_NAME.getExtensions()) {
      if (handler.isTemplateFileType(file.getFileType())) {
        return true;
      }
    }
    return false;
  }

  public static boolean canContainsJavaScript(@NotNull VirtualFile file) {
    return file.getFileType() == JavaScriptSupportLoader.JAVASCRIPT || isHtmlOrTemplateFile(file);
  }

  /**
   * Returns true on the first element of the line that is neither whitespace nor inside a comment.
   * With requireJsElement the element must also lie in a JSElement, and if inEventHandler is set
   * too, that JSElement must be inside an XML attribute value. When requireJsElement is false,
   * inEventHandler has no effect.
   */
  public static boolean containsDebuggableElement(int line, Project project, Document document, boolean inEventHandler, boolean requireJsElement) {
    // A Ref carries the answer out because the anonymous processor cannot assign a local variable.
    final Ref<Boolean> result = Ref.create(false);
    XDebuggerUtil.getInstance().iterateLine(project, document, line, new Processor<PsiElement>() {
      @Override
      public boolean process(PsiElement element) {
        // Passing false as the strict flag lets getParentOfType match the element itself, so a
        // comment token is skipped as well.
        if (element instanceof PsiWhiteSpace || PsiTreeUtil.getParentOfType(element, PsiComment.class, false) != null) {
          return true;
        }

        if (requireJsElement) {
          JSElement jsElement = PsiTreeUtil.getParentOfType(element, JSElement.class, false);
          if (jsElement == null || (inEventHandler && !isInEventHandler(jsElement))) {
            return true;
          }
        }

        result.set(true);
        // Returning false stops the line iteration after the first match.
        return false;
      }
    });
    return result.get();
  }

  /**
   * Any XmlAttributeValue ancestor counts as an event handler, e.g. code written inside
   * onclick="...".
   */
  private static boolean isInEventHandler(@NotNull JSElement element) {
    return PsiTreeUtil.getParentOfType(element, XmlAttributeValue.class) != null;
  }

  /**
   * Cuts at the first '?', '#' or ';', e.g. "a.js?v=2#x" becomes "a.js"; a URL with none of them
   * is returned as is.
   */
  public static String trimUrlParameters(@NotNull String url) {
    int end = StringUtil.findFirst(url, new CharFilter() {
      @Override
      public boolean accept(char ch) {
        return ch == '?' || ch == '#' || ch == ';';
      }
    });
    return end == -1 ? url : url.substring(0, end);
  }

  @NotNull
  public static String convertToBrowserUrl(@NotNull String url) {
    String normalizedUrl = url;

    String protocol = VirtualFileManager.extractProtocol(url);
    if (LocalFileSystem.PROTOCOL.equals(protocol)) {
      String path = VirtualFileManager.extractPath(url);
      // A Windows path such as "C:/dir/a.js" has no leading slash, so a "/" is inserted between
      // the protocol prefix and the path.
      if (SystemInfo.isWindows && !path.startsWith("/")) {
        normalizedUrl = LocalFileSystem.PROTOCOL_PREFIX + "/" + path;
      }
    }

    // Only spaces are percent-encoded; every other character passes through unchanged.
    String browserUrl = StringUtil.replace(normalizedUrl, " ", "%20");
    assert browserUrl != null;
    return browserUrl;
  }
}
