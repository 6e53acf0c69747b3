// The SSH run target's jobs. Each takes an SSH server as <host> <port> <user> <password>, adds it to the
// host's SSH configurations as the user would, and runs the plug-in's code on it as the host would.
package example;

import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.target.HostPort;
import com.intellij.execution.target.TargetEnvironmentFactory;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.execution.target.TargetedCommandLine;
import com.intellij.execution.target.value.TargetValue;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.ssh.ConnectionBuilder;
import com.intellij.ssh.RemoteCredentialsUtil;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshEnvironment;
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetConfigurable;
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetEnvironmentConfiguration;
import com.jetbrains.plugins.remotesdk.target.ssh.target.SshTargetType;
import com.jetbrains.plugins.remotesdk.target.ssh.target.wizard.SshTargetIntrospectable;
import org.jetbrains.annotations.NotNull;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import java.awt.BorderLayout;
import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class SshJobs {
  private static final int TIMEOUT_SECONDS = 30;

  private SshJobs() {
  }

  static void register() {
    Main.register("ssh-run", SshJobs::run);
    Main.register("ssh-temp-root", SshJobs::temporaryFilesRoot);
    Main.register("ssh-introspect", SshJobs::introspect);
    Main.register("ssh-settings", SshJobs::settings);
  }

  /** The server from the first four arguments, added to the host's SSH configurations. */
  @NotNull
  static SshConfig addSshConfig(String[] args) {
    if (args.length < 4) throw new IllegalArgumentException("expected: <host> <port> <user> <password> ...");
    SshConfig sshConfig = new SshConfig();
    sshConfig.setHost(args[0]);
    sshConfig.setPort(Integer.parseInt(args[1]));
    sshConfig.setUsername(args[2]);
    sshConfig.setPassword(args[3]);
    SshConfigManager.getInstance(null).addConfig(sshConfig);
    return sshConfig;
  }

  /** A new SSH target, as the host makes one of the type's default, pointed at the SSH configuration. */
  @NotNull
  static SshTargetEnvironmentConfiguration createTarget(@NotNull SshTargetType type, @NotNull SshConfig sshConfig) {
    SshTargetEnvironmentConfiguration config = type.createDefaultConfig();
    config.setDisplayName(type.getDisplayName() + " " + sshConfig.getName());
    config.setSshConfig(sshConfig);
    return config;
  }

  /**
   * ssh-run <host> <port> <user> <password> <local-folder> <remote-folder> <file> <command...>: uploads the
   * local folder, runs the command on the target ("{upload}" stands for the uploaded folder there),
   * downloads the file from the remote folder, and tries both tunnels: the SSH port from here, and a
   * port of this start's from the target.
   */
  private static void run(String[] args) throws Exception {
    if (args.length < 8) throw new IllegalArgumentException("expected: <host> <port> <user> <password> <local-folder> <remote-folder> <file> <command...>");
    SshConfig sshConfig = addSshConfig(args);
    File localFolder = new File(args[4]).getAbsoluteFile();
    Project project = Main.openProject(localFolder);
    SshTargetType type = new SshTargetType();
    TargetEnvironmentFactory factory = type.createEnvironmentFactory(project, createTarget(type, sshConfig));

    TargetEnvironmentRequest request = factory.createRequest();
    TargetEnvironmentRequest.Volume uploadRoot = request.createUploadRoot(null);
    TargetEnvironmentRequest.DownloadableVolume downloadRoot = request.createDownloadRoot(args[5]);
    int targetPort = sshConfig.copyToCredentials().getPort();
    var localPortForTarget = request.bindTargetPort(targetPort);
    try (ServerSocket localServer = startLineServer("hello from the start's local port")) {
      var targetHostPortForLocal = request.bindLocalPort(localServer.getLocalPort());

      SshEnvironment environment = (SshEnvironment)factory.prepareRemoteEnvironment(request, new EmptyProgressIndicator());
      TargetValue<String> upload = uploadRoot.createUpload(localFolder.getPath());
      System.out.println("uploaded: " + upload.getLocalValue().blockingGet(TIMEOUT_SECONDS, TimeUnit.SECONDS) +
                         " -> " + upload.getTargetValue().blockingGet(TIMEOUT_SECONDS, TimeUnit.SECONDS));

      List<TargetValue<String>> commandLine = new ArrayList<>();
      for (String part : Arrays.asList(args).subList(7, args.length)) {
        commandLine.add(part.equals("{upload}") ? upload : TargetValue.fixed(part));
      }
      Process process = environment.createProcess(new TargetedCommandLine(commandLine), new EmptyProgressIndicator());
      String stdout = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      String stderr = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
      System.out.println("command exited with " + process.waitFor() + "; stdout:\n" + stdout + (stderr.isEmpty() ? "" : "stderr:\n" + stderr));

      String downloaded = downloadRoot.createDownload(args[6]).getLocalValue().blockingGet(TIMEOUT_SECONDS, TimeUnit.SECONDS);
      System.out.println("downloaded: " + downloadRoot.getRemoteRoot() + "/" + args[6] + " -> " + downloaded);
      try (var files = Files.walk(Path.of(downloaded))) {
        for (Path file : (Iterable<Path>)files.filter(Files::isRegularFile)::iterator) {
          System.out.println("  " + file + ": " + Files.readString(file).trim());
        }
      }

      int localPort = localPortForTarget.blockingGet(TIMEOUT_SECONDS, TimeUnit.SECONDS);
      System.out.println("local port " + localPort + " -> target port " + targetPort + " answers: " + readLine("127.0.0.1", localPort));
      HostPort targetHostPort = targetHostPortForLocal.blockingGet(TIMEOUT_SECONDS, TimeUnit.SECONDS);
      // The target is reached on its own host name, as in tries it is this machine.
      System.out.println("target " + targetHostPort + " -> local port " + localServer.getLocalPort() + " answers: " +
                         readLine(sshConfig.copyToCredentials().getHost(), targetHostPort.getPort()));

      environment.shutdown();
      Thread.sleep(500);
      String after;
      try {
        after = "still answers: " + readLine("127.0.0.1", localPort);
      }
      catch (Exception e) {
        after = "closed (" + e.getClass().getSimpleName() + ")";
      }
      System.out.println("after shutdown, local port " + localPort + ": " + after);
    }

    SshTargetEnvironmentConfiguration unknown = type.createDefaultConfig();
    unknown.setDisplayName("with no SSH configuration");
    TargetEnvironmentFactory unknownFactory = type.createEnvironmentFactory(project, unknown);
    try {
      unknownFactory.prepareRemoteEnvironment(unknownFactory.createRequest(), new EmptyProgressIndicator());
    }
    catch (IllegalStateException e) {
      System.out.println("a target with no SSH configuration: " + e.getMessage());
    }
  }

  /**
   * ssh-temp-root <host> <port> <user> <password>: makes the target's temporary files root on the target,
   * saves the state and loads it into a new configuration; then shows that a cancelled run, or no SSH
   * configuration, keeps the old value.
   */
  private static void temporaryFilesRoot(String[] args) throws Exception {
    SshConfig sshConfig = addSshConfig(args);
    Project project = Main.openProject(new File(".").getAbsoluteFile());
    SshTargetType type = new SshTargetType();
    SshTargetEnvironmentConfiguration config = createTarget(type, sshConfig);
    config.generateTemporaryFilesRoot(project, new EmptyProgressIndicator());
    System.out.println("temporary files root: " + config.getTemporaryFilesRoot());

    SshTargetEnvironmentConfiguration loaded = type.createDefaultConfig();
    type.createSerializer(loaded).loadState(config.getState());
    System.out.println("loaded back: ssh config " + loaded.findSshConfig(project).getName() + ", temporary files root " + loaded.getTemporaryFilesRoot());

    EmptyProgressIndicator cancelled = new EmptyProgressIndicator();
    cancelled.cancel();
    config.generateTemporaryFilesRoot(project, cancelled);
    System.out.println("cancelled: temporary files root stays " + config.getTemporaryFilesRoot());
    config.setSshConfig(null);
    config.generateTemporaryFilesRoot(project, new EmptyProgressIndicator());
    System.out.println("no ssh config: temporary files root stays " + config.getTemporaryFilesRoot());
  }

  /**
   * ssh-introspect <host> <port> <user> <password> [variable] [script...]: asks the target for its platform,
   * a variable from the login shell (default HOME) and the script's output (default pwd), printing what
   * the text provider hears.
   */
  private static void introspect(String[] args) throws Exception {
    SshConfig sshConfig = addSshConfig(args);
    ConnectionBuilder connectionBuilder = RemoteCredentialsUtil.connectionBuilder(sshConfig.copyToCredentials());
    SshTargetIntrospectable introspectable = new SshTargetIntrospectable(connectionBuilder, new SshTargetIntrospectable.TextProvider() {
      @Override
      public void printlnText(@NotNull String text) {
        System.out.println("  [text] " + text);
      }

      @Override
      public void printlnSystemText(@NotNull String text) {
        System.out.println("  [system] " + text);
      }

      @Override
      public void printlnError(@NotNull String text) {
        System.out.println("  [error] " + text);
      }
    });
    System.out.println("platform: " + introspectable.getTargetPlatform().get(TIMEOUT_SECONDS, TimeUnit.SECONDS).getPlatform());
    String variable = args.length > 4 ? args[4] : "HOME";
    System.out.println(variable + ": " + introspectable.promiseEnvironmentVariable(variable).get(TIMEOUT_SECONDS, TimeUnit.SECONDS));
    List<String> script = args.length > 5 ? new ArrayList<>(Arrays.asList(args).subList(5, args.length)) : new ArrayList<>(List.of("pwd"));
    ProcessOutput output = introspectable.promiseExecuteScript(script).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    System.out.println("script " + script + " exited with " + output.getExitCode() + ": " + output.getStdout());
  }

  /**
   * ssh-settings <host> <port> <user> <password> [seconds]: shows the SSH target's settings screen for a
   * target pointed at the server, with the same server under a second user as another SSH configuration; OK
   * applies the pick. With seconds, the second is picked in the combo and OK is pressed after that time.
   */
  private static void settings(String[] args) throws Exception {
    SshConfig sshConfig = addSshConfig(args);
    SshConfig second = addSshConfig(new String[]{args[0], args[1], args[2] + "2", args[3]});
    Project project = Main.openProject(new File(".").getAbsoluteFile());
    SshTargetType type = new SshTargetType();
    SshTargetEnvironmentConfiguration config = createTarget(type, sshConfig);
    SshTargetConfigurable configurable = type.createConfigurable(project, config);
    SwingUtilities.invokeAndWait(() -> {
      JDialog dialog = new JDialog((JDialog)null, configurable.getDisplayName(), true);
      JButton ok = new JButton("OK");
      JButton cancel = new JButton("Cancel");
      ok.addActionListener(e -> {
        configurable.apply();
        dialog.dispose();
      });
      cancel.addActionListener(e -> dialog.dispose());
      JPanel buttons = new JPanel();
      buttons.add(ok);
      buttons.add(cancel);
      JComponent component = configurable.createComponent();
      dialog.getContentPane().add(component, BorderLayout.CENTER);
      dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
      configurable.reset();
      System.out.println("shown: " + configurable.getDisplayName() + " settings, modified: " + configurable.isModified());
      if (args.length > 4) {
        for (Component child : component.getComponents()) {
          if (child instanceof JComboBox) ((JComboBox<?>)child).setSelectedItem(second.getName());
        }
        System.out.println("picked: " + second.getName() + ", modified: " + configurable.isModified());
        Timer timer = new Timer(Integer.parseInt(args[4]) * 1000, e -> ok.doClick());
        timer.setRepeats(false);
        timer.start();
      }
      dialog.pack();
      dialog.setLocationRelativeTo(null);
      dialog.setVisible(true);
    });
    SshConfig picked = config.findSshConfig(project);
    System.out.println("target's SSH configuration: " + (picked == null ? "none" : picked.getName()));
  }

  /** A server on a free local port that writes the line to each connection. */
  @NotNull
  private static ServerSocket startLineServer(@NotNull String line) throws Exception {
    ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread(() -> {
      while (!server.isClosed()) {
        try (Socket socket = server.accept(); PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
          out.println(line);
        }
        catch (Exception ignored) {
        }
      }
    }, "line server");
    thread.setDaemon(true);
    thread.start();
    return server;
  }

  @NotNull
  private static String readLine(@NotNull String host, int port) throws Exception {
    try (Socket socket = new Socket(host, port)) {
      socket.setSoTimeout(TIMEOUT_SECONDS * 1000);
      String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
      if (line == null) throw new java.io.EOFException("connection closed with no answer");
      return line;
    }
  }
}
