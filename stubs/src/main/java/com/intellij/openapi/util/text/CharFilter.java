// Stand-in for the IDE host: a test on characters.
package com.intellij.openapi.util.text;

public interface CharFilter {
  CharFilter NOT_WHITESPACE_FILTER = ch -> !Character.isWhitespace(ch);

  boolean accept(char ch);
}
