// Stand-in for the IDE host: writes a string list as <listTag><itemTag value=".."/>...</listTag>
// under an element (JDOM 1) and reads it back; a missing list reads back empty.
package com.intellij.openapi.util;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.List;

public final class JDOMExternalizer {
  private JDOMExternalizer() {
  }

  public static void saveStringsList(Element element, String listTag, String itemTag, String[] items) {
    Element list = new Element(listTag);
    for (String item : items) {
      list.addContent(new Element(itemTag).setAttribute("value", item));
    }
    element.addContent(list);
  }

  public static List<String> loadStringsList(Element element, String listTag, String itemTag) {
    List<String> result = new ArrayList<>();
    Element list = element.getChild(listTag);
    if (list != null) {
      for (Object item : list.getChildren(itemTag)) {
        result.add(((Element)item).getAttributeValue("value"));
      }
    }
    return result;
  }
}
