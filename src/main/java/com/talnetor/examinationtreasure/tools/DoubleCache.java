/*
 * Caches values in two lists, one per status, and remembers for each integer key which list holds
 * its value and at what index. put adds a new key to the list chosen by status, or moves an
 * existing key's stored value to the other list and fixes the indexes of the records left behind.
 * get hands back one of the live lists, and size counts both.
 */
package com.talnetor.examinationtreasure.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoubleCache<T> implements IDoubleCache<T> {
    private final List<T> positiveList = new ArrayList<>();
    private final List<T> negativeList = new ArrayList<>();
    /**
     * Keys are stored as decimal strings; each Record names the key's list (true for positive) and
     * the position of its value there.
     */
    private final Map<String, Record> mRecords = new HashMap<>();
    private String hashRecords = "";

    /**
     * Lists and records are emptied together so no record keeps an index into a cleared list.
     */
    public void clearCaches() {
        positiveList.clear();
        negativeList.clear();
        mRecords.clear();
    }

    @Override
    public List<T> get(int elements) {
        List<T> data = null;
        if (elements == IDoubleCache.positive) {
            data = positiveList;
        } else if (elements == IDoubleCache.negative) {
            data = negativeList;
        }
        return data;
    }

    @Override
    public void put(int key, T value, int status) {
        String intKey = String.valueOf(key);
        // For a key already cached, the passed value is ignored and only the stored element moves;
        // nothing happens when it is already in the requested list.
        if (mRecords.containsKey(intKey)) {
            Record record = mRecords.get(intKey);
            if (record == null) {
                return;
            }
            if (status == IDoubleCache.positive && !record.status) {
                T clipData = negativeList.remove(record.index);
                // Removing shifts later elements left, so records behind it in the same list drop
                // one index; e.g. negative [a,b,c] with b moved leaves [a,c], and c's index goes
                // from 2 to 1.
                for (Record r : mRecords.values()) if (!r.status && r.index > record.index) r.index--;
                // The size is read before the add, so the index points at the appended slot.
                record.index = positiveList.size();
                positiveList.add(clipData);
                record.status = true;
            } else if (status == IDoubleCache.negative && record.status) {
                T clipData = positiveList.remove(record.index);
                for (Record r : mRecords.values()) if (r.status && r.index > record.index) r.index--;
                record.index = negativeList.size();
                negativeList.add(clipData);
                record.status = false;
            }
        } else {
            if (status == IDoubleCache.positive) {
                mRecords.put(intKey, new Record(positiveList.size(), true));
                positiveList.add(value);
            } else if (status == IDoubleCache.negative) {
                mRecords.put(intKey, new Record(negativeList.size(), false));
                negativeList.add(value);
            } else return;
            hashRecords = hashRecords + "|" + intKey;
        }
    }

    @Override
    public int size() {
        return positiveList.size() + negativeList.size();
    }

    private static class Record {
        boolean status;
        int index;

        Record(int index, boolean status) {
            this.index = index;
            this.status = status;
        }
    }
}
