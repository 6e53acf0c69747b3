// Stand-in for the IDE host: how a collection field is written to XML.
package com.intellij.util.xmlb.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AbstractCollection {
  boolean surroundWithTag() default true;
}
