/*
 * Creates the folder at a path, with any missing parents, only when nothing exists there yet.
 */
package com.renvivex.commons.utils;

import java.io.File;

public final class FileUtils {

  private FileUtils() {
  }

  public static void ensureFolderExistence(String path) {
    File folder = new File(path);
    if (!folder.exists()) {
      folder.mkdirs();
    }
  }
}
