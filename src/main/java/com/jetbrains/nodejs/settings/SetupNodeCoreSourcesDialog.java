package com.jetbrains.nodejs.settings;

import com.google.common.collect.Lists;
import com.intellij.ide.scriptingContext.ScriptingLibraryMappings;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.library.JSLibraryType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.impl.libraries.LibraryEx;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.roots.libraries.LibraryType;
import com.intellij.openapi.roots.libraries.scripting.ScriptingLibraryModel;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;
import com.intellij.util.ThrowableConsumer;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import com.jetbrains.nodejs.NodeJSBundle;
import com.jetbrains.nodejs.NodeJSSupportSettings;
import com.jetbrains.nodejs.boilerplate.BoilerplateUiUtils;
import com.jetbrains.nodejs.util.NodeUiUtil;
import com.jetbrains.nodejs.util.tar.TarEntry;
import com.jetbrains.nodejs.util.tar.TarInputStream;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SetupNodeCoreSourcesDialog extends DialogWrapper {
  private static final Logger LOG = Logger.getInstance(SetupNodeCoreSourcesDialog.class);
  /**
   * Tar entry names always use '/', whatever the platform, so entry paths are split on this
   * character and not on File.separator.
   */
  private static final char PATH_SEPARATOR = '/';

  private final Project myProject;
  private final JComponent myCenterPanel;
  private final IdeaModuleSelector myIdeaModuleSelector;
  private final String myNodeVersion;
  private final String myLibraryName;
  /**
   * Null when the dependency manager found no old library names at construction time, so every use
   * must check for null first.
   */
  private final JCheckBox myRemoveNeedlessDependencies;
  private final NeedlessLibraryDependencyManager myDependencyManager;
  private final NodeSourceArchiveLocationUI myArchiveLocationUI;

  public SetupNodeCoreSourcesDialog(@NotNull Project project, @NotNull String nodeVersion) {
    super(project);
    myProject = project;
    myNodeVersion = nodeVersion;
    myLibraryName = NodeSettingsUtil.getCoreLibraryName(nodeVersion);
    setTitle(NodeJSBundle.message("settings.nodejs.core_library.setup_dialog.title", nodeVersion));
    myIdeaModuleSelector = new IdeaModuleSelector(project, nodeVersion);
    myDependencyManager = new NeedlessLibraryDependencyManager(project, myLibraryName);
    // The checkbox is shown only when there is something to remove, and it starts selected, so
    // removal is the default.
    if (!myDependencyManager.getNeedlessLibraryNames().isEmpty()) {
      myRemoveNeedlessDependencies = new JCheckBox("Remove old dependencies on Node.js core libraries");
      myRemoveNeedlessDependencies.setSelected(true);
    } else {
      myRemoveNeedlessDependencies = null;
    }
    final JPanel usageScopePanel = createUsageScopePanel(myIdeaModuleSelector, myRemoveNeedlessDependencies);
    usageScopePanel.setBorder(IdeBorderFactory.createTitledBorder("Usage Scope", true));
    myArchiveLocationUI = new NodeSourceArchiveLocationUI(nodeVersion, getOKAction());
    myCenterPanel = NodeUiUtil.newVerticalPanelOfLeftAlignedChildren(myArchiveLocationUI.getComponent(), usageScopePanel);
    setOKButtonText("Configure");
    // init() must come after myCenterPanel is assigned, because DialogWrapper.init calls
    // createCenterPanel, which returns that field.
    init();
  }

  /**
   * Stacks the module selector and, when present, the removal checkbox, with a 10-pixel strut
   * between them; a null checkbox yields a panel holding only the selector.
   */
  private static JPanel createUsageScopePanel(@NotNull IdeaModuleSelector ideaModuleSelector, @Nullable JCheckBox removeNeedlessDependencies) {
    final Collection<Component> components = Lists.newArrayList();
    components.add(ideaModuleSelector.getComponent());
    if (removeNeedlessDependencies != null) {
      components.add(Box.createVerticalStrut(10));
      components.add(removeNeedlessDependencies);
    }
    return BoilerplateUiUtils.newVerticalPanel(0, components.toArray(new Component[components.size()]));
  }

  @Override
  protected ValidationInfo doValidate() {
    // DialogWrapper treats a null ValidationInfo as valid input.
    return myArchiveLocationUI.validate();
  }

  @Override
  protected JComponent createCenterPanel() {
    return myCenterPanel;
  }

  @Override
  protected void doOKAction() {
    // The superclass closes the dialog with the OK exit code first, so the setup below runs after
    // the dialog is gone and reports problems through its own error dialog.
    super.doOKAction();
    // The synchronous progress run and the write actions that follow are expected on the event
    // dispatch thread.
    ApplicationManager.getApplication().assertIsDispatchThread();
    configureSources();
  }

  /**
   * Steps run in a fixed order: extract, create the library, remove old dependencies, then clean
   * content roots. An exception in any step skips all later ones.
   */
  private void configureSources() {
    try {
      final SourcesArchiveInfo info = myArchiveLocationUI.getSourceArchiveInfo();
      // The Boolean result is ignored; the call only blocks until extraction is finished, so
      // createNodeCoreLibrary sees the files it wrote.
      runProcessWithProgressSynchronously(new ThrowableComputable<Boolean, Exception>() {
        @Override
        public Boolean compute() throws Exception {
          final ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();

          indicator.setText("Unpacking Node.js core library from " + info.getSourcesTarGz().getName() + " ...");
          unTarJavaScriptSources(info);

          // Library creation itself happens after this task returns, in a write action outside the
          // progress run.
          indicator.setText("Creating Node.js Core Library ...");
          return true;
        }
      });
      createNodeCoreLibrary(info.getExtractToDir());
      if (myRemoveNeedlessDependencies != null && myRemoveNeedlessDependencies.isSelected()) {
        myDependencyManager.removeNeedlessUsageScope();
      }
      cleanOldContentRoots();
    } catch (Exception e) {
      LOG.info("Can't configureSources", e);
      String message = "Can't set up " + myLibraryName + ".";
      // Only IOException messages reach the user, for example "Can't set up
      // <library>.\n<message>"; for other exceptions only the generic first line is shown.
      if (e instanceof IOException) {
        message += "\n" + e.getMessage();
      }
      Messages.showErrorDialog(myProject, message, getTitle());
    }
  }

  /**
   * Removes content roots equal to the node path saved in NodeJSSupportSettings and then clears
   * that setting, so a later run returns early at the empty-path check.
   */
  private void cleanOldContentRoots() {
    final NodeJSSupportSettings oldSettings = NodeJSSupportSettings.getInstance(myProject);
    final String oldNodePath = oldSettings.getNodePath();
    if (StringUtil.isEmpty(oldNodePath)) {
      return;
    }

    final Runnable task = new Runnable() {
      @Override
      public void run() {
        // VirtualFile.getPath uses forward slashes, so the saved path is converted to that form
        // before comparing.
        final String fixedOldNodePath = FileUtil.toSystemIndependentName(oldNodePath);
        final Module[] modules = ModuleManager.getInstance(myProject).getModules();
        for (Module module : modules) {
          final ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
          final ModifiableRootModel modifiableModel = rootManager.getModifiableModel();
          // Only the first matching root per module is removed. The loop stops because the model
          // has just been committed; a model with no matching root is disposed.
          boolean committed = false;
          for (ContentEntry contentEntry : rootManager.getContentEntries()) {
            final VirtualFile contentRoot = contentEntry.getFile();
            if (contentRoot != null && contentRoot.getPath().equals(fixedOldNodePath)) {
              modifiableModel.removeContentEntry(contentEntry);
              modifiableModel.commit();
              committed = true;
              break;
            }
          }
          if (!committed) {
            modifiableModel.dispose();
          }
        }
      }
    };
    ApplicationManager.getApplication().runWriteAction(task);
    // Cleared after the write action finishes, even in modules where no root matched.
    oldSettings.setNodePath("");
  }

  /**
   * Converts every extracted .js file to a VirtualFile and replaces any existing library of the
   * same name with one built from those files. For each module picked in the selector, it then
   * associates the library with each content root and adds an order entry for the matching
   * library-table entry if that entry is missing.
   */
  private void createNodeCoreLibrary(@NotNull final File extractedFilesRootDir) {
    final Runnable task = new Runnable() {
      @Override
      public void run() {
        final JSLibraryManager libraryManager = ServiceManager.getService(myProject, JSLibraryManager.class);
        final List<File> jsFiles = listFilesRecursively(extractedFilesRootDir);
        final List<VirtualFile> vFiles = Lists.newArrayList();
        for (File file : jsFiles) {
          VirtualFile vf = LocalFileSystem.getInstance().findFileByIoFile(file);
          if (vf == null) {
            // Freshly extracted files may not be known to the virtual file system yet, so a
            // refresh is tried; files still not found are logged and left out of the library.
            vf = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
            if (vf == null) {
              LOG.info("Can't find VirtualFile: LocalFileSystem.refreshAndFindFileByIoFile(" + file + ") failed");
            }
          }
          if (vf != null) {
            vFiles.add(vf);
          }
        }
        // An existing library of the same name is removed first, so the new one holds only the
        // files from this extraction.
        ScriptingLibraryModel libraryModel = libraryManager.getLibraryByName(myLibraryName);
        if (libraryModel != null) {
          libraryManager.removeLibrary(libraryModel);
        }
        libraryModel = libraryManager.createLibrary(myLibraryName,
                                                    VfsUtil.toVirtualFileArray(vFiles),
                                                    VirtualFile.EMPTY_ARRAY,
                                                    ArrayUtil.EMPTY_STRING_ARRAY);
        libraryModel.setFrameworkDescriptor(new ScriptingFrameworkDescriptor("Node.js Core Library", myNodeVersion));
        libraryManager.commitChanges();
        LOG.info("Library '" + libraryModel.getName() + "' created.");
        // The lookup runs after commitChanges, so it searches the table as just committed; if
        // nothing matches, no module dependency is added.
        final Library originalLibrary = findOriginalLibrary(libraryManager.getLibraryTable(), myLibraryName);
        for (Module module : myIdeaModuleSelector.getAssociatedModules()) {
          final ScriptingLibraryMappings libraryMappings = ServiceManager.getService(myProject, JSLibraryMappings.class);
          final ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
          final VirtualFile[] roots = moduleRootManager.getContentRoots();
          for (VirtualFile root : roots) {
            libraryMappings.associate(root, libraryModel.getName(), false);
            LOG.info("Library '" + libraryModel.getName() + "' associated with " + root);
          }
          if (originalLibrary != null) {
            final ModuleRootManager rootManager = ModuleRootManager.getInstance(module);
            // Skips modules that already depend on the library, so repeated setup does not add
            // duplicate order entries.
            if (!doesModuleHaveDependency(rootManager, originalLibrary)) {
              ModifiableRootModel model = rootManager.getModifiableModel();
              model.addLibraryEntry(originalLibrary);
              model.commit();
            }
          }
        }
      }
    };

    ApplicationManager.getApplication().runWriteAction(task);
  }

  @Nullable
  private static Library findOriginalLibrary(@NotNull LibraryTable libraryTable, @NotNull String libraryName) {
    for (Library library : libraryTable.getLibraries()) {
      if (library instanceof LibraryEx) {
        final LibraryType libType = ((LibraryEx)library).getType();
        if (libType != null && libType.equals(JSLibraryType.getInstance()) && libraryName.equals(library.getName())) {
          return library;
        }
      }
    }
    return null;
  }

  /**
   * Compares the library behind each LibraryOrderEntry using equals; entries whose library is null
   * never match.
   */
  private static boolean doesModuleHaveDependency(@NotNull ModuleRootManager rootManager, @NotNull Library library) {
    final OrderEntry[] orderEntries = rootManager.getOrderEntries();
    for (OrderEntry orderEntry : orderEntries) {
      if (orderEntry instanceof LibraryOrderEntry) {
        final LibraryOrderEntry libraryOrderEntry = (LibraryOrderEntry)orderEntry;
        final Library moduleLibrary = libraryOrderEntry.getLibrary();
        if (moduleLibrary != null && moduleLibrary.equals(library)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returning true from the processor keeps the walk going; only regular files ending in ".js" are
   * collected, in the order the walk visits them.
   */
  private static List<File> listFilesRecursively(@NotNull File dir) {
    final List<File> result = Lists.newArrayList();
    FileUtil.processFilesRecursively(dir, new Processor<File>() {
      @Override
      public boolean process(File file) {
        if (file.isFile() && file.getName().endsWith(".js")) {
          result.add(file);
        }
        return true;
      }
    });
    return result;
  }

  /**
   * The stream is closed even when the consumer throws, and the file when it is no gzip archive.
   * Exceptions from opening the file and from the consumer both propagate.
   */
  private static <E extends Throwable> void doWithTarInputStream(@NotNull File tarGzFile,
                                                                 @NotNull ThrowableConsumer<TarInputStream, E> consumer) throws E, IOException {
    final FileInputStream fileStream = new FileInputStream(tarGzFile);
    final TarInputStream stream;
    try {
      // A file that is not gzip makes this constructor throw, and at that point only the raw file
      // stream is open, so it alone is closed.
      stream = new TarInputStream(new GZIPInputStream(new BufferedInputStream(fileStream)));
    }
    catch (IOException e) {
      fileStream.close();
      throw e;
    }
    try {
      consumer.consume(stream);
    } finally {
      stream.close();
    }
  }

  private <T, E extends Exception> T runProcessWithProgressSynchronously(@NotNull ThrowableComputable<T, E> process) throws E {
    return ProcessRunHelper.runProcessWithProgressSynchronously(myProject, getTitle(), process);
  }

  /**
   * True when every entry's first path segment is the same. For example, "node-v0.10.0/lib/fs.js"
   * and "node-v0.10.0/src/node.cc" give true, and adding "README" gives false. An archive with no
   * entries also gives true, because the loop body never runs.
   */
  public static boolean isSingleTopLevelDir(@NotNull File tarGzFile) throws IOException {
    final Ref<Boolean> result = Ref.create(false);
    doWithTarInputStream(tarGzFile, new ThrowableConsumer<TarInputStream, IOException>() {
      @Override
      public void consume(TarInputStream stream) throws IOException {
        String singleTopLevelDirName = null;
        TarEntry tarEntry;
        while ((tarEntry = stream.getNextEntry()) != null) {
          final String name = tarEntry.getName();
          // Appending '/' guarantees a match, so a name with no separator yields the whole name:
          // "README" becomes "README/", the index is 6, and the segment is "README".
          int ind = (name + PATH_SEPARATOR).indexOf(PATH_SEPARATOR);
          final String topLevelFileName = name.substring(0, ind);
          if (singleTopLevelDirName == null) {
            singleTopLevelDirName = topLevelFileName;
          }
          else if (!singleTopLevelDirName.equals(topLevelFileName)) {
            result.set(false);
            // Returning early leaves the result at its initial false.
            return;
          }
        }
        result.set(true);
      }
    });
    return result.get();
  }

  /**
   * Canonical paths resolve ".." and symbolic links before comparing. A separator is appended to
   * the base so that a sibling such as "/a/src2/x.js" is not taken to lie inside "/a/src".
   */
  private static boolean isInsideDir(@NotNull File dir, @NotNull File file) throws IOException {
    final String basePath = dir.getCanonicalPath();
    final String filePath = file.getCanonicalPath();
    return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
  }

  private static void unTarJavaScriptSources(@NotNull final SourcesArchiveInfo info) throws IOException {
    File[] children = info.getExtractToDir().listFiles();
    for (File file : FileUtil.notNullize(children)) {
      FileUtil.delete(file);
    }

    Boolean singleTopLevelDirHolder = info.isSingleTopLevelDir();
    if (singleTopLevelDirHolder == null) {
      singleTopLevelDirHolder = isSingleTopLevelDir(info.getSourcesTarGz());
    }
    final boolean singleTopLevelDir = singleTopLevelDirHolder;

    doWithTarInputStream(info.getSourcesTarGz(), new ThrowableConsumer<TarInputStream, IOException>() {
      @Override
      public void consume(TarInputStream tarInputStream) throws IOException {
        final File extractToDir = info.getExtractToDir();
        TarEntry entry;
        while ((entry = tarInputStream.getNextEntry()) != null) {
          if (entry.isDirectory()) {
            continue;
          }
          final String name = entry.getName();
          String refinedName = null;
          // Strips the first segment: "node-v0.10.0/lib/fs.js" becomes "lib/fs.js". A name without
          // '/' or starting with '/' gives an index of 0 or less, leaves refinedName null, and the
          // entry is skipped.
          if (singleTopLevelDir) {
            final int ind = name.indexOf(PATH_SEPARATOR);
            if (ind > 0) {
              refinedName = name.substring(ind + 1);
            }
          } else {
            refinedName = name;
          }

          // For example, "lib/internal/util.js" has its last '/' at index 12, so it is written as
          // util.js inside extractToDir/lib/internal.
          if (refinedName != null && refinedName.startsWith("lib/") && refinedName.endsWith(".js")) {
            final int lastInd = refinedName.lastIndexOf(PATH_SEPARATOR);
            if (lastInd > 0) {
              final File dir = new File(extractToDir, refinedName.substring(0, lastInd));
              final File out = new File(dir, refinedName.substring(lastInd + 1));
              // Entries whose resolved path escapes the extract directory, such as
              // "lib/../../x.js", are logged and not written.
              if (!isInsideDir(extractToDir, out)) {
                LOG.info("Skipping archive entry outside of " + extractToDir + ": " + name);
                continue;
              }
              // If the directory cannot be created, the entry is skipped without any message.
              if (dir.isDirectory() || dir.mkdirs()) {
                final OutputStream outputStream = new FileOutputStream(out);
                try {
                  tarInputStream.copyEntryContents(outputStream);
                } finally {
                  outputStream.close();
                }
                // The extracted file is marked read-only after writing; the next run removes the
                // whole directory contents before extracting again.
                out.setReadOnly();
              }
            }
          }
        }
      }
    });
  }
}
