/*
 * Holds one subject, its grade and whether it is the current one.
 */
package com.talnetor.examinationtreasure.bean;

public class TableSubject {

  public int id;
  public String subject_name;
  public String grade;
  public boolean current;
}
