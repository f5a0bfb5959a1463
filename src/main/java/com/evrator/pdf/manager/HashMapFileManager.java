/*
 * Stores one Item per integer index in a HashMap keyed by the index as a string, and saves the
 * whole map to one file using Java object serialization. The map loads lazily on first access. set
 * and remove write the file again, while setTemporary changes only memory. BookmarkFileManager
 * builds on it with its own file name.
 */
package com.evrator.pdf.manager;

import com.evrator.pdf.model.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class HashMapFileManager {

  protected HashMap<String, Item> items = null;
  protected String fileName;

  public HashMapFileManager(String apostilaFilePath) {
    super();
    this.fileName = apostilaFilePath + "/items";
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public HashMap<String, Item> getItems() {
    if (items == null) {
      items = load();
    }
    return items;
  }

  public Item get(int index) {
    if (items == null) {
      items = load();
    }
    String key = String.valueOf(index);
    return items.get(key);
  }

  public void setItems(HashMap<String, Item> items) {
    this.items = items;
  }

  /**
   * Puts the item in memory, replacing any previous item at that index, then writes the file.
   */
  public void set(Item item, int index) {
    setTemporary(item, index);
    save();
  }

  public void setTemporary(Item item, int index) {
    try {
      if (items == null) {
        items = load();
      }
      String key = String.valueOf(index);
      items.put(key, item);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns the removed item, or null when the index had no entry; the file is written only when a
   * key was present.
   */
  public Item remove(int index) {
    Item result;
    if (items == null) {
      items = load();
    }
    String key = String.valueOf(index);
    if (items.containsKey(key)) {
      result = items.remove(key);
      save();
    } else {
      result = null;
    }
    return result;
  }

  /**
   * A missing file, or any exception while reading or casting, gives a new empty map, so callers
   * can add to it at once.
   */
  public HashMap<String, Item> load() {
    HashMap<String, Item> result = null;
    try {
      String filepath = fileName;
      File file = new File(filepath);
      if (file.exists()) {
        FileInputStream fis = new FileInputStream(file);
        ObjectInputStream ois = new ObjectInputStream(fis);
        result = (HashMap<String, Item>) ois.readObject();
        ois.close();
        fis.close();
        return result;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      result = null;
    }
    if (result == null) {
      result = new HashMap<String, Item>();
    }
    return result;
  }

  public boolean save() {
    boolean result = false;
    try {
      String filepath = fileName;
      File file = new File(filepath);
      FileOutputStream fos = new FileOutputStream(file);
      ObjectOutputStream oos = new ObjectOutputStream(fos);
      oos.writeObject(items);
      oos.close();
      result = true;
    } catch (Exception ex) {
      ex.printStackTrace();
      result = false;
    }
    return result;
  }

  /**
   * Uses items without loading them. Keys are sorted as integers, so "10" follows "9", and a
   * non-numeric key throws NumberFormatException.
   */
  public String[] getKeys() {
    Set<String> set = items.keySet();
    String[] keys = set.toArray(new String[set.size()]);
    Arrays.sort(keys, new Comparator<String>() {

      @Override
      public int compare(String strA, String strB) {
        Integer pageA = Integer.valueOf(strA);
        Integer pageB = Integer.valueOf(strB);
        return pageA.compareTo(pageB);
      }
    });
    return keys;
  }
}
