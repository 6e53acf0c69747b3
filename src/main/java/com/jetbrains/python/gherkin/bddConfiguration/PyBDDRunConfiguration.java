/*
 * Holds the settings of a BDD test run: the paths to run, the scenario names to filter on, extra
 * command-line arguments and a fixed framework name given by the subclass. The settings are
 * written to and read from XML after the superclass's own fields. Every array is cloned on the way
 * in and on the way out, so callers never share the stored arrays. To re-run failures, the
 * configuration is cloned, narrowed to the scenarios that enclose the failed elements through the
 * subclass's setScenarios, and asked for a fresh run state.
 */
package com.jetbrains.python.gherkin.bddConfiguration;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizer;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.jetbrains.python.run.AbstractPythonRunConfiguration;
import com.jetbrains.python.testing.AbstractPythonTestRunConfiguration;
import com.jetbrains.python.testing.TestRunConfigurationReRunResponsible;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinStepsHolder;

@SuppressWarnings("unchecked")
public abstract class PyBDDRunConfiguration<C extends AbstractPythonRunConfiguration<?>>
        extends AbstractPythonTestRunConfiguration<PyBDDRunConfiguration<C>> implements TestRunConfigurationReRunResponsible {
  private static final String WHAT_TO_RUN = "WHAT_TO_RUN";
  private static final String ADDITIONAL_ARGS = "ADDITIONAL_ARGS";
  /**
   * The stored key is this literal text, not the constant's name; changing it would stop
   * readExternal from finding scenario lists saved earlier.
   */
  private static final String SCENARIO_NAMES = "SCENRAIO_NAMES";
  /**
   * Empty defaults keep every getter non-null before readExternal or any setter has run.
   */
  @NotNull
  private String myAdditionalArguments = "";
  @NotNull
  private String[] myWhatRun = ArrayUtil.EMPTY_STRING_ARRAY;
  @NotNull
  private String[] myScenariosAsString = ArrayUtil.EMPTY_STRING_ARRAY;
  @NotNull
  private final String myFrameworkName;


  protected PyBDDRunConfiguration(@NotNull final Project project, @NotNull final ConfigurationFactory configurationFactory, @NotNull final String frameworkName) {
    super(project, configurationFactory);
    myFrameworkName = frameworkName;
  }

  @Override
  protected SettingsEditor<PyBDDRunConfiguration<C>> createConfigurationEditor() {
    return new PyBDDConfigurationEditor<>(this);
  }

  @Override
  public void writeExternal(final Element element) throws WriteExternalException {
    super.writeExternal(element);
    // Each list uses the same text for its list tag and item tag; readExternal must pass the
    // identical pair to read it back.
    JDOMExternalizer.saveStringsList(element, WHAT_TO_RUN, WHAT_TO_RUN, myWhatRun);
    JDOMExternalizer.saveStringsList(element, SCENARIO_NAMES, SCENARIO_NAMES, myScenariosAsString);
    JDOMExternalizerUtil.writeField(element, ADDITIONAL_ARGS, myAdditionalArguments);
  }

  @Override
  public void readExternal(final Element element) throws InvalidDataException {
    super.readExternal(element);
    myWhatRun = ArrayUtil
            .toStringArray(JDOMExternalizer.loadStringsList(element, WHAT_TO_RUN, WHAT_TO_RUN));
    myScenariosAsString = ArrayUtil
            .toStringArray(JDOMExternalizer.loadStringsList(element, SCENARIO_NAMES, SCENARIO_NAMES));
    // A missing field reads back as the empty string, so myAdditionalArguments stays non-null for
    // getTestSpecs.
    myAdditionalArguments = JDOMExternalizerUtil.readField(element, ADDITIONAL_ARGS, "");
  }

  @NotNull
  public String[] getWhatRun() {
    return myWhatRun.clone();
  }

  @NotNull
  public String[] getScenariosAsString() {
    return myScenariosAsString.clone();
  }

  /**
   * @return {@link #getWhatRun()} or project base path if nothing is set
   */
  @NotNull
  public String[] getWhatRunSafe() {
    // With no paths set, the result is a one-element array holding the project base path; with {a,
    // b} set, it is a copy of {a, b}.
    return myWhatRun.length == 0 ? new String[]{getProject().getBasePath()} : myWhatRun.clone();
  }

  @NotNull
  public String getAdditionalArguments() {
    return myAdditionalArguments;
  }

  public void setAdditionalArguments(@NotNull final String additionalArguments) {
    myAdditionalArguments = additionalArguments;
  }

  public void setWhatRun(@NotNull final String... whatRun) {
    myWhatRun = whatRun.clone();
  }

  public void setScenariosAsString(@NotNull final String... scenariosAsString) {
    myScenariosAsString = scenariosAsString.clone();
  }

  /**
   * Subclasses apply the given scenarios to this configuration; rerunTests calls it on a clone
   * rather than on this instance.
   */
  public abstract void setScenarios(@NotNull final GherkinStepsHolder... scenarios);


  @NotNull
  public String getFrameworkName() {
    return myFrameworkName;
  }


  @Nullable
  public RunProfileState rerunTests(@NotNull final Executor executor, @NotNull final ExecutionEnvironment environment,
                                    @NotNull final Collection<PsiElement> failedTests) throws ExecutionException {
    // Narrowing to the failed scenarios is applied to the clone, leaving this instance's settings
    // as they were.
    final PyBDDRunConfiguration<C> clone = (PyBDDRunConfiguration<C>)this.clone();
    final Set<GherkinStepsHolder> scenarios = new HashSet<GherkinStepsHolder>();
    for (final PsiElement test : failedTests) {
      // Maps each failed element to its enclosing scenario. The set merges several failures in one
      // scenario into a single entry, and elements outside any scenario are dropped.
      final GherkinStepsHolder scenario = PsiTreeUtil.getParentOfType(test, GherkinStepsHolder.class);
      if (scenario != null) {
        scenarios.add(scenario);
      }
    }
    // When no failed element lies inside a scenario, no run state is produced.
    if (scenarios.isEmpty()) return null;

    clone.setScenarios(scenarios.toArray(new GherkinStepsHolder[scenarios.size()]));
    return clone.getState(executor, environment);
  }
}
