/*
 * A subject with a settable observer that it notifies with any object.
 */
package com.talnetor.examinationtreasure.common;

public interface IObservable<T> {
    void notifyObserver(Object o);

    void removeObserver();

    void setObserver(IObserver<T> o);
}
