/*
 * Holds one short-table record: id, title and content, subject and year ids, type, status and a
 * creation date string. The fields keep underscored names such as subject_id and year_id, while
 * the accessors and constructor parameters use camel case.
 */
package com.talnetor.examinationtreasure.bean.b_main;

public class ShortTable {

  private int id;

  private String titleName;

  private String titleContent;

  /**
   * Read and written only through getSubjectId and setSubjectId.
   */
  private int subject_id;

  /**
   * Read and written only through getYearId and setYearId.
   */
  private int year_id;

  private int type;

  private int status;

  private String createDate;

  public String getCreateDate() {
      return createDate;
}

  public int getId() {
      return id;
}

  public int getStatus() {
      return status;
}

  public int getSubjectId() {
      return subject_id;
}

  public String getTitleContent() {
      return titleContent;
}

  public String getTitleName() {
      return titleName;
}

  public int getType() {
      return type;
}

  public int getYearId() {
      return year_id;
}

  public void setCreateDate(String createDate) {
      this.createDate = createDate;
}

  public void setId(int id) {
      this.id = id;
}

  public void setStatus(int status) {
      this.status = status;
}

  public void setSubjectId(int subjectId) {
      this.subject_id = subjectId;
}

  public void setTitleContent(String titleContent) {
      this.titleContent = titleContent;
}

  public void setTitleName(String titleName) {
      this.titleName = titleName;
}

  public void setType(int type) {
      this.type = type;
}

  public void setYearId(int yearId) {
      this.year_id = yearId;
}

  public ShortTable() {
  }

  /**
   * Assigns every field, each camel-case parameter going to its underscored field, so a record can
   * be built in one call.
   */
  public ShortTable(int id, String titleName, String titleContent, int subjectId, int yearId,
                    int type, int status, String createDate) {
    this.id = id;
    this.titleName = titleName;
    this.titleContent = titleContent;
    this.subject_id = subjectId;
    this.year_id = yearId;
    this.type = type;
    this.status = status;
    this.createDate = createDate;
  }

  @Override
  public String toString() {
    // String fields are printed in single quotes, so a null shows as 'null' and an empty value as
    // ''.
    return "ShortTable{" +
        "id=" + id +
        ", titleName='" + titleName + '\'' +
        ", titleContent='" + titleContent + '\'' +
        ", subject_id=" + subject_id +
        ", year_id=" + year_id +
        ", type=" + type +
        ", status=" + status +
        ", createDate='" + createDate + '\'' +
        '}';
  }
}
