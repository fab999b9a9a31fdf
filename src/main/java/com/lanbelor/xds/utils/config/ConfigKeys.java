/*
 * Each constant's value is the same as its name, so a properties file uses these names as keys,
 * and code looks settings up through IdentC.getAttrVal with these constants.
 */
package com.lanbelor.xds.utils.config;

/**
 * Names of the configuration keys (xds-repository.properties).
 */
public class ConfigKeys
{
  public static final String StoreMode = "StoreMode";
  public static final String IntegratedSourceRepository = "IntegratedSourceRepository";
  public static final String RepositoryUniqueId = "RepositoryUniqueId";
  public static final String JdbcUrl = "JdbcUrl";
  public static final String JdbcUser = "JdbcUser";
  public static final String JdbcPassword = "JdbcPassword";
  public static final String setBinaryStreamWithLen = "setBinaryStreamWithLen";
  public static final String HCAPLoginValue = "HCAPLoginValue";
  public static final String SunStorageTekNode = "SunStorageTekNode";
  public static final String SunStorageTekPort = "SunStorageTekPort";
}
