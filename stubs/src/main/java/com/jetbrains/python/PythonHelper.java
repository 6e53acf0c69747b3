// Stand-in for the Python plug-in: a helper script it ships. The stand-in script only prints what it
// was given (working directory, the BDD environment variables, its arguments); it is written to a
// temporary folder on first use.
package com.jetbrains.python;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class PythonHelper {
  public static final PythonHelper BDD_RUNNER = new PythonHelper("bdd_runner.py", """
    import os, sys
    print("helper: " + os.path.basename(__file__))
    print("cwd: " + os.getcwd())
    print("PY_STUFF_TO_RUN: " + os.environ.get("PY_STUFF_TO_RUN", ""))
    print("SCENARIOS: " + os.environ.get("SCENARIOS", ""))
    print("args: " + repr(sys.argv[1:]))
    """);

  private final String myName;
  private final String myText;
  private File myScript;

  private PythonHelper(String name, String text) {
    myName = name;
    myText = text;
  }

  public synchronized String getScriptPath() {
    if (myScript == null) {
      try {
        File script = new File(Files.createTempDirectory("helpers").toFile(), myName);
        Files.writeString(script.toPath(), myText, StandardCharsets.UTF_8);
        script.deleteOnExit();
        script.getParentFile().deleteOnExit();
        myScript = script;
      }
      catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return myScript.getAbsolutePath();
  }
}
