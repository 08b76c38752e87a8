package com.talnetor.examinationtreasure.view;

/**
 * 在页面上显示一个加载进度条
 */
public interface LoadView<T> {

    /**
     * 显示加载进度条
     */
    void showLoading();

    /**
     * 隐藏加载进度条
     */
    void hideLoading();


}
