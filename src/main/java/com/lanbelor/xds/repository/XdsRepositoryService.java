/*
 * Starts the XDS repository service by running the base start first and then, inside a logged
 * "LicenseEnforcement" part, calling the license enforcer for the XDS product only when the system
 * property com.lanbelor.ELC is true.
 */
package com.lanbelor.xds.repository;

import com.lanbelor.license.LicenseEnforcer;
import com.lanbelor.license.values.Product;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.service.XdsService;

public class XdsRepositoryService extends XdsService
{
  private static final long serialVersionUID = 1L;

  public XdsRepositoryService()
  {
    super();
  }

  @Override
  protected void serviceStart(STL stl) throws Throwable
  {
    super.serviceStart(stl);
    System.out.println("Now Start the XDS Repository Service");

    stl.startPart(this.getClass(), "LicenseEnforcement");
    try
    {
      // parseBoolean is true only for "true" in any case, so an absent, misspelled or other value
      // leaves enforcement off.
      boolean ELC = Boolean.parseBoolean(System.getProperty("com.lanbelor.ELC", Boolean.FALSE.toString()));

      if (!ELC)
      {
        stl.info("2) No LicenseEnforcer active.");
        return;
      }

      stl.info("Start LicenseEnforcer.");
      LicenseEnforcer.enforceProduct(Product.XDS, stl);
    }
    finally
    {
      // Runs on the early return and when enforcement throws, so the logged part is always closed.
      stl.stopActPart();
    }
  }
}
