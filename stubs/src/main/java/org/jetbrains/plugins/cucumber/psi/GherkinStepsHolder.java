// Stand-in for the Gherkin plug-in: a scenario of a .feature file, which holds steps.
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.psi.PsiElement;

public interface GherkinStepsHolder extends PsiElement {
  String getScenarioName();
}
