/*
 * Contract for a practice page that observes Boolean updates, shows or hides loading, and lists,
 * removes and clears UserDataHolder items while reporting a progress value.
 */
package com.talnetor.examinationtreasure.view;

import android.content.Context;
import android.view.View;

import com.talnetor.examinationtreasure.common.IObserver;
import com.talnetor.examinationtreasure.view.model.UserDataSourceImpl;

public interface PracticeView extends IObserver<Boolean>, LoadView<UserDataSourceImpl.UserDataHolder> {
    void clearItems();

    void showItem(UserDataSourceImpl.UserDataHolder item);

    Context getContext();

    View getRootView();

    void removeItem(UserDataSourceImpl.UserDataHolder item);

    void showProgress(int progress);

    void dismissProgress();
}
