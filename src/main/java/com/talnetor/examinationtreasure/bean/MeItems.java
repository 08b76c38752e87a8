/*
 * Describes one entry of the "me" page: an icon resource, a tag, an optional remark and the action
 * to run. The three-argument constructor leaves remark null until setRemark is called.
 */
package com.talnetor.examinationtreasure.bean;

import android.support.annotation.IdRes;

public class MeItems {

  private int icon;

  private String tag;

  private String remark;

  private IAction action;

  public MeItems() {
  }

  /**
   * Builds an entry without a remark; getRemark returns null until one is set.
   */
  public MeItems(int icon, String tag, IAction action) {
    this.icon = icon;
    this.tag = tag;
    this.action = action;
  }

  public IAction getAction() {
      return action;
}

  public int getIcon() {
      return icon;
}

  public String getRemark() {
      return remark;
}

  public String getTag() {
      return tag;
}

  public void setAction(IAction action) {
      this.action = action;
}

  public void setIcon(@IdRes int icon) {
      this.icon = icon;
}

  public void setRemark(String remark) {
      this.remark = remark;
}

  public void setTag(String tag) {
      this.tag = tag;
}
}
