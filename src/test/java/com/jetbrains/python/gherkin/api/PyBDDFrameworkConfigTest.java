/*
 * Checks that the module-level BDD framework setting round-trips through XML state. It also checks
 * that equality and the hash depend only on the preferred framework name.
 */
package com.jetbrains.python.gherkin.api;

import com.intellij.openapi.module.impl.ModuleImpl;
import com.intellij.util.xmlb.XmlSerializer;
import example.Main;
import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class PyBDDFrameworkConfigTest {
  @Test
  void preferredFrameworkIsSavedAndLoadedIntoTheSameInstance(@TempDir File dir) {
    ModuleImpl module = new ModuleImpl("web", Main.openProject(dir));
    // The config is registered with the module, so getInstance returns one shared instance.
    module.register(PyBDDFrameworkConfig.class, PyBDDFrameworkConfig::new);
    PyBDDFrameworkConfig config = PyBDDFrameworkConfig.getInstance(module);
    config.setPreferedFrameworkName("example-bdd");
    Element saved = XmlSerializer.serialize(config.getState(), "PyBDDFrameworkConfig");

    // Clearing the name first shows that the value really comes from loadState, which fills the
    // existing instance rather than a new one.
    config.setPreferedFrameworkName(null);
    config.loadState(XmlSerializer.deserialize(saved, PyBDDFrameworkConfig.class));
    assertSame(config, PyBDDFrameworkConfig.getInstance(module));
    assertEquals("example-bdd", config.getPreferedFrameworkName());
  }

  @Test
  void equalityAndHashFollowTheName() {
    PyBDDFrameworkConfig a = new PyBDDFrameworkConfig();
    PyBDDFrameworkConfig b = new PyBDDFrameworkConfig();
    assertEquals(a, b);
    // With no name set, the hash is 0.
    assertEquals(0, a.hashCode());
    a.setPreferedFrameworkName("x");
    assertNotEquals(a, b);
    assertNotEquals(b, a);
    b.setPreferedFrameworkName("x");
    assertEquals(a, b);
    assertEquals(a.hashCode(), b.hashCode());
    b.setPreferedFrameworkName("y");
    assertNotEquals(a, b);
  }
}
