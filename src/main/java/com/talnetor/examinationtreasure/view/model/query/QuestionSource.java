/*
 * Contract between a question screen and its data: load questions and saved state, save progress
 * from the collect and grid caches with a record id and position, bind the grid and pager
 * adapters, and report the section name and category used to key saved records.
 */
package com.talnetor.examinationtreasure.view.model.query;

import com.talnetor.examinationtreasure.base.Model;
import com.talnetor.examinationtreasure.common.Adapter;
import com.talnetor.examinationtreasure.common.SequentialPagerAdapter;
import com.talnetor.examinationtreasure.tools.IDoubleCache;

import java.util.List;

public interface QuestionSource {

  void bindAdapters(Adapter<Model.GridStatus> gridAdapter,
      SequentialPagerAdapter adapter);

  String getSectionName();

  void saveProgress(IDoubleCache<Model.CollectModel> collectCache,
      IDoubleCache<Model.GridStatus> gridCache, String recordId, int currentItem);

  List<Model.QueryModel> queryQuestions();

  Model.BehaviorReload loadBehavior();

  String getCategory();
}
