/*
 * Builds the process launch for a BDD run from a PyBDDRunConfiguration. The inherited command line
 * gets environment variables carrying the paths and the scenario names, each joined with "|", plus
 * the configuration's working directory. The extra arguments become test specs. The helper passed
 * in at construction is what getRunner returns.
 */
package com.jetbrains.python.gherkin.bddConfiguration;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.python.PythonHelper;
import com.jetbrains.python.testing.PythonTestCommandLineStateBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class PyBDDTestCommandLineState extends PythonTestCommandLineStateBase {
  @NotNull
  private final PythonHelper myRunner;
  @NotNull
  private final PyBDDRunConfiguration<?> mySimpleConfiguration;

  /**
   * @param configuration to run
   * @param env           environment
   * @param runner        helper that perform real tests
   */
  public PyBDDTestCommandLineState(@NotNull final PyBDDRunConfiguration<?> configuration, @NotNull final ExecutionEnvironment env,
                                   @NotNull final PythonHelper runner) {
    super(configuration, env);
    myRunner = runner;
    mySimpleConfiguration = configuration;
  }

  @Override
  @NotNull
  protected PythonHelper getRunner() {
    return myRunner;
  }


  /**
   * Splits on runs of whitespace, so "-v   --tags=wip" gives ["-v", "--tags=wip"].
   */
  private static final Pattern SPACE = Pattern.compile("\\s+");

  @Override
  public GeneralCommandLine generateCommandLine() {
    final GeneralCommandLine line = super.generateCommandLine();
    // Uses getWhatRunSafe, so an empty path list still sends the project base path; paths {a, b}
    // become "a|b".
    line.getEnvironment().put("PY_STUFF_TO_RUN", StringUtil.join(mySimpleConfiguration.getWhatRunSafe(), "|"));
    // With no scenario names the joined value is empty.
    line.getEnvironment().put("SCENARIOS", StringUtil.join(mySimpleConfiguration.getScenariosAsString(), "|"));
    line.setWorkDirectory(mySimpleConfiguration.getWorkingDirectorySafe());
    return line;
  }

  @NotNull
  @Override
  protected List<String> getTestSpecs() {
    final List<String> result = new ArrayList<String>();

    // These parts are modifiable
    final String arguments = mySimpleConfiguration.getAdditionalArguments();
    // Skipping empty input matters, because splitting "" would yield one empty token. Leading
    // whitespace, as in " -v", still produces an empty first token.
    if (!arguments.isEmpty()) {
      result.addAll(Arrays.asList(SPACE.split(arguments)));
    }

    return result;
  }
}
