/*
 * Holds a status code and a nested version record with its message.
 */
package com.talnetor.examinationtreasure.bean;

public class BUpdate {

  public int status;
  public UserBeanBean userBean;

  public static class UserBeanBean {

    public int status;
    public int id;
    public String versionName;
    public String msg;
  }
}
