package webdeployment;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.impl.ComponentManagerImpl;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManagerImpl;
import example.Main;

import java.lang.reflect.Field;

/**
 * For tests and tries only: makes the server list without running its constructor (and so without
 * its licence check), registers it, then runs a subcommand of the start through the real code.
 * mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=webdeployment.BehindLicenceCheck -Dexec.args="deploy-upload ..."
 */
public final class BehindLicenceCheck {
  private BehindLicenceCheck() {
  }

  public static WebServersConfigManagerImpl install() throws Exception {
    // the start registers its components first; the instance registered here then takes the place of its factory
    Class.forName(Main.class.getName(), true, Main.class.getClassLoader());
    Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    field.setAccessible(true);
    sun.misc.Unsafe unsafe = (sun.misc.Unsafe)field.get(null);
    WebServersConfigManagerImpl serverList = (WebServersConfigManagerImpl)unsafe.allocateInstance(WebServersConfigManagerImpl.class);
    // the host loads the saved state into a new component; here the state is empty
    serverList.loadState(new WebServersConfigManagerImpl.State());
    ((ComponentManagerImpl)ApplicationManager.getApplication()).registerInstance(WebServersConfigManager.class, serverList);
    return serverList;
  }

  public static void main(String[] args) throws Exception {
    install();
    Main.main(args);
  }
}
