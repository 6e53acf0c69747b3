// The start's jobs for the Python BDD run configuration (com.jetbrains.python.gherkin). ExampleBddRunConfiguration plays
// the BDD framework plug-in's part: it gives the fixed framework name, applies the scenarios and makes
// the run state with the framework's helper.
package example;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.components.State;
import com.intellij.openapi.module.ModuleServiceManager;
import com.intellij.openapi.module.impl.ModuleImpl;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.python.PythonHelper;
import com.jetbrains.python.gherkin.api.PyBDDFrameworkConfig;
import com.jetbrains.python.gherkin.bddConfiguration.PyBDDRunConfiguration;
import com.jetbrains.python.gherkin.bddConfiguration.PyBDDTestCommandLineState;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.plugins.cucumber.psi.GherkinElement;
import org.jetbrains.plugins.cucumber.psi.GherkinStepsHolder;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Has no fields: every job builds its own ExampleBddRunConfiguration on a project from
 * Main.openProject, so no job sees the settings of another.
 */
public final class BddJobs {
  /** The framework plug-in's run configuration. */
  public static class ExampleBddRunConfiguration extends PyBDDRunConfiguration<ExampleBddRunConfiguration> {
    public ExampleBddRunConfiguration(Project project) {
      // The third argument, "example-bdd", goes to the superclass constructor; writeXml later
      // records getFrameworkName() as the framework attribute of the root element.
      super(project, new ConfigurationFactory(), "example-bdd");
    }

    /**
     * Maps each scenario holder to its scenario name and stores the names in the order given; no
     * holders store an empty array, and duplicates are kept.
     */
    @Override
    public void setScenarios(GherkinStepsHolder... scenarios) {
      setScenariosAsString(Arrays.stream(scenarios).map(GherkinStepsHolder::getScenarioName).toArray(String[]::new));
    }

    /**
     * Each call makes a new command line state tied to this configuration and the given
     * environment, using the helper PythonHelper.BDD_RUNNER; the executor is not used here, and
     * run casts the result before handing it to start.
     */
    @Override
    public RunProfileState getState(Executor executor, ExecutionEnvironment environment) {
      return new PyBDDTestCommandLineState(this, environment, PythonHelper.BDD_RUNNER);
    }
  }

  /**
   * Private: the class only holds static jobs.
   */
  private BddJobs() {
  }

  /**
   * Binds each command name to its job through Main.register; each job then reads its own words
   * from args as its doc comment lays out.
   */
  static void register() {
    Main.register("bdd-save", BddJobs::save);
    Main.register("bdd-run", BddJobs::run);
    Main.register("bdd-rerun", BddJobs::rerun);
    Main.register("bdd-framework", BddJobs::framework);
    Main.register("bdd-editor", BddJobs::editor);
  }

  /** bdd-save FILE [PATHS SCENARIOS ARGS]: writes a configuration to FILE (when given the settings), then reads FILE back. */
  static void save(String[] args) throws Exception {
    // args[0] is always the XML file: written first when settings follow, otherwise only read, so
    // a lone FILE argument needs an existing, well-formed file.
    File file = new File(args[0]);
    // Settings are written only when PATHS, SCENARIOS and ARGS are all present; with fewer
    // arguments the job goes straight to reading.
    if (args.length >= 4) {
      ExampleBddRunConfiguration configuration = new ExampleBddRunConfiguration(Main.openProject(new File(".")));
      // split and value turn "-" into an empty list or string, so "bdd-save f.xml - - -" writes a
      // configuration with no paths, no scenarios and empty additional arguments.
      String[] paths = split(args[1]);
      String[] scenarios = split(args[2]);
      configuration.setWhatRun(paths);
      configuration.setScenariosAsString(scenarios);
      configuration.setAdditionalArguments(value(args[3]));
      // Changes both the caller's array and the array getWhatRun hands out, then prints the stored
      // paths, so the output shows whether either change reaches the configuration; skipped when
      // there is no first path to change.
      if (paths.length > 0) {
        paths[0] = "changed";
        configuration.getWhatRun()[0] = "changed";
        System.out.println("paths after changing the array given in and the one handed out: " + Arrays.toString(configuration.getWhatRun()));
      }
      // The file is printed as re-read from disk, not from the element in memory, so the output is
      // exactly what the load below will parse.
      writeXml(configuration, file);
      System.out.println("written " + file + ":");
      System.out.println(new XMLOutputter(Format.getPrettyFormat()).outputString(readXml(file)));
    }
    // A second, fresh configuration, so the printed values come only from the XML and not from the
    // object that wrote it.
    ExampleBddRunConfiguration loaded = new ExampleBddRunConfiguration(Main.openProject(new File(".")));
    loaded.readExternal(readXml(file));
    System.out.println("read back from " + file + ":");
    print(loaded);
  }

  /** bdd-run PROJECT INTERPRETER WORKDIR PATHS SCENARIOS ARGS (lists comma-separated, "-" for empty): builds the run's command line and runs it. */
  static void run(String[] args) throws Exception {
    // args[1] is taken as is; WORKDIR and ARGS accept "-" for empty, and PATHS and SCENARIOS are
    // comma lists such as "features/a.feature,features/b.feature".
    ExampleBddRunConfiguration configuration = new ExampleBddRunConfiguration(Main.openProject(new File(args[0])));
    configuration.setInterpreterPath(args[1]);
    configuration.setWorkingDirectory(value(args[2]));
    configuration.setWhatRun(split(args[3]));
    configuration.setScenariosAsString(split(args[4]));
    configuration.setAdditionalArguments(value(args[5]));
    // start prints the generated command line, runs it and waits for its exit code.
    start((PyBDDTestCommandLineState)configuration.getState(new Executor(), new ExecutionEnvironment()));
  }

  /** bdd-rerun PROJECT INTERPRETER FEATURE-FILE LINE...: the elements on the lines failed; re-runs their scenarios. */
  static void rerun(String[] args) throws Exception {
    ExampleBddRunConfiguration configuration = new ExampleBddRunConfiguration(Main.openProject(new File(args[0])));
    configuration.setInterpreterPath(args[1]);
    configuration.setWhatRun(new File(args[2]).getAbsolutePath());
    // The configuration is set to run "all" scenarios; the last print shows what it still holds
    // after rerunTests has built its state.
    configuration.setScenariosAsString("all");
    // Maps line numbers to the Gherkin elements on them; each LINE argument must be a decimal
    // integer, or parseInt throws NumberFormatException.
    Map<Integer, GherkinElement> elements = GherkinElement.parse(new File(args[2]));
    List<PsiElement> failed = new ArrayList<>();
    for (String line : Arrays.copyOfRange(args, 3, args.length)) {
      GherkinElement element = elements.get(Integer.parseInt(line));
      // Walks up from the element to the enclosing scenario; with none, "(none)" is printed, yet
      // the element is still added to the failed list.
      GherkinStepsHolder scenario = PsiTreeUtil.getParentOfType(element, GherkinStepsHolder.class);
      System.out.println("failed: line " + line + " \"" + element + "\" in scenario " + (scenario == null ? "(none)" : scenario.getScenarioName()));
      failed.add(element);
    }
    // rerunTests gets every failed element; a null state is reported as none of them lying inside
    // a scenario.
    RunProfileState state = configuration.rerunTests(new Executor(), new ExecutionEnvironment(), failed);
    if (state == null) {
      System.out.println("no failed element inside a scenario: no run state");
    }
    else {
      start((PyBDDTestCommandLineState)state);
    }
    System.out.println("original configuration keeps scenarios " + Arrays.toString(configuration.getScenariosAsString()));
  }

  /** bdd-framework PROJECT MODULE FRAMEWORK: sets the module's preferred framework, saves it, clears it and loads it back. */
  static void framework(String[] args) throws Exception {
    // A module named args[1] on the project in args[0]; registering the config class on it lets
    // getService create the module's PyBDDFrameworkConfig.
    ModuleImpl module = new ModuleImpl(args[1], Main.openProject(new File(args[0])));
    module.register(PyBDDFrameworkConfig.class, PyBDDFrameworkConfig::new);
    PyBDDFrameworkConfig config = ModuleServiceManager.getService(module, PyBDDFrameworkConfig.class);
    config.setPreferedFrameworkName(args[2]);
    // Saved as PROJECT/MODULE.xml, e.g. proj/core.xml for "bdd-framework proj core pytest-bdd".
    File file = new File(args[0], args[1] + ".xml");
    // The root element is named after the name in PyBDDFrameworkConfig's @State annotation.
    Element state = XmlSerializer.serialize(config.getState(), PyBDDFrameworkConfig.class.getAnnotation(State.class).name());
    try (OutputStream out = new FileOutputStream(file)) {
      new XMLOutputter(Format.getPrettyFormat()).output(new Document(state), out);
    }
    System.out.println("saved " + file + ":");
    System.out.println(new XMLOutputter(Format.getPrettyFormat()).outputString(state));
    // Clearing first makes the final print show that the value came back from the file and not
    // from the untouched instance.
    config.setPreferedFrameworkName(null);
    System.out.println("cleared: " + config.getPreferedFrameworkName());
    // Deserialised into a new PyBDDFrameworkConfig and passed to loadState of the existing
    // service; the final lookup checks whether the module still returns that same instance and
    // whether it equals the loaded one.
    PyBDDFrameworkConfig loaded = XmlSerializer.deserialize(new SAXBuilder().build(file).getRootElement(), PyBDDFrameworkConfig.class);
    config.loadState(loaded);
    PyBDDFrameworkConfig again = ModuleServiceManager.getService(module, PyBDDFrameworkConfig.class);
    System.out.println("loaded: " + again.getPreferedFrameworkName() + " (same instance: " + (again == config)
                       + ", equals the loaded state: " + again.equals(loaded) + ")");
  }

  /** bdd-editor FILE: shows the settings editor filled from FILE (if it exists); OK writes the settings back to FILE. */
  static void editor(String[] args) throws Exception {
    File file = new File(args[0]);
    ExampleBddRunConfiguration configuration = new ExampleBddRunConfiguration(Main.openProject(new File(".")));
    // A missing file leaves the defaults in the editor; OK then creates the file.
    if (file.exists()) {
      configuration.readExternal(readXml(file));
    }
    SettingsEditor<PyBDDRunConfiguration<ExampleBddRunConfiguration>> editor = configuration.getConfigurationEditor();
    // A one-element array because the lambda cannot assign a local; invokeAndWait returns only
    // after the modal dialog closes, so answer[0] is set by the time it is read.
    int[] answer = new int[1];
    // resetFrom and the dialog run on the event thread, as Swing requires.
    SwingUtilities.invokeAndWait(() -> {
      editor.resetFrom(configuration);
      answer[0] = JOptionPane.showConfirmDialog(null, editor.getComponent(), "BDD run configuration",
                                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    });
    // Cancel and closing the dialog both differ from OK_OPTION and leave the file as it was.
    if (answer[0] != JOptionPane.OK_OPTION) {
      System.out.println("cancelled");
      return;
    }
    // Only now does the editor's state reach the configuration; it is written with the same
    // writeXml as bdd-save, so "bdd-save FILE" can read it back.
    editor.applyTo(configuration);
    writeXml(configuration, file);
    System.out.println("applied and written to " + file + ":");
    print(configuration);
  }

  private static void start(PyBDDTestCommandLineState state) throws Exception {
    // An unset environment variable prints as null.
    GeneralCommandLine line = state.generateCommandLine();
    System.out.println("command: " + line.getCommand());
    System.out.println("PY_STUFF_TO_RUN=" + line.getEnvironment().get("PY_STUFF_TO_RUN"));
    System.out.println("SCENARIOS=" + line.getEnvironment().get("SCENARIOS"));
    System.out.println("working directory: " + line.getWorkDirectory());
    // Only standard output is read, to its end, before waitFor; the exit code is printed after
    // that.
    Process process = line.createProcess();
    System.out.print(new String(process.getInputStream().readAllBytes()));
    System.out.println("exit code " + process.waitFor());
  }

  /**
   * Strings are quoted so an empty value shows as "" and can be told apart from null.
   */
  private static void print(ExampleBddRunConfiguration configuration) {
    System.out.println("  paths: " + Arrays.toString(configuration.getWhatRun()));
    System.out.println("  scenarios: " + Arrays.toString(configuration.getScenariosAsString()));
    System.out.println("  additional arguments: \"" + configuration.getAdditionalArguments() + "\"");
    System.out.println("  interpreter: \"" + configuration.getInterpreterPath() + "\", working directory: \"" + configuration.getWorkingDirectory() + "\"");
  }

  /** "-" stands for an empty value on the command line. */
  private static String value(String arg) {
    // Only the exact string "-" counts; "--" or " - " pass through unchanged.
    return arg.equals("-") ? "" : arg;
  }

  private static String[] split(String list) {
    // "-" and "" give an empty array; otherwise String.split drops trailing empty pieces, so
    // "a,b," gives [a, b] while "a,,b" keeps an empty middle entry.
    return value(list).isEmpty() ? new String[0] : list.split(",");
  }

  private static Element readXml(File file) throws Exception {
    return new SAXBuilder().build(file).getRootElement();
  }

  private static void writeXml(ExampleBddRunConfiguration configuration, File file) throws Exception {
    // The framework name goes on the root element as an attribute before writeExternal adds the
    // settings; FileOutputStream overwrites any existing file.
    Element element = new Element("configuration").setAttribute("framework", configuration.getFrameworkName());
    configuration.writeExternal(element);
    try (OutputStream out = new FileOutputStream(file)) {
      new XMLOutputter(Format.getPrettyFormat()).output(new Document(element), out);
    }
  }
}
