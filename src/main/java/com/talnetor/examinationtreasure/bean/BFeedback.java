package com.talnetor.examinationtreasure.bean;

import java.util.List;

/**
 * The feedback list of android/108.
 */
public class BFeedback {

  public List<ResultsBean> results;

  public static class ResultsBean {

    public String content;

    // 1 = unprocessed
    public int status;

    // the reply to this entry
    public List<RootReply> imgs;

    public String createDate;

    public String bugId;

    // "|"-separated picture URLs
    public String Iconimgs;

    public static class RootReply {

      public String content;
    }
  }
}
