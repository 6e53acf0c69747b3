// Stand-in for the IDE host: looks a module service up in the module's registry.
package com.intellij.openapi.module;

public final class ModuleServiceManager {
  private ModuleServiceManager() {
  }

  public static <T> T getService(Module module, Class<T> serviceClass) {
    return module.getService(serviceClass);
  }
}
