/*
 * Carries one request's transaction log, its configuration and its JDBC connection. loadConfig
 * builds the Properties that the constructor takes. It reads the file named by the CONFIG_PROPERTY
 * system property when that property is set, and otherwise the classpath resource. The getters
 * return a default for any missing key. Both connection getters hand out the same connection with
 * auto-commit off, so every statement of the request runs in one transaction, which ends only when
 * commitAndClose commits it. The statement helpers pass straight through to JDBC.
 */
package com.lanbelor.xds.utils.base;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.utils.config.ConfigKeys;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The context of one request: its transaction log, the configuration and the database connection,
 * which is opened on first use and kept until commitAndClose.
 */
public class IdentC
{
  /** Names a properties file that replaces the shipped xds-repository.properties. */
  public static final String CONFIG_PROPERTY = "xds.repository.config";

  private final STL stl;
  private final Properties config;
  /**
   * Null until the first connection getter is called, and null again after commitAndClose, so a
   * later getter call opens a fresh connection.
   */
  private Connection conn;

  public IdentC(STL stl, Properties config)
  {
    this.stl = stl;
    this.config = config;
  }

  public static Properties loadConfig() throws Exception
  {
    Properties config = new Properties();
    String file = System.getProperty(CONFIG_PROPERTY);
    try (InputStream in = file != null ? new FileInputStream(file)
        : IdentC.class.getResourceAsStream("/xds-repository.properties"))
    {
      config.load(in);
    }
    return config;
  }

  public STL getStl()
  {
    return stl;
  }

  public String getAttrVal(String key, String defaultValue)
  {
    return config.getProperty(key, defaultValue);
  }

  public boolean getAttrValBool(String key, boolean defaultValue)
  {
    // Boolean.parseBoolean returns true only for "true" in any letter case. A set value such as
    // "yes" or "1" therefore reads as false, and the default applies only when the key is absent.
    return Boolean.parseBoolean(getAttrVal(key, String.valueOf(defaultValue)));
  }

  public String buildCfgHierarchyInfo()
  {
    return "repository " + getAttrVal(ConfigKeys.RepositoryUniqueId, "?") + ", store "
        + getAttrVal(ConfigKeys.StoreMode, "DB");
  }

  /** Reads and writes share one connection, so a read sees what this request wrote. */
  public Connection getRepositorySelectDBConnection() throws SQLException
  {
    return getRepositoryModifyDBConnection();
  }

  public Connection getRepositoryModifyDBConnection() throws SQLException
  {
    if (conn == null)
    {
      // JdbcUrl has no default. The user and password fall back to sa and an empty password, which
      // is what the tests' H2 databases get, since their configurations set neither.
      conn = DriverManager.getConnection(getAttrVal(ConfigKeys.JdbcUrl, null),
          getAttrVal(ConfigKeys.JdbcUser, "sa"), getAttrVal(ConfigKeys.JdbcPassword, ""));
      // With auto-commit off, nothing written through this connection reaches other connections
      // until commitAndClose commits it.
      conn.setAutoCommit(false);
    }
    return conn;
  }

  public void commitAndClose() throws SQLException
  {
    if (conn == null)
      return;
    try
    {
      // If commit throws, the finally block still closes the connection and clears the field, and
      // the exception then reaches the caller.
      conn.commit();
    }
    finally
    {
      conn.close();
      conn = null;
    }
  }

  public PreparedStatement prepareStatement(Connection c, String sql) throws SQLException
  {
    return c.prepareStatement(sql);
  }

  public void execute(PreparedStatement stmt) throws SQLException
  {
    stmt.execute();
  }

  public ResultSet executeQuery(PreparedStatement stmt) throws SQLException
  {
    return stmt.executeQuery();
  }

  public void closeStatement(PreparedStatement stmt) throws SQLException
  {
    if (stmt != null)
      stmt.close();
  }
}
