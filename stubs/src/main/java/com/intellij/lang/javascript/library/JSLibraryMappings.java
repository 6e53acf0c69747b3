// Stand-in for the JavaScript plug-in: the project's mappings of JavaScript libraries to files and folders.
package com.intellij.lang.javascript.library;

import com.intellij.ide.scriptingContext.ScriptingLibraryMappings;

public class JSLibraryMappings extends ScriptingLibraryMappings {
}
