/*
 * Holds the section name, prefixed with the owner's simple class name, and the creation time that
 * STL uses to report how long the section ran.
 */
package com.lanbelor.translog.log.msg;

/**
 * One named section of a transaction log, opened by {@link STL#startPart(Class, String)}.
 */
public class STLPart
{
  final String name;
  final long start = System.currentTimeMillis();

  STLPart(Class<?> owner, String name)
  {
    this.name = owner.getSimpleName() + "." + name;
  }
}
