/*
 * Boots the application by building a URLClassLoader over the installation's class roots and
 * calling the named main class's main method through it. start records the class name, decides
 * between development and production from how Start itself was loaded, and takes the home
 * directory to be the parent of the working directory. It exits if the expected class root is
 * missing there. The static fields are filled in start and then read by later calls, so
 * collectRootUrls and invoke work only after start has set them. Any exception while loading or
 * invoking is caught and reported as a diagnostic dump rather than propagated.
 */
package com.weldenex;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPopupMenu;

public class Start {

  private static final String PRODUCTION_CLASSROOTS = "jars";
  private static final String DEVELOPMENT_CLASSROOTS = "classes/main";
  private static final String DEVELOPMENT_LIBS = "lib";
  private static File myHomeDir;
  private static String myClassName;
  private static URLClassLoader ourLoader;

  public static void start(String[] args, String className) {
    myClassName = className;
    // Makes popup menus heavyweight by default; setting it before the main class loads covers
    // every popup created afterwards.
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    boolean devMode = setupDevMode();
    // For example, a working directory of /opt/app/bin gives the home /opt/app, so production jars
    // are looked for in /opt/app/jars.
    myHomeDir = new File(System.getProperty("user.dir")).getParentFile();
    checkWorkingDir();
    // Starts empty so the failure report can still print a classpath if configureClassloader
    // itself throws.
    URL[] urls = new URL[0];
    try {
      urls = configureClassloader(devMode);
      invoke(args);
    } catch (Exception e) {
      System.out.println("Cannot start application");
      System.out.println("home dir:   "+ myHomeDir);
      System.out.println("main class: "+ myClassName);
      System.out.println("classpath:  "+ toString(urls));
      System.out.println("properties: "+ toString(System.getProperties()));
      System.out.println("stack trace: \n");
      e.printStackTrace();
    }
  }

  /**
   * Publishes the detected mode as the system property dev.mode, with the value "true" or "false".
   */
  public static boolean setupDevMode() {
    boolean devMode = isDevelopmentMode();
    System.setProperty("dev.mode", devMode + "");
    return devMode;
  }

  /**
   * Ends the process when the class root for the detected mode is absent under the home directory.
   */
  private static void checkWorkingDir() {
    if (isDevelopmentMode()) {
      File classes = new File(myHomeDir, DEVELOPMENT_CLASSROOTS);
      if (!classes.exists()) {
        cancelStart("Application should be started from <INSTALLATION_DIR>/bin");
      }
    } else {
      File jars = new File(myHomeDir, PRODUCTION_CLASSROOTS);
      if (!jars.exists()) {
        cancelStart("Application should be started from <INSTALLATION_DIR>/bin");
      }
    }
  }

  private static URL[] configureClassloader(boolean devMode) throws MalformedURLException {
    URL[] rootUrls = collectRootUrls(devMode);
    ourLoader = new URLClassLoader(rootUrls) {
      public URL findResource(String name) {
        return super.findResource(name);
      }

      public Enumeration findResources(String name) throws IOException {
        return super.findResources(name);
      }

      protected String findLibrary(String libname) {
        return super.findLibrary(libname);
      }
    };
    // Code that looks classes up through the thread's context loader then sees the same roots as
    // the main class.
    Thread.currentThread().setContextClassLoader(ourLoader);
    return rootUrls;
  }

  // Loaded from a plain class directory means development, from a jar means production.
  private static boolean isDevelopmentMode() {
    String typeError = "Cannot determine installation type. ";
    // For example, com.weldenex.Start becomes /com/weldenex/Start.class.
    String resName = "/"+ Start.class.getName().replace('.', '/') + ".class";
    URL res = Start.class.getResource(resName);
    if (res == null) {
      cancelStart(typeError + "Resource not found: "+ resName);
    }
    String protocol = res.getProtocol();
    if ("file".equals(protocol)) {
      return true;
    }
    if ("jar".equals(protocol)) {
      return false;
    }
    cancelStart(typeError + "Installation url="+ res);
    // Satisfies the compiler; cancelStart has already ended the process.
    return false;
  }

  // Parameter types of main(String[]).
  private static Class[] MAIN_PARAMETER_TYPES = new Class[]{String[].class};

  private static void invoke(String[] args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    Class mainClass = ourLoader.loadClass(myClassName);
    Method mainMethod = mainClass.getMethod("main", MAIN_PARAMETER_TYPES);
    // The receiver is null because main is static, and args is wrapped so the whole array arrives
    // as the single String[] parameter.
    mainMethod.invoke(null, new Object[] {args});
  }

  private static URL[] collectRootUrls(boolean devMode) throws MalformedURLException {
    if (devMode) {
      File classes = new File(getHomeDir(), DEVELOPMENT_CLASSROOTS);
      FilenameFilter hackFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
          return !"bd-ant-extensions.jar".equalsIgnoreCase(name);
        }
      };
      // Each entry of the class directory, except that one jar, becomes its own root; listFiles
      // gives null when the directory is missing.
      File[] roots = classes.listFiles(hackFilter);
      List result = new ArrayList();
      if (roots != null) {
        for (int i = 0; i < roots.length; i++) {
          result.add(roots[i].toURL());
        }
      }
      // Class roots come before library jars, so the loader searches them first.
      result.addAll(Arrays.asList(collectJars(new File(getHomeDir(), DEVELOPMENT_LIBS))));
      return (URL[])result.toArray(new URL[result.size()]);
    } else {
      return collectJars(new File(getHomeDir(), PRODUCTION_CLASSROOTS));
    }
  }

  private static URL[] collectJars(File jarsDir) throws MalformedURLException {
    ArrayList all = new ArrayList();
    addJars(jarsDir, all);
    // Development layouts also keep jars in mac and windows subdirectories of the given directory.
    if (isDevelopmentMode()) {
      addJars(new File(jarsDir, "mac"), all);
      addJars(new File(jarsDir, "windows"), all);
    }
    return (URL[])all.toArray(new URL[all.size()]);
  }

  private static void addJars(File parent, List list) throws MalformedURLException {
    // The match is case-sensitive, so a name ending in .JAR is skipped; list returns null when
    // parent is not a directory.
    String[] jars = parent.list(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.endsWith(".jar");
      }
    });
    if (jars != null) {
      for (int i = 0; i < jars.length; i++) {
        list.add(new File(parent, jars[i]).toURL());
      }
    }
  }

  private static File getHomeDir() {
    return myHomeDir;
  }

  private static String toString(Object[] objects) {
    // The output opens with a newline and puts each element on its own line, indented three
    // spaces.
    StringBuffer result = new StringBuffer("\n");
    for (int i = 0; i < objects.length; i++) {
      Object each = objects[i];
      result.append("   "+ each.toString() + "\n");
    }
    return result.toString();
  }

  private static String toString(Map map) {
    StringBuffer result = new StringBuffer("\n");
    Set keys = map.keySet();
    for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
      Object key = iterator.next();
      result.append("   "+ key + "=" + map.get(key) + "\n");
    }
    return result.toString();
  }

  private static void cancelStart(String message) {
    System.err.println(message);
    // A nonzero status tells the calling script that startup failed.
    System.exit(-1);
  }
}
