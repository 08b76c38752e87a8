/*
 * Groups a status code, a date string, the user's profile fields and their membership date.
 */
package com.talnetor.examinationtreasure.bean;

public class UserInfos {

  public MenuListBean menuList;
  public VIPInfo usermember;
  public int status;
  public String newDate;

  public static class MenuListBean {

    public String createDate;
    public String faceImg;
    public int id;
    public String phone;
    public int model;
    public int role;
    public int status;
    public String nickName;
    public String userAccount;
  }

  public static class VIPInfo {

    public String member_date;
  }
}
