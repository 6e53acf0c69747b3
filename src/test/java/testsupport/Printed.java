package testsupport;

import example.Main;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs a job of the start and returns what it printed; the output is printed too. */
public final class Printed {
  private Printed() {
  }

  public static String run(Main.Job job, String... args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      job.run(args);
    }
    finally {
      System.setOut(out);
    }
    out.print(buffer);
    return buffer.toString();
  }
}
