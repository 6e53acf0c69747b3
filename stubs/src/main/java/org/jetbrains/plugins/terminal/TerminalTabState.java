// Stand-in for the terminal plug-in: what a terminal tab keeps of itself (nothing in this stand-in).
package org.jetbrains.plugins.terminal;

public class TerminalTabState {
}
