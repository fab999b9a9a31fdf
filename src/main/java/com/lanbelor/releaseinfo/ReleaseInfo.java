/*
 * Declares, as abstract getters, the build and release data that a concrete subclass supplies;
 * JReleaseInfoViewer instantiates such a subclass and shows every value.
 */
package com.lanbelor.releaseinfo;

import java.util.Date;

/**
 * The data of one release, as its subclass (generated at build time) holds it.
 */
public abstract class ReleaseInfo
{
  public abstract String getProject();
  public abstract String getVersion();
  public abstract String getBuildNumber();
  public abstract Date getBuildDate();
  public abstract String getBuildTimeStamp();
  public abstract String getBuildHost();
  public abstract String getCompany();
  public abstract String getCopyright();
  public abstract String getMail();
  public abstract String getHome();
}
