// Stand-in for the IDE host: a modality marker; the stand-in has one event queue, so all are the same.
package com.intellij.openapi.application;

public final class ModalityState {
  private static final ModalityState ANY = new ModalityState();

  private ModalityState() {
  }

  public static ModalityState any() {
    return ANY;
  }

  public static ModalityState defaultModalityState() {
    return ANY;
  }

  public static ModalityState current() {
    return ANY;
  }
}
