// Stand-in for the IDE host: where an action is shown.
package com.intellij.openapi.actionSystem;

public abstract class ActionPlaces {
  public static final String MAIN_MENU = "MainMenu";
  public static final String PROJECT_VIEW_POPUP = "ProjectViewPopup";
  public static final String CHANGES_VIEW_POPUP = "ChangesViewPopup";

  public static boolean isPopupPlace(String place) {
    return place != null && place.endsWith("Popup");
  }
}
