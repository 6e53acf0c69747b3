// The start: plays the host's part and no more. It opens a project on a folder, registers the
// plug-ins' services and components as their descriptors would (each made on first use), and runs
// one job per subcommand with the arguments from the command line. See README.md for each subcommand.
package example;

import com.intellij.openapi.project.impl.ProjectImpl;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public final class Main {
  public interface Job {
    void run(String[] args) throws Exception;
  }

  private static final Map<String, Job> ourJobs = new TreeMap<>();

  static {
    BddJobs.register();
    NodeJobs.register();
    DeployJobs.register();
    ConfigJobs.register();
    NotifyJobs.register();
    CreateProjectJobs.register();
    SshJobs.register();
    RemoteBrowserJobs.register();
  }

  private Main() {
  }

  public static void register(String name, Job job) {
    ourJobs.put(name, job);
  }

  /** Opens a project on the folder, with the plug-ins' project services registered. */
  public static ProjectImpl openProject(File folder) {
    folder.mkdirs();
    return new ProjectImpl(folder.getAbsoluteFile(), false);
  }

  public static void main(String[] args) throws Exception {
    Job job = args.length == 0 ? null : ourJobs.get(args[0]);
    if (job == null) {
      System.out.println("usage: <subcommand> [arguments]; subcommands: " + String.join(", ", ourJobs.keySet()));
      System.exit(2);
    }
    job.run(Arrays.copyOfRange(args, 1, args.length));
    System.exit(0);
  }
}
