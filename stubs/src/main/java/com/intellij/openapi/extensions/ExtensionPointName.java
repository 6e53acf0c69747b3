// Stand-in for the IDE host: the name of an extension point. The start registers each extension
// under the point's full name, as the plug-in descriptor would; each is made on first use.
package com.intellij.openapi.extensions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class ExtensionPointName<T> {
  private static final Map<String, List<Supplier<?>>> ourFactories = new LinkedHashMap<>();
  private static final Map<String, List<Object>> ourExtensions = new LinkedHashMap<>();
  private final String myName;

  private ExtensionPointName(String name) {
    myName = name;
  }

  public static <T> ExtensionPointName<T> create(String name) {
    return new ExtensionPointName<>(name);
  }

  public static synchronized void registerExtension(String pointName, Supplier<?> factory) {
    ourFactories.computeIfAbsent(pointName, n -> new ArrayList<>()).add(factory);
    ourExtensions.remove(pointName);
  }

  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() {
    synchronized (ExtensionPointName.class) {
      return (List<T>)ourExtensions.computeIfAbsent(myName, n -> {
        List<Object> made = new ArrayList<>();
        for (Supplier<?> factory : ourFactories.getOrDefault(n, List.of())) made.add(factory.get());
        return made;
      });
    }
  }
}
