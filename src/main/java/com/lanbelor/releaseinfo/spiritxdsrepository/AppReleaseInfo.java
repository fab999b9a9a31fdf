/*
 * Supplies fixed release metadata for the repository build, such as project, version, build
 * number, build time, build host and vendor contact data, through instance getters that all read
 * static fields set at class load. The main method passes the class object to a viewer, which
 * shows the data either as text or as an info display.
 */
package com.lanbelor.releaseinfo.spiritxdsrepository;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 <code>AppReleaseInfo</code> stellt aktuelle Release-Informationen bereit.

 @see com.lanbelor.releaseinfo.ReleaseInfo
 */
public class AppReleaseInfo
  extends ReleaseInfo
{
  /**
   * Built from a fixed millisecond epoch value; it is kept independently of the string timestamp
   * below, and nothing here keeps the two in sync.
   */
  private static Date buildDate = new Date(1741482316669L);

  public Date getBuildDate()
  {
    return buildDate;
  }

  private static String copyright = "Example Vendor GmbH.";

  public String getCopyright()
  {
    return copyright;
  }

  private static String buildNumber = "4841";

  public String getBuildNumber()
  {
    return buildNumber;
  }

  private static String buildTimeStamp = "2025-03-09T01:04:46Z";

  public String getBuildTimeStamp()
  {
    return buildTimeStamp;
  }

  private static String buildHost = "build.vendor.example 127.0.0.1";

  public String getBuildHost()
  {
    return buildHost;
  }

  private static String mail = "office@vendor.example";

  public String getMail()
  {
    return mail;
  }

  private static String project = "SpiritXDSRepository";

  public String getProject()
  {
    return project;
  }

  /**
   * Any change to the release data is made by editing these static initializers, because no
   * setters exist.
   */
  private static String version = "TRUNK-SNAPSHOT";

  public String getVersion()
  {
    return version;
  }

  private static String home = "http://www.vendor.example";

  public String getHome()
  {
    return home;
  }

  private static String company = "Example Vendor GmbH.";

  public String getCompany()
  {
    return company;
  }


  /**
   Main-Methode zum Anzeigen der dieses Release betreffenden Informationen.

   @param args Kommandozeilen-Parameter
   @throws Exception Wenn ein beliebiger Fehler auftritt.
   */
  public static void main(String[] args)
    throws Exception
  {
    // Only the first argument is checked, and the match is case-sensitive: "-t" selects text
    // output, while no arguments or any other first argument select the info display.
    if (args.length != 0 && args[0].equals("-t"))
    {
      // The viewer receives the class rather than an instance, so it reads the data through this
      // class's getters.
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
    else
    {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }
  }
}
