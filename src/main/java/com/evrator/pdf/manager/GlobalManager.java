/*
 * Lazily created single instance holding the apostila currently open and the annotation, thumbnail
 * and bookmark managers built for it. init must run before the getters return any managers, and
 * all three managers share the apostila's folder. reset drops the instance, so the next
 * getInstance starts empty.
 */
package com.evrator.pdf.manager;

import android.content.Context;

import com.evrator.data.Apostila;

import java.io.File;

public class GlobalManager {

  private static GlobalManager instance = null;
  private Apostila apostila = null;
  private AnnotationFileManager annotationManager = null;
  private ThumbFileManager thumbManager = null;
  private BookmarkFileManager bookmarkManager = null;

  private GlobalManager() {
    super();
    this.apostila = null;
    this.annotationManager = null;
    this.thumbManager = null;
    this.bookmarkManager = null;
  }

  public static GlobalManager getInstance() {
    if (instance == null) {
      instance = new GlobalManager();
    }
    return instance;
  }

  /**
   * Creates the apostila's folder when needed and returns false if that fails, without building
   * new managers. On success all three managers are rebuilt, so whatever the previous ones had
   * loaded is discarded.
   */
  public boolean init(Context context, Apostila apostila) {
    this.apostila = apostila;
    String dirName = apostila.getFilePath(context);
    File file = new File(dirName);
    if (!file.exists()) {
      boolean result = file.mkdirs();
      if (!result)
        return false;
    }
    annotationManager = new AnnotationFileManager(context, dirName, apostila);
    thumbManager = new ThumbFileManager(dirName);
    bookmarkManager = new BookmarkFileManager(context, dirName, apostila);
    return true;
  }

  public Apostila getApostila() {
    return apostila;
  }

  public AnnotationFileManager getAnnotatinoManager() {
    return annotationManager;
  }

  public ThumbFileManager getThumbManager() {
    return thumbManager;
  }

  public BookmarkFileManager getBookmarkManager() {
    return bookmarkManager;
  }

  /**
   * Clears the fields as well as the static reference, so a caller still holding this object sees
   * nulls.
   */
  public void reset() {
    this.apostila = null;
    this.annotationManager = null;
    this.thumbManager = null;
    this.bookmarkManager = null;
    instance = null;
  }
}
