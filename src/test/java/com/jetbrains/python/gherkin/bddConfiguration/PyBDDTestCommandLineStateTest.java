/*
 * Checks the command line a BDD run configuration builds and, by running it, what the launched
 * helper sees. The interpreter comes first, and user arguments follow from index 2. Paths and
 * scenarios travel in the PY_STUFF_TO_RUN and SCENARIOS variables, joined by |. With no paths set,
 * the project base path is run and also used as the working folder.
 */
package com.jetbrains.python.gherkin.bddConfiguration;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.runners.ExecutionEnvironment;
import example.BddJobs.ExampleBddRunConfiguration;
import example.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PyBDDTestCommandLineStateTest {
  @TempDir
  File myDir;

  /**
   * Builds the state through getState and returns its command line without starting it.
   */
  private GeneralCommandLine commandLine(ExampleBddRunConfiguration configuration) throws Exception {
    return ((PyBDDTestCommandLineState)configuration.getState(new Executor(), new ExecutionEnvironment())).generateCommandLine();
  }

  @Test
  void runsTheHelperWithPathsScenariosAndArguments() throws Exception {
    File work = new File(myDir, "work");
    work.mkdirs();
    ExampleBddRunConfiguration configuration = new ExampleBddRunConfiguration(Main.openProject(myDir));
    configuration.setInterpreterPath("python3");
    configuration.setWorkingDirectory(work.getPath());
    configuration.setWhatRun("a", "b");
    configuration.setScenariosAsString("login", "logout");
    configuration.setAdditionalArguments("--tags=wip \t  -v");

    GeneralCommandLine line = commandLine(configuration);
    assertEquals("python3", line.getCommand().get(0));
    // Arguments split on any run of whitespace, tabs included, so "--tags=wip \t  -v" gives two
    // arguments at indexes 2 and 3.
    assertEquals(List.of("--tags=wip", "-v"), line.getCommand().subList(2, 4));
    assertEquals("a|b", line.getEnvironment().get("PY_STUFF_TO_RUN"));
    assertEquals("login|logout", line.getEnvironment().get("SCENARIOS"));
    assertEquals(work, line.getWorkDirectory());

    // The helper prints its working folder, the two variables and its arguments, and the asserts
    // below match against that output.
    Process process = line.createProcess();
    String output = new String(process.getInputStream().readAllBytes());
    assertEquals(0, process.waitFor());
    // The canonical path is used because the child reports its working folder with links resolved.
    assertTrue(output.contains("cwd: " + work.getCanonicalPath()), output);
    assertTrue(output.contains("PY_STUFF_TO_RUN: a|b"), output);
    assertTrue(output.contains("SCENARIOS: login|logout"), output);
    assertTrue(output.contains("args: ['--tags=wip', '-v']"), output);
  }

  @Test
  void noPathsRunTheProjectAndEmptyArgumentsGiveNoSpec() throws Exception {
    ExampleBddRunConfiguration configuration = new ExampleBddRunConfiguration(Main.openProject(myDir));
    configuration.setInterpreterPath("python3");

    GeneralCommandLine line = commandLine(configuration);
    // Two entries, the interpreter and the helper, with no user arguments after them.
    assertEquals(2, line.getCommand().size());
    assertEquals(configuration.getProject().getBasePath(), line.getEnvironment().get("PY_STUFF_TO_RUN"));
    assertEquals("", line.getEnvironment().get("SCENARIOS"));
    assertEquals(new File(configuration.getProject().getBasePath()), line.getWorkDirectory());
  }
}
