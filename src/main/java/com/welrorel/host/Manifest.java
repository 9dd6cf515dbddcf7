/*
 * Holds one custom permission name, MIPUSH_RECEIVE, as a string constant.
 */
package com.welrorel.host;

public final class Manifest {
  public Manifest() {
  }

  public static final class permission {
    public static final String MIPUSH_RECEIVE = "cc.sachsen.YiJian.permission.MIPUSH_RECEIVE";
  }
}
