package com.vivo.upgradelibrary.common.core.install.helper;

import androidx.core.content.FileProvider;

/**
 * FileProvider of the upgrade SDK (authority "<package>.upgrade.fileprovider", paths
 * res/xml/upgrade_file_paths.xml). Its own class keeps it apart from other FileProviders of the
 * app in the manifest.
 */
public class UpgradeFileProvider extends FileProvider {
}
