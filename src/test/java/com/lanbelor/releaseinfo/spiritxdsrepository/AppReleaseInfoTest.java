/*
 * Runs AppReleaseInfo.main with -t while System.out points at a buffer, then checks that exactly
 * ten lines were printed: the build date line plus the nine fixed release values listed in the
 * loop.
 */
package com.lanbelor.releaseinfo.spiritxdsrepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class AppReleaseInfoTest
{
  @Test
  void textOptionPrintsEveryReleaseValue() throws Exception
  {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush is on, so every println reaches the buffer before the output is read.
    System.setOut(new PrintStream(out, true));
    try
    {
      AppReleaseInfo.main(new String[] {"-t"});
    }
    finally
    {
      // Restored in finally, so a failing main cannot leave the other tests writing into the
      // buffer.
      System.setOut(stdout);
    }
    List<String> lines = out.toString().lines().toList();
    assertEquals(10, lines.size());
    // The build date changes on every build, so only its prefix is checked.
    assertTrue(lines.stream().anyMatch(l -> l.startsWith("build date: ")));
    for (String line : new String[] {"project: SpiritXDSRepository", "version: TRUNK-SNAPSHOT", "build number: 4841",
        "build time stamp: 2025-03-09T01:04:46Z", "build host: build.vendor.example 127.0.0.1",
        "company: Example Vendor GmbH.", "copyright: Example Vendor GmbH.", "mail: office@vendor.example",
        "home: http://www.vendor.example"})
      assertTrue(lines.contains(line), line);
  }
}
