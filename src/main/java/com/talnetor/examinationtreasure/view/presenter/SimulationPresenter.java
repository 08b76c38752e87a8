/*
 * Loads analysis contents for a subject, paper and count from the readable database with
 * AnalysisContentLoader, passes them to the ExamQuestionsAnalysisView, and then tells the view its
 * data changed.
 */
package com.talnetor.examinationtreasure.view.presenter;

import com.talnetor.examinationtreasure.database.DatabaseHelper;
import com.talnetor.examinationtreasure.view.simulation.AnalysisContentLoader;
import com.talnetor.examinationtreasure.view.simulation.ExamQuestionsAnalysisView;

public class SimulationPresenter {
    private ExamQuestionsAnalysisView view;
    private AnalysisContentLoader model;

    public SimulationPresenter(ExamQuestionsAnalysisView view) {
        this.view = view;
        this.model = new AnalysisContentLoader();
    }

    public void detach() {
        view = null;
    }

    public void startSimulation(int subjectId, int paperId, int count) {
        // Runs on the caller's thread and uses the view without a null check, so call it before
        // detach.
        String[] contents = model.loadAnalysisContents(DatabaseHelper.getInstance().getReadableDatabase(), subjectId, paperId, count);
        view.showContents(contents);
        view.notifyDataChanged();
    }
}
