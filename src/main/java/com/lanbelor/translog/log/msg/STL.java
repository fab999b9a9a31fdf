/*
 * Wraps a java.util.logging Logger named at construction and keeps a stack of open STLPart
 * sections. Each start and stop is logged at FINE with the elapsed milliseconds; info goes out at
 * INFO and errors at SEVERE.
 */
package com.lanbelor.translog.log.msg;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The transaction log of one service or request: nested parts and messages, written through
 * java.util.logging (debug at FINE).
 */
public class STL
{
  private final Logger log;
  /**
   * Open parts, newest first; stopActPart closes the top one and stopPart any one.
   */
  private final Deque<STLPart> parts = new ArrayDeque<STLPart>();

  public STL(String name)
  {
    this.log = Logger.getLogger(name);
  }

  public STLPart startPart(Class<?> owner, String name)
  {
    STLPart part = new STLPart(owner, name);
    parts.push(part);
    debug("start " + part.name);
    return part;
  }

  public void stopActPart()
  {
    // With no open part this does nothing.
    if (!parts.isEmpty())
      _stop(parts.pop());
  }

  public void stopPart(STLPart part)
  {
    // A part already stopped, or never started here, is ignored, so a second stop logs nothing.
    if (parts.remove(part))
      _stop(part);
  }

  private void _stop(STLPart part)
  {
    debug("stop " + part.name + " after " + (System.currentTimeMillis() - part.start) + " ms");
  }

  public void addIndexText(String text)
  {
    log.fine("index: " + text);
  }

  public void info(String msg)
  {
    log.info(msg);
  }

  public void debug(String msg)
  {
    log.fine(msg);
  }

  public void error(Throwable t)
  {
    // String.valueOf gives the text null when the throwable has no message.
    log.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
  }
}
