// Stand-in (stubs/) for the maker's licence check, which is not available here. It has no licence
// to check against, so it refuses every product.
package com.lanbelor.license;

import com.lanbelor.license.values.Product;
import com.lanbelor.translog.log.msg.STL;

public class LicenseEnforcer
{
  public static void enforceProduct(Product product, STL stl) throws Exception
  {
    stl.info("No licence for " + product + ".");
    throw new Exception("No valid licence for product " + product + ".");
  }
}
