/*
 * Receives one update value of type T from an observable.
 */
package com.talnetor.examinationtreasure.common;

public interface IObserver<T> {
    void onUpdate(T t);
}
