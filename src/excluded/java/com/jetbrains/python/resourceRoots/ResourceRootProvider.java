/*
 * Keeps the resource roots of a module's content entries for the Python module settings editor,
 * and leaves reading and writing those roots to subclasses through getResourceRoots and
 * setResourceRoots. reset loads the module's URL map into virtual file pointers grouped by the
 * matching editor content entry, and the editor works on that map through getRoots. isModified and
 * apply turn the map back into URLs, to compare with the module or to write to it.
 * getAllResourceRoots gathers the roots of every registered resource provider as file paths. The
 * static helpers rebuild the bundle keys for the name, description and group title from packed
 * character data, caching each decoded string on first use.
 */
package com.jetbrains.python.resourceRoots;

import com.google.common.collect.FluentIterable;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ui.configuration.actions.ContentEntryEditingAction;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.pointers.VirtualFilePointer;
import com.intellij.openapi.vfs.pointers.VirtualFilePointerManager;
import com.intellij.ui.JBColor;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.python.PythonProBundle;
import com.jetbrains.python.module.PyContentEntriesEditor;
import com.jetbrains.python.module.PyRootTypeProvider;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ResourceRootProvider extends PyRootTypeProvider {

  /**
   * Sixteen unmasked strings filled once by the static initializer; decode reads an entry by index
   * and never changes this array.
   */
  private static final String[] ENCODED_STRINGS;
  /**
   * Lazily filled cache parallel to ENCODED_STRINGS; a null slot means that entry has not been
   * decoded yet.
   */
  private static final String[] DECODED_STRINGS;

  static {
    final String[] strings = new String[16];
    // The first call returns the next free slot, so the second blob is appended after the first
    // one's chunks rather than overwriting them.
    int count = unpackStrings(strings, 0, "", (char) 21);
    unpackStrings(strings, count, "", (char) 5);
    ENCODED_STRINGS = strings;
    DECODED_STRINGS = new String[16];
  }

  /**
   * Edited state: each content entry maps to pointers for its resource roots, so a root follows
   * its file if the file moves while the editor is open.
   */
  private final MultiMap<ContentEntry, VirtualFilePointer> myRoots = new MultiMap<>();

  @Override
  public void reset(@NotNull Disposable parentDisposable,
                    PyContentEntriesEditor contentEntriesEditor,
                    @NotNull Module module) {
    // Clearing first means a reset always discards unsaved edits, even when the module reports no
    // roots and the method returns early.
    myRoots.clear();
    final MultiMap<String, String> resourceRoots = getResourceRoots(module);
    if (resourceRoots == null)
      return;
    for (String rootUrl : resourceRoots.keySet()) {
      // Keys are content-entry URLs and values are resource-root URLs; an entry is matched only by
      // exact URL equality, and roots whose entry is not open in the editor are dropped.
      final ContentEntry contentEntry = findContentEntry(rootUrl, contentEntriesEditor);
      if (contentEntry != null) {
        for (String resourceRootUrl : resourceRoots.get(rootUrl)) {
          // Each pointer is tied to parentDisposable, so it is released when the editor's
          // disposable is disposed.
          myRoots.putValue(contentEntry, VirtualFilePointerManager.getInstance().create(resourceRootUrl, parentDisposable, DUMMY_LISTENER));
        }
      }
    }
  }

  @Override
  public void apply(Module module) {
    // Writes the current edits as a content-entry URL to resource-root URLs map, built by
    // collectRootUrls.
    setResourceRoots(collectRootUrls(), module);
  }

  @Nullable
  @Override
  public CustomShortcutSet getShortcut() {
    // Alt+R toggles this root type in the content entries editor.
    return new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_MASK));
  }

  @Override
  public boolean isModified(Module module) {
    // When the module has no root map (null), the editor is reported unmodified whatever myRoots
    // holds, so apply is not offered.
    final MultiMap<String, String> resourceRoots = getResourceRoots(module);
    if (resourceRoots == null)
      return false;
    final MultiMap<String, String> foundRootUrls = collectRootUrls();
    // Keys are compared first and values per key, both ignoring order; for example, stored {A: [x,
    // y]} and edited {A: [y, x]} compare equal, while an extra key B returns true here.
    if (!Comparing.haveEqualElements(resourceRoots.keySet(), foundRootUrls.keySet()))
      return true;
    for (String rootUrl : resourceRoots.keySet()) {
      if (!Comparing.haveEqualElements(resourceRoots.get(rootUrl), foundRootUrls.get(rootUrl)))
        return true;
    }
    return false;
  }

  /**
   * Returns the field itself, not a copy, so edits made through it are what isModified and apply
   * later read.
   */
  public MultiMap<ContentEntry, VirtualFilePointer> getRoots() {
    return myRoots;
  }

  public static int counter = 0;

  @Override
  public Icon getIcon() {
    return AllIcons.Modules.ResourcesRoot;
  }

  @NotNull
  @Override
  public String getName() {
    return PythonProBundle.message(decode(1389997350 + 1323, -1389997350 - -7239, (int) 13534831940646L));
  }

  @NotNull
  @Override
  public String getDescription() {
    return PythonProBundle.message(decode(-357690030 - -19375, -357690030 - -20086, (int) 38817556744055L));
  }

  @NotNull
  @Override
  public String getRootsGroupTitle() {
    return PythonProBundle.message(decode(272625600 + 12802, 272625600 + 30454, (int) 72967472023479L));
  }

  /**
   * The same orange is used in both the light and the dark theme.
   */
  private static final JBColor rootsGroupColor = new JBColor(0xCE7D03, 0xCE7D03);

  @NotNull
  @Override
  public Color getRootsGroupColor() {
    return rootsGroupColor;
  }

  @Override
  public ContentEntryEditingAction createRootEntryEditingAction(JTree myTree,
                                                                Disposable parentDisposable,
                                                                PyContentEntriesEditor editor,
                                                                ModifiableRootModel model) {
    return new RootEntryEditingAction(myTree, parentDisposable, editor, model);
  }

  /**
   * Converts the pointers back to URLs keyed by their content entry's URL, which is the same shape
   * getResourceRoots returns, so the two can be compared directly.
   */
  private MultiMap collectRootUrls() {
    final MultiMap<String, String> result = new MultiMap<>();
    for (ContentEntry contentEntry : myRoots.keySet()) {
      final Collection<String> rootUrlCollection = new ArrayList<>();
      for (VirtualFilePointer pointer : myRoots.get(contentEntry)) {
        rootUrlCollection.add(pointer.getUrl());
      }
      result.put(contentEntry.getUrl(), rootUrlCollection);
    }
    return result;
  }

  @NotNull
  public static Set<String> getAllResourceRoots(@NotNull Module module) {
    final Set<String> resourceRoots = new HashSet<>();
    // EP_NAME lists all root type providers; only those that are ResourceRootProvider instances
    // are queried.
    for (ResourceRootProvider provider : FluentIterable.from(EP_NAME.getExtensionList()).filter(ResourceRootProvider.class).toList()) {
      final MultiMap<String, String> roots = provider.getResourceRoots(module);
      if (roots != null) {
        // Only the resource-root URLs (the values) are kept, converted to local paths;
        // content-entry keys are ignored, and a root listed by several providers appears once in
        // the set.
        resourceRoots.addAll(roots.values().stream().map(VfsUtilCore::urlToPath).collect(Collectors.toSet()));
      }
    }
    return resourceRoots;
  }

  @Nullable
  private static ContentEntry findContentEntry(String rootUrl, PyContentEntriesEditor editor) {
    // Linear scan of the editor's current content entries; returns null when no entry has exactly
    // this URL.
    for (ContentEntry contentEntry : editor.getContentEntries()) {
      if (contentEntry.getUrl().equals(rootUrl))
        return contentEntry;
    }
    return null;
  }

  @Nullable
  protected abstract MultiMap<String, String> getResourceRoots(Module module);

  /**
   * Receives the map built by collectRootUrls and stores it for the module.
   */
  protected abstract void setResourceRoots(MultiMap<String, String> resourceRoots, Module module);

  // Splits a packed blob into length-prefixed chunks and stores each unmasked chunk.
  private static int unpackStrings(String[] target, int count, String packed, char firstLength) {
    // Only the first chunk's length comes from the caller; each later chunk is preceded by one
    // character that holds its length. For example, firstLength 3 with "abc", (char) 2, "de"
    // yields "abc" and "de" and advances count by 2.
    int length = firstLength;
    int offset = 0;
    while (true) {
      target[count++] = unmask(packed.substring(offset, offset + length));
      offset += length;
      // Stops once the offset reaches the end of the blob, returning the next free slot in target.
      if (offset >= packed.length())
        return count;
      length = packed.charAt(offset);
      offset++;
    }
  }

  // XORs every character with a key that repeats every seven positions.
  private static String unmask(String chunk) {
    final char[] chars = chunk.toCharArray();
    int index = 0;
    do {
      // index % 7 keeps the key position within 0..6; position 8, for example, reuses the key for
      // position 1.
      chars[index] = (char) (chars[index] ^ maskKey(index % 7));
      index++;
    } while (index < chars.length);
    // Interned so that equal strings share one instance.
    return new String(chars).intern();
  }

  private static int maskKey(int position) {
    switch (position) {
      case 0: return 59;
      case 1: return 99;
      case 2: return 103;
      case 3: return 33;
      case 4: return 125;
      case 5: return 88;
      // The default branch serves position 6, the only value index % 7 produces that has no case
      // of its own.
      default: return 125;
    }
  }

  // Decodes a stored string once and caches the result.
  private static String decode(final int start, final int end, final int seed) {
    // The three call arguments combine into a 16-bit slot; callers must pass values that land in
    // 0..15, the size of both string arrays.
    final int index = (start ^ seed ^ 0x2677) & 0xffff;
    if (DECODED_STRINGS[index] == null) {
      final char[] chars = ENCODED_STRINGS[index].toCharArray();
      // The low byte of the entry's first character selects, through the substitution table, the
      // shift subtracted from both starting keys.
      final int shift = substitute(chars[0] & 0xff);
      final int srcOffset = end ^ seed;
      // Starting keys come from the low and high bytes of end ^ seed, each reduced by the shift
      // and wrapped back into 0..255 when negative.
      int decLower = (srcOffset & 0xff) - shift;
      if (decLower < 0)
        decLower += 256;
      int decUpper = ((srcOffset & 0xffff) >>> 8) - shift;
      if (decUpper < 0)
        decUpper += 256;
      // Even and odd positions use separate running keys; after each character its key rotates
      // right by 3 bits within a byte and mixes in the decoded character, so every result depends
      // on all earlier characters of the same parity.
      for (int decIndex = 0; decIndex < chars.length; decIndex++) {
        if (decIndex % 2 == 0) {
          chars[decIndex] = (char) (chars[decIndex] ^ decLower);
          decLower = ((decLower >>> 3 | decLower << 5) ^ chars[decIndex]) & 0xff;
        }
        else {
          chars[decIndex] = (char) (chars[decIndex] ^ decUpper);
          decUpper = ((decUpper >>> 3 | decUpper << 5) ^ chars[decIndex]) & 0xff;
        }
      }
      // Cached once decoded, so later calls with the same slot skip the loop.
      DECODED_STRINGS[index] = new String(chars).intern();
    }
    return DECODED_STRINGS[index];
  }

  private static int substitute(int value) {
    // One-to-one lookup over a byte value; the argument is masked to 0..255, so the default branch
    // serves only 255.
    switch (value) {
      case 0: return 115;
      case 1: return 194;
      case 2: return 152;
      case 3: return 195;
      case 4: return 100;
      case 5: return 122;
      case 6: return 4;
      case 7: return 12;
      case 8: return 86;
      case 9: return 183;
      case 10: return 0;
      case 11: return 187;
      case 12: return 16;
      case 13: return 222;
      case 14: return 218;
      case 15: return 113;
      case 16: return 208;
      case 17: return 139;
      case 18: return 246;
      case 19: return 186;
      case 20: return 109;
      case 21: return 88;
      case 22: return 211;
      case 23: return 138;
      case 24: return 216;
      case 25: return 95;
      case 26: return 185;
      case 27: return 159;
      case 28: return 60;
      case 29: return 220;
      case 30: return 210;
      case 31: return 245;
      case 32: return 17;
      case 33: return 143;
      case 34: return 84;
      case 35: return 243;
      case 36: return 184;
      case 37: return 203;
      case 38: return 69;
      case 39: return 3;
      case 40: return 33;
      case 41: return 123;
      case 42: return 61;
      case 43: return 213;
      case 44: return 150;
      case 45: return 11;
      case 46: return 141;
      case 47: return 130;
      case 48: return 94;
      case 49: return 126;
      case 50: return 221;
      case 51: return 89;
      case 52: return 47;
      case 53: return 7;
      case 54: return 111;
      case 55: return 2;
      case 56: return 137;
      case 57: return 15;
      case 58: return 67;
      case 59: return 199;
      case 60: return 62;
      case 61: return 26;
      case 62: return 235;
      case 63: return 174;
      case 64: return 117;
      case 65: return 196;
      case 66: return 231;
      case 67: return 45;
      case 68: return 242;
      case 69: return 190;
      case 70: return 168;
      case 71: return 158;
      case 72: return 250;
      case 73: return 206;
      case 74: return 215;
      case 75: return 129;
      case 76: return 173;
      case 77: return 40;
      case 78: return 237;
      case 79: return 43;
      case 80: return 25;
      case 81: return 228;
      case 82: return 161;
      case 83: return 140;
      case 84: return 63;
      case 85: return 71;
      case 86: return 234;
      case 87: return 66;
      case 88: return 229;
      case 89: return 73;
      case 90: return 112;
      case 91: return 64;
      case 92: return 128;
      case 93: return 80;
      case 94: return 175;
      case 95: return 79;
      case 96: return 252;
      case 97: return 55;
      case 98: return 72;
      case 99: return 226;
      case 100: return 223;
      case 101: return 118;
      case 102: return 156;
      case 103: return 170;
      case 104: return 207;
      case 105: return 239;
      case 106: return 136;
      case 107: return 54;
      case 108: return 70;
      case 109: return 145;
      case 110: return 102;
      case 111: return 78;
      case 112: return 13;
      case 113: return 154;
      case 114: return 151;
      case 115: return 193;
      case 116: return 189;
      case 117: return 160;
      case 118: return 58;
      case 119: return 87;
      case 120: return 224;
      case 121: return 108;
      case 122: return 48;
      case 123: return 162;
      case 124: return 50;
      case 125: return 34;
      case 126: return 131;
      case 127: return 149;
      case 128: return 167;
      case 129: return 99;
      case 130: return 225;
      case 131: return 157;
      case 132: return 14;
      case 133: return 51;
      case 134: return 41;
      case 135: return 36;
      case 136: return 77;
      case 137: return 23;
      case 138: return 101;
      case 139: return 124;
      case 140: return 97;
      case 141: return 227;
      case 142: return 21;
      case 143: return 107;
      case 144: return 147;
      case 145: return 146;
      case 146: return 106;
      case 147: return 114;
      case 148: return 92;
      case 149: return 42;
      case 150: return 178;
      case 151: return 76;
      case 152: return 39;
      case 153: return 188;
      case 154: return 56;
      case 155: return 142;
      case 156: return 103;
      case 157: return 166;
      case 158: return 230;
      case 159: return 236;
      case 160: return 49;
      case 161: return 24;
      case 162: return 37;
      case 163: return 163;
      case 164: return 238;
      case 165: return 82;
      case 166: return 204;
      case 167: return 53;
      case 168: return 27;
      case 169: return 75;
      case 170: return 212;
      case 171: return 232;
      case 172: return 83;
      case 173: return 165;
      case 174: return 127;
      case 175: return 110;
      case 176: return 20;
      case 177: return 197;
      case 178: return 214;
      case 179: return 30;
      case 180: return 233;
      case 181: return 74;
      case 182: return 90;
      case 183: return 248;
      case 184: return 181;
      case 185: return 205;
      case 186: return 6;
      case 187: return 19;
      case 188: return 96;
      case 189: return 176;
      case 190: return 254;
      case 191: return 32;
      case 192: return 133;
      case 193: return 52;
      case 194: return 105;
      case 195: return 8;
      case 196: return 125;
      case 197: return 81;
      case 198: return 217;
      case 199: return 169;
      case 200: return 93;
      case 201: return 200;
      case 202: return 29;
      case 203: return 219;
      case 204: return 18;
      case 205: return 201;
      case 206: return 135;
      case 207: return 35;
      case 208: return 57;
      case 209: return 46;
      case 210: return 119;
      case 211: return 171;
      case 212: return 182;
      case 213: return 85;
      case 214: return 255;
      case 215: return 241;
      case 216: return 253;
      case 217: return 121;
      case 218: return 247;
      case 219: return 98;
      case 220: return 5;
      case 221: return 10;
      case 222: return 59;
      case 223: return 65;
      case 224: return 104;
      case 225: return 38;
      case 226: return 116;
      case 227: return 209;
      case 228: return 9;
      case 229: return 153;
      case 230: return 120;
      case 231: return 172;
      case 232: return 155;
      case 233: return 240;
      case 234: return 148;
      case 235: return 91;
      case 236: return 191;
      case 237: return 68;
      case 238: return 28;
      case 239: return 198;
      case 240: return 134;
      case 241: return 179;
      case 242: return 177;
      case 243: return 22;
      case 244: return 244;
      case 245: return 192;
      case 246: return 1;
      case 247: return 249;
      case 248: return 31;
      case 249: return 180;
      case 250: return 132;
      case 251: return 144;
      case 252: return 164;
      case 253: return 202;
      case 254: return 44;
      default: return 251;
    }
  }
}
