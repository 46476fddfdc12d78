/*
 * Hands the command-line arguments to the shared launcher, naming the main class to run.
 */
package com.weldenex;

public class BuildDeskStart {

  public static void main(String[] args) {
    Start.start(args, "com.weldenex.BuildMain");
  }
}
