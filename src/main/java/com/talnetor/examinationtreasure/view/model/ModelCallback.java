/*
 * Reports a model result, an error message or a warning.
 */
package com.talnetor.examinationtreasure.view.model;

public interface ModelCallback<T> {

    void onSuccess(T result);

    void onError(String message);

    void onWarning(String message);

}
