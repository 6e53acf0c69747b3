/*
 * Stores one optional preferred framework name per module and persists it through the platform's
 * component-state mechanism. When saving, the platform calls getState, which returns this same
 * instance. When loading, it passes a deserialized instance to loadState, which copies its values
 * into this one. Callers get the per-module instance through getInstance. Equality and hashing
 * depend only on the stored name.
 */
package com.jetbrains.python.gherkin.api;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleServiceManager;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
        name = "PyBDDFrameworkConfig"
)
public class PyBDDFrameworkConfig implements PersistentStateComponent<PyBDDFrameworkConfig> {

    public void setPreferedFrameworkName(@Nullable String preferedFrameworkName) {
        myPreferedFrameworkName = preferedFrameworkName;
    }

    @Nullable
    @Override
    public PyBDDFrameworkConfig getState() {
        return this;
    }

    @Nullable
    public String getPreferedFrameworkName() {
        return myPreferedFrameworkName;
    }

    @Override
    public void loadState(PyBDDFrameworkConfig frameworkConfig) {
        // Copies the loaded values into this instance rather than replacing it, so references
        // already taken from getInstance see the restored name.
        XmlSerializerUtil.copyBean(frameworkConfig, this);
    }

    @NotNull
    static PyBDDFrameworkConfig getInstance(@NotNull final Module module) {
        return ModuleServiceManager.getService(module, PyBDDFrameworkConfig.class);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PyBDDFrameworkConfig)) return false;

        final PyBDDFrameworkConfig that = (PyBDDFrameworkConfig) o;

        // A null name equals only another null name; otherwise String equality decides.
        if (myPreferedFrameworkName != null ? !myPreferedFrameworkName.equals(that.myPreferedFrameworkName) : that.myPreferedFrameworkName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Zero for a null name keeps hashing consistent with equals, where two null names are
        // equal.
        return myPreferedFrameworkName != null ? myPreferedFrameworkName.hashCode() : 0;
    }

    @Nullable
    private String myPreferedFrameworkName;
}
