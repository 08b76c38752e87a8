/*
 * Gives ModelCallback implementers an empty onSuccess, so subclasses only need the message
 * callbacks.
 */
package com.talnetor.examinationtreasure.view.model;

public abstract class BaseCallback<T> implements ModelCallback<T> {
    @Override
    public void onSuccess(T result) {
    }
}
