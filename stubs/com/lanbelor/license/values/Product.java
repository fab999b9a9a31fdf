// Stand-in (stubs/): the product names of the maker's licence check, which is not available here.
package com.lanbelor.license.values;

public enum Product
{
  XDS
}
