/*
 * Keeps the entry list as static state shared across the process: allEntries holds every known
 * entry in order, and selectedEntries holds the enabled ones. loadFromStorage restores allEntries
 * from a private file and saveToStorage writes it back, both using Java serialization through
 * AtomicFile. mergeEntries reconciles a freshly fetched map with allEntries, so calling
 * loadFromStorage first lets earlier enabled choices carry over. After the first merge sets
 * loaded, later merges return at once while it stays true.
 */
package app.headlines;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

public abstract class ConflictListManager {
    public static final ArrayList selectedEntries = new ArrayList();
    public static ArrayList allEntries = new ArrayList();
    public static String listUrl = "";
    public static String listFile = "";
    public static boolean loaded = false;

    /**
     * Rebuilds selectedEntries from the enabled entries of allEntries, in list order, and reports
     * whether it found any.
     */
    private static boolean restoreLastChoices() {
        Log.d("DEBUG GestoreTestate", "caricaListaUltimaPossibilita");
        selectedEntries.clear();
        ArrayList entries = allEntries;
        boolean hasEnabled = false;
        if (entries != null) {
            for (int i = 0; i < allEntries.size(); i++) {
                ConflictEntry entry = (ConflictEntry) allEntries.get(i);
                if (entry.enabled) {
                    hasEnabled = true;
                    selectedEntries.add(entry);
                }
            }
        }
        return hasEnabled;
    }

    // Keeps the stored entries that are still offered (with their enabled state), then appends
    // the new ones; if none ends up enabled, all of them are enabled.
    public static synchronized void mergeEntries(LinkedHashMap entriesByKey) {
        if (loaded) {
            return;
        }
        // A null map counts as no fresh data: the selection is rebuilt from the stored list, which
        // stays as it is.
        if (entriesByKey == null) {
            restoreLastChoices();
            loaded = true;
            return;
        }
        selectedEntries.clear();
        boolean hasEnabled = false;
        ArrayList mergedEntries = new ArrayList();
        // entriesByKey is modified: each stored key is removed, so only new keys remain for the
        // second loop. Example: stored A (enabled) and B (disabled), with fresh B and C both
        // enabled, gives the list B (still disabled) then C. A is dropped, and only C is selected.
        if (entriesByKey.size() > 0) {
            for (int i = 0; i < allEntries.size(); i++) {
                ConflictEntry storedEntry = (ConflictEntry) allEntries.get(i);
                ConflictEntry freshEntry = (ConflictEntry) entriesByKey.get(storedEntry.key);
                // Fresh entries that arrive disabled are dropped, even if they were stored as
                // enabled.
                if (freshEntry != null && freshEntry.enabled) {
                    if (storedEntry.enabled) {
                        hasEnabled = true;
                        selectedEntries.add(freshEntry);
                    }
                    freshEntry.enabled = storedEntry.enabled;
                    mergedEntries.add(freshEntry);
                }
                entriesByKey.remove(storedEntry.key);
            }
            for (String key : (Set<String>) entriesByKey.keySet()) {
                ConflictEntry newEntry = (ConflictEntry) entriesByKey.get(key);
                if (newEntry != null && newEntry.enabled) {
                    hasEnabled = true;
                    selectedEntries.add((ConflictEntry) entriesByKey.get(key));
                    mergedEntries.add((ConflictEntry) entriesByKey.get(key));
                }
            }
        } else {
            // An empty map keeps only the stored entries that are enabled; disabled ones leave the
            // list.
            hasEnabled = restoreLastChoices();
            mergedEntries.addAll(selectedEntries);
        }
        // When every kept entry is disabled, all of them are switched on, so a non-empty list
        // always ends with at least one entry selected.
        if (!hasEnabled) {
            for (int i = 0; i < mergedEntries.size(); i++) {
                ConflictEntry entry = (ConflictEntry) mergedEntries.get(i);
                entry.enabled = true;
                selectedEntries.add(entry);
            }
        }
        // The old list object is emptied before the field moves to the merged one, so any holder
        // of the old reference sees it empty.
        allEntries.clear();
        allEntries = mergedEntries;
        loaded = true;
    }

    public static synchronized void saveToStorage(Context context) {
        Log.d("DEBUG GestoreTestate", "salvaPreferenzeListaTestate conflista.xml");
        // The file lives in the app's private files directory, under the same name loadFromStorage
        // reads.
        AtomicFile file = new AtomicFile(context.getFileStreamPath("conflista.xml"));
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            // The stored list is replaced only once the new one is wholly written; a failed write
            // keeps it. Despite the name, the content is Java serialization and not XML.
            fileOutputStream = file.startWrite();
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(allEntries);
            objectOutputStream.flush();
            file.finishWrite(fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
            if (fileOutputStream != null) {
                file.failWrite(fileOutputStream);
            }
        }
        try {
            if (objectOutputStream != null) {
                objectOutputStream.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void loadFromStorage(Context context) {
        Log.d("DEBUG GestoreTestate", "caricaPreferenzeListaTestate conflista.xml");
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            fileInputStream = new AtomicFile(context.getFileStreamPath("conflista.xml")).openRead();
            objectInputStream = new ObjectInputStream(fileInputStream);
            // The list is cleared after the stream header has been read but before readObject, so
            // a missing file leaves allEntries untouched, while a payload that fails to read
            // leaves it empty.
            allEntries.clear();
            allEntries.addAll((ArrayList) objectInputStream.readObject());
        } catch (FileNotFoundException e) {
            // nothing saved yet
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (objectInputStream != null) {
                objectInputStream.close();
            }
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
