// Stand-in for the IDE host: a set that keeps its elements in the order they were added.
package com.intellij.util.containers;

import java.util.LinkedHashSet;

public class ArrayListSet<E> extends LinkedHashSet<E> {
}
