// Stand-in for the IDE host: the licence verifier the host hands to licensed components.
package com.intellij.ultimate;

public class UltimateVerifier {
}
