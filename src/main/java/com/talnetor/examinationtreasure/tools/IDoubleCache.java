package com.talnetor.examinationtreasure.tools;

import java.util.List;

public interface IDoubleCache<T> {
    int positive = -2;
    int negative = -1;

    /**
     * @param elements {@link IDoubleCache#positive} or {@link IDoubleCache#negative}
     * @return the list for that status, or null for any other value
     */
    List<T> get(int elements);

    /**
     * Adds the value under the key, or moves an already cached key to the other list.
     *
     * @param status {@link IDoubleCache#positive} or {@link IDoubleCache#negative}
     */
    void put(int key, T value, int status);

    int size();

}
