/*
 * Contract for the analysis screen: receive page HTML and refresh its display.
 */
package com.talnetor.examinationtreasure.view.simulation;

public interface ExamQuestionsAnalysisView {

    void notifyDataChanged();

    void showContents(String[] contents);
}
