// Stand-in for the IDE host: its hash set, a plain java.util.HashSet.
package com.intellij.util.containers;

public class HashSet<E> extends java.util.HashSet<E> {
}
