/*
 * Drives the remote browser jobs against a loopback SSH server rooted in srv under each test's
 * temp folder, with the project folder beside it. srv lays out files whose content is their own
 * relative path, so a later read shows whether a file moved or stayed. args puts the project
 * folder in front of each job's own arguments and the connection settings behind them. Jobs print
 * what they do, and Printed.run returns that text for the assertions. Other tests drive the tree's
 * paste provider, the terminal action and the move dialog directly.
 */
package remotebrowser;

import com.intellij.ide.PasteProvider;
import com.intellij.ide.PsiCopyPasteManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.jetbrains.plugins.remotesdk.console.RunSshConsoleInFileAction;
import com.jetbrains.plugins.webDeployment.actions.WebDeploymentDataKeys;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.MoveMessageDialog;
import example.RemoteBrowserJobs;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.VFS;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testsupport.LoopbackSshServer;
import testsupport.Printed;
import webdeployment.BehindLicenceCheck;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs a to c through the start against the loopback server, behind the licence check, and the rules they rest on. */
class RemoteBrowserTest {
  private static LoopbackSshServer ourServer;
  @TempDir Path myDir;

  @BeforeAll
  static void start() throws Exception {
    ourServer = new LoopbackSshServer(0, "user", "secret");
    BehindLicenceCheck.install();
  }

  @AfterAll
  static void stop() throws Exception {
    ourServer.close();
  }

  /**
   * A path ending in / makes a folder. Any other path makes a file that holds its own path, so
   * a/one.txt holds a/one.txt, and missing parents are created. The absolute path comes back with
   * no trailing slash.
   */
  private String srv(String path) throws Exception {
    File file = myDir.resolve("srv/" + path).toFile();
    if (path.endsWith("/")) file.mkdirs();
    else Files.writeString(Files.createDirectories(file.toPath().getParent()).resolve(file.getName()), path);
    return file.getPath().replaceAll("/$", "");
  }

  /**
   * The project folder comes first, then the job's own arguments, then host, port, user, password
   * and the srv root.
   */
  private String[] args(String... args) {
    List<String> all = new ArrayList<>(List.of(myDir.resolve("project").toString()));
    all.addAll(List.of(args));
    all.addAll(List.of("host=127.0.0.1", "port=" + ourServer.getPort(), "user=user", "password=secret", "root=" + myDir.resolve("srv")));
    return all.toArray(new String[0]);
  }

  @Test
  void cutAndPasteMovesOnTheServerOnce() throws Exception {
    String one = srv("a/one.txt"), two = srv("a/two.txt"), b = srv("b/");
    String output = Printed.run(RemoteBrowserJobs::move, args(one, two, "to=" + b));
    // Two items give a counted title. The file names then follow, indented by four spaces, and
    // after a cut the clipboard no longer allows a paste.
    assertTrue(output.contains("Move 2 items to"), output);
    assertTrue(new File(b, "one.txt").isFile() && new File(b, "two.txt").isFile());
    assertFalse(new File(one).exists());
    assertTrue(output.contains("    one.txt\n    two.txt\nPaste still enabled: false"), output);
  }

  @Test
  void copyAndPasteKeepsTheSource() throws Exception {
    String one = srv("a/one.txt"), b = srv("b/");
    String output = Printed.run(RemoteBrowserJobs::move, args(one, "to=" + b, "copy=yes"));
    // copy=yes gives a one-item title that names the source, and the source stays in place.
    assertTrue(output.contains("Move file | [" + one + "]"), output);
    assertTrue(new File(one).isFile() && new File(b, "one.txt").isFile());
  }

  @Test
  void pasteOfItemsIntoTheirOwnFolderFailsAndKeepsThem() throws Exception {
    String one = srv("a/one.txt"), inner = srv("a/sub/inner.txt"), keep = srv("b/keep.txt");
    String a = new File(one).getParent(), b = new File(keep).getParent();
    // Moving a/one.txt and a/sub into a, and copying b/keep.txt into b, both target the items' own
    // folder. Each file keeps the content srv wrote, and both jobs report the failure.
    String moved = Printed.run(RemoteBrowserJobs::move, args(one, new File(inner).getParent(), "to=" + a));
    String copied = Printed.run(RemoteBrowserJobs::move, args(keep, "to=" + b, "copy=yes"));
    assertEquals(List.of("a/one.txt", "a/sub/inner.txt", "b/keep.txt"),
                 List.of(Files.readString(Path.of(one)), Files.readString(Path.of(inner)), Files.readString(Path.of(keep))));
    assertTrue(moved.contains("Move 2 items failed: Could not rename") && copied.contains("failed: Could not copy"), moved + copied);
  }

  @Test
  void pasteFromTheProjectUploadsIntoTheFolder() throws Exception {
    Files.createDirectories(myDir.resolve("project/css"));
    Files.writeString(myDir.resolve("project/css/s.css"), "c");
    String b = srv("b/");
    // css is relative to the project folder. cut=yes makes the paste a cut, so the folder is
    // uploaded into b and paste is disabled afterwards.
    String output = Printed.run(RemoteBrowserJobs::paste, args("css", "to=" + b, "cut=yes"));
    assertTrue(output.contains("Upload folder | [" + myDir.resolve("project/css") + "]"), output);
    assertEquals("c", Files.readString(Path.of(b, "css/s.css")));
    assertTrue(output.contains("Paste still enabled: false"), output);
  }

  @Test
  void terminalOpensInTheSelectedFolderOnSftpOnly() throws Exception {
    String b = srv("b/");
    // The folder followed by a newline in the output shows the terminal opened there.
    // access=in-place disables the action, and so does an event whose data context returns null
    // for every key.
    assertTrue(Printed.run(RemoteBrowserJobs::terminal, args(b)).contains(b + "\n"));
    assertTrue(Printed.run(RemoteBrowserJobs::terminal, args(b, "access=in-place")).contains("Action disabled"));
    Presentation presentation = new Presentation();
    new RunSshConsoleInFileAction().update(new AnActionEvent(Map.of()::get, "", presentation));
    assertFalse(presentation.isEnabled());
  }

  @Test
  void pasteFromTheProjectIsDisabledForOtherElementsFilesAndTargets() throws Exception {
    srv("a/one.txt");
    // The tree is opened directly so its paste provider can be asked with varying clipboard
    // contents and selections; its connection is released at the end.
    ServerTree tree = RemoteBrowserJobs.openTree(myDir.resolve("project").toFile(), Map.of(
      "port", "" + ourServer.getPort(), "user", "user", "password", "secret", "root", myDir.resolve("srv").toString()));
    File file = myDir.resolve("project/index.html").toFile();
    Files.writeString(file.toPath(), "hi");
    PasteProvider paste = PlatformDataKeys.PASTE_PROVIDER.getData(tree::getData);
    PsiElement local = RemoteBrowserJobs.projectViewElement(tree.getProject(), new VirtualFile(file));
    // A file that reports it is not in the local file system.
    VirtualFile remote = new VirtualFile(file) {
      @Override
      public boolean isInLocalFileSystem() {
        return false;
      }
    };
    // Only the first case, a single element of the tree's own project, should enable paste. An
    // extra element that yields nothing, an element from another project, or a file outside the
    // local file system each disable it.
    PsiElement[][] cases = {
      {local},
      {local, () -> null},
      {RemoteBrowserJobs.projectViewElement(new ProjectImpl(myDir.toFile(), false), new VirtualFile(file))},
      {RemoteBrowserJobs.projectViewElement(tree.getProject(), remote)},
    };
    List<Boolean> enabled = new ArrayList<>();
    for (PsiElement[] elements : cases) {
      PsiCopyPasteManager.getInstance().setElements(elements, true);
      RemoteBrowserJobs.select(tree, List.of(myDir.resolve("srv/a").toString()));
      enabled.add(paste.isPasteEnabled(tree::getData));
    }
    // A selection that mixes the folder with a file inside it also disables paste, which gives the
    // fifth false.
    RemoteBrowserJobs.select(tree, List.of(myDir.resolve("srv/a").toString(), myDir.resolve("srv/a/one.txt").toString()));
    enabled.add(paste.isPasteEnabled(tree::getData));
    assertEquals(List.of(true, false, false, false, false), enabled);
    // A data context holding only the selected nodes disables paste.
    assertFalse(paste.isPasteEnabled(Map.of(WebDeploymentDataKeys.SERVER_NODES.getName(), tree.getSelectedNodes())::get));
    tree.getConnection().release();
  }

  @Test
  void moveDialogNamesOneItemOrCountsSeveral() throws Exception {
    FileObject file = VFS.getManager().toFileObject(new File(srv("a/one.txt")));
    FileObject folder = file.getParent();
    WebServerConfig server = new WebServerConfig();
    // Sorting both sides makes the comparison ignore component order. One item is named in
    // brackets with Move file or Move folder, while two items are counted, as in Upload 2 items
    // to.
    assertEquals(sorted("[" + folder.getName().getPath() + "]", "Move file", "[" + file.getName().getPath() + "]", "To"),
                 texts(new MoveMessageDialog(null, List.of(file), folder, server, false, true)));
    assertEquals(sorted("[" + folder.getName().getPath() + "]", "Move folder", "[" + folder.getName().getPath() + "]", "To"),
                 texts(new MoveMessageDialog(null, List.of(folder), folder, server, true, true)));
    assertEquals(sorted("[" + folder.getName().getPath() + "]", "Upload 2 items to"),
                 texts(new MoveMessageDialog(null, List.of(file, folder), folder, server, true, false)));
  }

  /**
   * Copies the texts into a mutable list and sorts them by natural order, since sort(null) uses
   * Comparable.
   */
  private static List<String> sorted(String... texts) {
    List<String> list = new ArrayList<>(List.of(texts));
    list.sort(null);
    return list;
  }

  /**
   * Collects the dialog window's texts through RemoteBrowserJobs and sorts them in the same way
   * for comparison.
   */
  private static List<String> texts(MoveMessageDialog dialog) {
    List<String> texts = RemoteBrowserJobs.texts((Container)dialog.getWindow());
    texts.sort(null);
    return texts;
  }
}
