package com.hg.jdbc;

import java.sql.SQLException;

/**
 * Driver for local connections.
 *
 */
public class LocDriver
  extends BaseMetaData
{

  /**
   * Constructor for LocDriver.
   *
   * @param c a {@link com.hg.jdbc.BaseConnection} object
   */
  public LocDriver(BaseConnection c)
  {
    super(c);
  }

  /**
   * <p>getDriverName.</p>
   *
   * @return a {@link java.lang.String} object
   * @throws java.sql.SQLException if any.
   */
  public String getDriverName()
    throws SQLException
  {
    // Fixed name reported for this driver. It does not depend on the connection given to the
    // constructor.
    return "HG LOC DRIVER";
  }
}
