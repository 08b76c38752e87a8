/*
 * Holds a status code and the list of grade/subject entries the account can switch between.
 */
package com.talnetor.examinationtreasure.bean;

import java.util.List;

public class BSwitchAccount {

  public int status;
  public List<Menu> resultList;

  public class Menu {
    public String grade;
    public String subject_name;
    public int id;

    @Override
    public String toString() {
      return String.format("grade = %s, subject_name = %s, id = %s;",grade,subject_name,id);
    }

  }
}
