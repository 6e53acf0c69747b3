package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.util.UserDataHolderBase;

/**
 * Data a tab provider shares with its tabs while the settings page is open.
 */
public class SharedDataHolder extends UserDataHolderBase {
}
