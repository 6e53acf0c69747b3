package testsupport;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * The SSH and SFTP server for tests and tries: 127.0.0.1, password login, commands run by /bin/sh,
 * forwarding allowed. Run its main to keep one up for the start: arguments are port (0: any), user, password.
 */
public final class LoopbackSshServer implements AutoCloseable {
  private final SshServer myServer;

  public LoopbackSshServer(int port, String user, String password) throws IOException {
    myServer = SshServer.setUpDefaultServer();
    myServer.setHost("127.0.0.1");
    myServer.setPort(port);
    File keyFile = Files.createTempFile("loopback-ssh", ".ser").toFile();
    keyFile.delete();
    keyFile.deleteOnExit();
    myServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(keyFile.toPath()));
    myServer.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
    myServer.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
    myServer.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
    myServer.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
    myServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    myServer.start();
  }

  public int getPort() {
    return myServer.getPort();
  }

  /** The sessions open now. */
  public int getSessionCount() {
    return myServer.getActiveSessions().size();
  }

  @Override
  public void close() throws IOException {
    myServer.stop(true);
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
    LoopbackSshServer server = new LoopbackSshServer(port, args.length > 1 ? args[1] : "user", args.length > 2 ? args[2] : "secret");
    System.out.println("SSH server on 127.0.0.1:" + server.getPort());
    Thread.currentThread().join();
  }
}
