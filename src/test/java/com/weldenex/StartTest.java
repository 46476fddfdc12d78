/*
 * Checks BuildDeskStart in two settings: run in-process with user.dir at an installation's bin
 * folder, and run in a fresh JVM from a bin folder that has no installation around it. The first
 * test builds a fake installation layout in a temporary folder and checks the URLs of the context
 * class loader the start installs. It also checks the dev.mode property and that BuildMain ran.
 * The second test checks the exit status and the message printed when the start refuses to run.
 */
package com.weldenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void developmentStartLoadsClassesAndLibsAndRunsBuildMain() throws Exception {
    File bin = tmp.newFolder("bin");
    File module = tmp.newFolder("classes", "main", "module");
    // This jar beside the module folder is expected to stay out of the loader's URLs, while the
    // folder itself and the jars anywhere under lib are in.
    tmp.newFile("classes/main/bd-ant-extensions.jar");
    tmp.newFolder("lib", "mac");
    File lib = tmp.newFile("lib/a.jar");
    File mac = tmp.newFile("lib/mac/b.jar");
    // User dir, loader and stderr are saved so that the finally block can restore what
    // BuildDeskStart and this test replace, keeping later tests unaffected.
    String userDir = System.getProperty("user.dir");
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    PrintStream err = System.err;
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    System.setErr(new PrintStream(errors, true));
    System.setProperty("user.dir", bin.getPath());
    try {
      BuildDeskStart.main(new String[] {"a.txt"});
      URLClassLoader started = (URLClassLoader) Thread.currentThread().getContextClassLoader();
      // Comparing sets makes the check independent of the order in which the folders are scanned.
      assertEquals(new HashSet(Arrays.asList(new Object[] {module.toURL(), lib.toURL(), mac.toURL()})),
          new HashSet(Arrays.asList(started.getURLs())));
    } finally {
      System.setProperty("user.dir", userDir);
      System.setErr(err);
      Thread.currentThread().setContextClassLoader(loader);
    }
    assertEquals("true", System.getProperty("dev.mode"));
    // This is BuildMain's message, so it shows that the started loader reached BuildMain; it holds
    // only while this user has no com.weldenex.idea.port preference stored.
    assertTrue(errors.toString(), errors.toString().contains("BuildDesk plug-in is not running"));
  }

  @Test
  public void refusesToStartOutsideAnInstallation() throws Exception {
    // A separate JVM lets the exit status be checked without ending the test JVM; its working
    // directory is a bare bin folder.
    Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", new File("target/classes").getAbsolutePath(), "com.weldenex.BuildDeskStart")
        .directory(tmp.newFolder("bin")).redirectErrorStream(true).start();
    // All output is read before waitFor, so a full pipe cannot stall the child process.
    String output = new String(process.getInputStream().readAllBytes());
    assertEquals(255, process.waitFor());
    assertTrue(output, output.contains("Application should be started from <INSTALLATION_DIR>/bin"));
  }
}
