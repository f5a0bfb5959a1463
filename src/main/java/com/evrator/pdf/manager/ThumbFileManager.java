/*
 * Page-keyed Item lists, as in HashMapArrayListFileManager, stored in the thumbs file of an
 * apostila's folder.
 */
package com.evrator.pdf.manager;

public class ThumbFileManager extends HashMapArrayListFileManager {

  public ThumbFileManager(String apostilaFilePath) {
    super(apostilaFilePath);
    this.items = null;
    this.fileName = apostilaFilePath + "/thumbs";
  }
}
