package com.talnetor.examinationtreasure.bean;

/**
 * One t_year row and whether it is the selected year.
 */
public class BYear {

  private int id;

  private String yearName;

  private boolean checked;

  public BYear(int id, String yearName) {
    this.id = id;
    this.yearName = yearName;
  }

  public int getId() {
      return id;
}

  public String getYearName() {
      return yearName;
}

  public boolean isChecked() {
      return checked;
}

  public void setChecked(boolean checked) {
      this.checked = checked;
}
}
