// Stand-in for the IDE host: the licence check. It always refuses: there is no licence here.
package com.intellij.ultimate;

public final class PluginVerifier {
  private PluginVerifier() {
  }

  public static void verifyUltimatePlugin(UltimateVerifier verifier) {
    throw new IllegalStateException("Licence check refused: this plug-in needs a licensed IDE");
  }
}
