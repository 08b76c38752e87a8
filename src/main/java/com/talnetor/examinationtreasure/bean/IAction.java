/*
 * A callback with no arguments and no result, run through invoke().
 */
package com.talnetor.examinationtreasure.bean;

public interface IAction {
    void invoke();
}
