/*
 * A plain holder for one user row: the avatar, nickname and subject name, plus four practice
 * counters. Callers fill it through setters and read it through getters, and nothing is computed
 * or checked in between.
 */
package com.talnetor.examinationtreasure.bean;

/**
 * One t_user row: avatar, nickname, subject and the practice counters.
 */
public class TableUser {

  private String faceImg;

  private String nickname;

  private String subjectName;

  /**
   * Nothing here keeps a correct count at or below its total. Callers set each counter on its own,
   * and any int is accepted.
   */
  private int answerCount;

  private int answerCorrectCount;

  /**
   * Paired with simulationCorrectCount in the same way that answerCount is paired with
   * answerCorrectCount.
   */
  private int simulationCount;

  private int simulationCorrectCount;

  public String getFaceImg() {
      return faceImg;
}

  public String getNickname() {
      return nickname;
}

  public String getSubjectName() {
      return subjectName;
}

  public int getAnswerCount() {
      return answerCount;
}

  public int getAnswerCorrectCount() {
      return answerCorrectCount;
}

  public int getSimulationCount() {
      return simulationCount;
}

  public int getSimulationCorrectCount() {
      return simulationCorrectCount;
}

  public void setFaceImg(String faceImg) {
      this.faceImg = faceImg;
}

  public void setNickname(String nickname) {
      this.nickname = nickname;
}

  public void setSubjectName(String subjectName) {
      this.subjectName = subjectName;
}

  public void setAnswerCount(int answerCount) {
      this.answerCount = answerCount;
}

  public void setAnswerCorrectCount(int answerCorrectCount) {
      this.answerCorrectCount = answerCorrectCount;
}

  public void setSimulationCount(int simulationCount) {
      this.simulationCount = simulationCount;
}

  public void setSimulationCorrectCount(int simulationCorrectCount) {
      this.simulationCorrectCount = simulationCorrectCount;
}
}
