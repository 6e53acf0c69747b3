/*
 * Checks a BDD run configuration, through its example subclass, for saving and loading, for
 * copying arrays on the way in and out, for rerunning only failed scenarios, and for
 * round-tripping through its settings editor. Saving writes the base fields before the BDD ones,
 * and reading an element that lacks a field resets that field to empty. A rerun builds a command
 * line state from a copy narrowed to the scenarios that hold the failed elements, and the original
 * is left unchanged.
 */
package com.jetbrains.python.gherkin.bddConfiguration;

import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.psi.PsiElement;
import example.BddJobs.ExampleBddRunConfiguration;
import example.Main;
import org.jdom.Element;
import org.jetbrains.plugins.cucumber.psi.GherkinElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class PyBDDRunConfigurationTest {
  @TempDir
  File myDir;

  /**
   * Each call opens a fresh configuration on the test's temp project folder.
   */
  private ExampleBddRunConfiguration configuration() {
    return new ExampleBddRunConfiguration(Main.openProject(myDir));
  }

  @Test
  void savesAfterBaseFieldsAndReadsBack() throws Exception {
    ExampleBddRunConfiguration configuration = configuration();
    configuration.setInterpreterPath("python3");
    configuration.setWhatRun("a", "b");
    configuration.setScenariosAsString("login", "logout");
    configuration.setAdditionalArguments("--tags=wip -v");
    Element element = new Element("configuration");
    configuration.writeExternal(element);

    List<?> children = element.getChildren();
    // The first child is the base INTERPRETER_PATH option and the child at index 2 is WHAT_TO_RUN,
    // so the base fields come before the BDD ones.
    assertEquals("INTERPRETER_PATH", ((Element)children.get(0)).getAttributeValue("name"));
    assertEquals("WHAT_TO_RUN", ((Element)children.get(2)).getName());

    ExampleBddRunConfiguration loaded = configuration();
    loaded.readExternal(element);
    assertArrayEquals(new String[]{"a", "b"}, loaded.getWhatRun());
    assertArrayEquals(new String[]{"login", "logout"}, loaded.getScenariosAsString());
    assertEquals("--tags=wip -v", loaded.getAdditionalArguments());
    assertEquals("python3", loaded.getInterpreterPath());
  }

  @Test
  void missingFieldsReadBackEmpty() throws Exception {
    ExampleBddRunConfiguration loaded = configuration();
    loaded.setWhatRun("old");
    loaded.setAdditionalArguments("old");
    // An element with no BDD fields replaces the old values with empty arrays and an empty string.
    loaded.readExternal(new Element("configuration"));
    assertEquals(0, loaded.getWhatRun().length);
    assertEquals(0, loaded.getScenariosAsString().length);
    assertEquals("", loaded.getAdditionalArguments());
  }

  @Test
  void arraysGivenInAndHandedOutAreCopies() {
    ExampleBddRunConfiguration configuration = configuration();
    String[] paths = {"a", "b"};
    String[] scenarios = {"s"};
    configuration.setWhatRun(paths);
    configuration.setScenariosAsString(scenarios);
    // Changing the caller's arrays or the returned ones, including the one from getWhatRunSafe,
    // must leave the stored values as they were set.
    paths[0] = "x";
    scenarios[0] = "x";
    configuration.getWhatRun()[1] = "y";
    configuration.getWhatRunSafe()[1] = "y";
    configuration.getScenariosAsString()[0] = "y";
    assertArrayEquals(new String[]{"a", "b"}, configuration.getWhatRun());
    assertArrayEquals(new String[]{"s"}, configuration.getScenariosAsString());
  }

  @Test
  void rerunNarrowsACopyToTheFailedScenarios() throws Exception {
    File feature = new File(myDir, "login.feature");
    Files.writeString(feature.toPath(), """
      Feature: Login
        Scenario: Good password
          Given a user
          When she logs in
        Scenario: Bad password
          When he logs in
        Scenario: Locked
          Then nothing
      """);
    Map<Integer, GherkinElement> elements = GherkinElement.parse(feature);
    ExampleBddRunConfiguration configuration = configuration();
    configuration.setInterpreterPath("python3");
    configuration.setScenariosAsString("all");

    // Reading the keys as 1-based lines of the text, 3 and 4 are steps of Good password, 6 is a
    // step of Bad password and 1 is the Feature line. The expected result names each of the two
    // scenarios once and leaves out the Feature line and the untouched Locked scenario.
    List<PsiElement> failed = Arrays.asList(elements.get(3), elements.get(4), elements.get(6), elements.get(1));
    PyBDDTestCommandLineState state =
      (PyBDDTestCommandLineState)configuration.rerunTests(new Executor(), new ExecutionEnvironment(), failed);
    // SCENARIOS joins names with |, which is escaped in the regex, and a set makes the order
    // irrelevant.
    Set<String> scenarios = new HashSet<>(Arrays.asList(state.generateCommandLine().getEnvironment().get("SCENARIOS").split("\\|")));
    assertEquals(Set.of("Good password", "Bad password"), scenarios);
    // The configuration itself still holds all, so the narrowing works on a copy.
    assertArrayEquals(new String[]{"all"}, configuration.getScenariosAsString());

    // When only the Feature line has failed, no scenario is named and rerunTests returns null.
    assertNull(configuration.rerunTests(new Executor(), new ExecutionEnvironment(), List.of(elements.get(1))));
  }

  @Test
  void editorShowsAndAppliesTheSettings() {
    ExampleBddRunConfiguration configuration = configuration();
    configuration.setWhatRun("a", "b");
    configuration.setScenariosAsString("login");
    configuration.setAdditionalArguments("-v");
    PyBDDConfigurationEditor<ExampleBddRunConfiguration> editor = (PyBDDConfigurationEditor<ExampleBddRunConfiguration>)configuration.getConfigurationEditor();
    // The editor reads one configuration and writes into another, so the values can only pass
    // through its fields.
    editor.resetFrom(configuration);

    ExampleBddRunConfiguration other = configuration();
    editor.applyTo(other);
    assertArrayEquals(new String[]{"a", "b"}, other.getWhatRun());
    assertArrayEquals(new String[]{"login"}, other.getScenariosAsString());
    assertEquals("-v", other.getAdditionalArguments());
  }
}
