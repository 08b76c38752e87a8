package com.talnetor.examinationtreasure.bean;

import java.util.List;

/**
 * The subject list of res/raw/subject.
 */
public class SubjectBean {

  public List<TableSubject> subjectList;
}
