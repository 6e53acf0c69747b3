// Stand-in for the IDE host: the name of an extension point. The start registers each extension
// under the point's full name, as the plug-in descriptor would; each is made on first use.
package com.intellij.openapi.extensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public final class ExtensionPointName<T> {
  private static final Map<String, List<Supplier<?>>> ourFactories = new HashMap<>();
  private final String myName;
  private List<T> myExtensions;

  private ExtensionPointName(String name) {
    myName = name;
  }

  public static <T> ExtensionPointName<T> create(String name) {
    return new ExtensionPointName<>(name);
  }

  public static synchronized void registerExtension(String pointName, Supplier<?> factory) {
    ourFactories.computeIfAbsent(pointName, n -> new ArrayList<>()).add(factory);
  }

  @SuppressWarnings("unchecked")
  public synchronized List<T> getExtensionList() {
    if (myExtensions == null) {
      myExtensions = new ArrayList<>();
      synchronized (ExtensionPointName.class) {
        for (Supplier<?> factory : ourFactories.getOrDefault(myName, List.of())) myExtensions.add((T)factory.get());
      }
    }
    return myExtensions;
  }
}
