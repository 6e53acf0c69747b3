// Stand-in for the Gherkin plug-in: a .feature file read line by line into a plain tree. Each
// non-blank line is one element: a "Scenario:" or "Scenario Outline:" line is a scenario under the
// feature, the lines after it are its steps, and every other line sits under the feature.
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.psi.PsiElement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GherkinElement implements PsiElement {
  private final PsiElement myParent;
  private final String myText;

  GherkinElement(PsiElement parent, String text) {
    myParent = parent;
    myText = text;
  }

  @Override
  public PsiElement getParent() {
    return myParent;
  }

  public String getText() {
    return myText;
  }

  @Override
  public String toString() {
    return myText;
  }

  /** Reads the file; the elements are keyed by their 1-based line number. */
  public static Map<Integer, GherkinElement> parse(File file) throws IOException {
    Map<Integer, GherkinElement> elements = new LinkedHashMap<>();
    List<String> lines = Files.readAllLines(file.toPath());
    GherkinElement feature = new GherkinElement(null, file.getName());
    GherkinElement scenario = null;
    for (int i = 0; i < lines.size(); i++) {
      String text = lines.get(i).trim();
      if (text.isEmpty()) continue;
      GherkinElement element;
      if (text.startsWith("Scenario:") || text.startsWith("Scenario Outline:")) {
        element = scenario = new Scenario(feature, text);
      }
      else if (text.startsWith("Feature:")) {
        element = new GherkinElement(feature, text);
        scenario = null;
      }
      else {
        element = new GherkinElement(scenario == null ? feature : scenario, text);
      }
      elements.put(i + 1, element);
    }
    return elements;
  }

  private static class Scenario extends GherkinElement implements GherkinStepsHolder {
    Scenario(PsiElement parent, String text) {
      super(parent, text);
    }

    @Override
    public String getScenarioName() {
      return getText().substring(getText().indexOf(':') + 1).trim();
    }
  }
}
