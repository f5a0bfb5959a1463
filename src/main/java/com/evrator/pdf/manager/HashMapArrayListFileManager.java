/*
 * Keeps an ordered list of Items for each page number, with items told apart by guid, and stores
 * the whole map in one file using Java object serialization. The map is read lazily on first use.
 * add and remove write the file again, while addTemporary changes only memory unless it replaces
 * an existing item. Keys are page numbers as decimal strings, which getKeys sorts numerically.
 */
package com.evrator.pdf.manager;

import com.evrator.pdf.model.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HashMapArrayListFileManager {

  /**
   * Null until first loaded; each key is a page number as a string.
   */
  protected HashMap<String, ArrayList<Item>> items = null;
  /**
   * ThumbFileManager replaces this default items name with thumbs.
   */
  protected String fileName;

  public HashMapArrayListFileManager(String apostilaFilePath) {
    super();
    this.fileName = apostilaFilePath + "/items";
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public HashMap<String, ArrayList<Item>> getItems() {
    if (items == null) {
      items = load();
    }
    return items;
  }

  /**
   * Finds the item with this guid on a page; a null guid, a page with no list or no match gives
   * null.
   */
  public Item get(String guid, int pageno) {
    if (guid == null) {
      return null;
    }
    if (items == null) {
      items = load();
    }
    String key = String.valueOf(pageno);
    ArrayList<Item> list = items.get(key);
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        Item item = list.get(i);
        if (item.getGuid().equals(guid)) {
          return item;
        }
      }
    }
    return null;
  }

  public void setItems(HashMap<String, ArrayList<Item>> items) {
    this.items = items;
  }

  /**
   * Inserts, or replaces by guid while keeping the old position. With [a, b, c] on page 4 and a
   * new b, remove returns 1, the list becomes [a, c], and the new b goes back to index 1. The file
   * is written at the end, and also inside remove when an old copy was found.
   */
  public void add(Item obj, int pageno) {
    try {
      if (items == null) {
        items = load();
      }
      String key = String.valueOf(pageno);
      ArrayList<Item> list = items.get(key);
      // A new list for an unseen page only enters the map below, so remove finds nothing there and
      // returns -1.
      if (list == null) {
        list = new ArrayList<Item>();
      }
      int oldIndex = remove(obj, pageno);
      if (oldIndex < 0) {
        list.add(obj);
      } else {
        list.add(oldIndex, obj);
      }
      items.put(key, list);
      save();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Same insert-or-replace as add but without the final save. If an item with the same guid
   * existed, remove still writes the file, and it does so before the new item is in the list.
   */
  public void addTemporary(Item obj, int pageno) {
    try {
      if (items == null) {
        items = load();
      }
      String key = String.valueOf(pageno);
      ArrayList<Item> list = items.get(key);
      if (list == null) {
        list = new ArrayList<Item>();
      }
      int oldIndex = remove(obj, pageno);
      if (oldIndex < 0) {
        list.add(obj);
      } else {
        list.add(oldIndex, obj);
      }
      items.put(key, list);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Drops the first item whose guid matches and returns its former index, or -1 when the page or
   * guid is absent. The file is saved only when something was removed.
   */
  public int remove(Item obj, int pageno) {
    if (items == null) {
      items = load();
    }
    int indexToRemove = -1;
    String key = String.valueOf(pageno);
    ArrayList<Item> list = items.get(key);
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        Item item = list.get(i);
        if (item.getGuid().equals(obj.getGuid())) {
          list.remove(i);
          indexToRemove = i;
          break;
        }
      }
    }
    if (indexToRemove > -1) {
      save();
    }
    return indexToRemove;
  }

  /**
   * Reads the serialized map. A missing file, or any exception while reading or casting, yields a
   * new empty map.
   */
  public HashMap<String, ArrayList<Item>> load() {
    HashMap<String, ArrayList<Item>> result = null;
    try {
      String filepath = fileName;
      File file = new File(filepath);
      if (file.exists()) {
        FileInputStream fis = new FileInputStream(file);
        ObjectInputStream ois = new ObjectInputStream(fis);
        result = (HashMap<String, ArrayList<Item>>) ois.readObject();
        ois.close();
        fis.close();
        return result;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      result = null;
    }
    if (result == null) {
      result = new HashMap<String, ArrayList<Item>>();
    }
    return result;
  }

  /**
   * Overwrites the file with the whole current map; any exception makes it return false.
   */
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
   * Reads items directly, so the map must already be loaded. Keys are parsed as integers when
   * sorted: "2", "10", "9" come out as 2, 9, 10 rather than in string order, and a non-numeric key
   * throws NumberFormatException.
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

  /**
   * Sums list sizes over all pages: pages holding 2 and 3 items give 5.
   */
  public int allSize() {
    int result = 0;
    if (items == null) {
      items = load();
    }
    Iterator it = items.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry pairs = (Map.Entry) it.next();
      ArrayList<Item> list = (ArrayList<Item>) pairs.getValue();
      result += list.size();
    }
    return result;
  }
}
