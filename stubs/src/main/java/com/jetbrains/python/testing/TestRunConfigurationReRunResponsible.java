// Stand-in for the Python plug-in: a test run configuration that can re-run only the failed tests.
package com.jetbrains.python.testing;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.psi.PsiElement;

import java.util.Collection;

public interface TestRunConfigurationReRunResponsible {
  RunProfileState rerunTests(Executor executor, ExecutionEnvironment environment, Collection<PsiElement> failedTests)
    throws ExecutionException;
}
