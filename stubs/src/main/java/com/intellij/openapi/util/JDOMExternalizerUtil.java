// Stand-in for the IDE host: writes one named value as <option name=".." value=".."/> under an
// element (JDOM 1) and reads it back, or the default when it is missing.
package com.intellij.openapi.util;

import org.jdom.Element;

public final class JDOMExternalizerUtil {
  private JDOMExternalizerUtil() {
  }

  public static void writeField(Element element, String name, String value) {
    element.addContent(new Element("option").setAttribute("name", name).setAttribute("value", value == null ? "" : value));
  }

  public static String readField(Element element, String name, String defaultValue) {
    for (Object child : element.getChildren("option")) {
      if (name.equals(((Element)child).getAttributeValue("name"))) {
        return ((Element)child).getAttributeValue("value");
      }
    }
    return defaultValue;
  }
}
