package com.weldenex;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.prefs.Preferences;

// BuildDesk's end of the link to the IDEA plug-in: asks IDEA to open each file given as an argument.
public class BuildMain {

  private static final String IDEA_PORT = "com.weldenex.idea.port";

  public static void main(String[] args) throws IOException {
    // The plug-in keeps its port under this key while it runs; -1, the default when the key is
    // absent, means no IDEA is listening.
    int port = Preferences.userRoot().getInt(IDEA_PORT, -1);
    if (port == -1) {
      System.err.println("IntelliJ IDEA with the BuildDesk plug-in is not running: no file is opened");
      return;
    }
    for (int i = 0; i < args.length; i++) {
      Properties request = new Properties();
      request.setProperty("file.path", new File(args[i]).getAbsolutePath());
      // One connection per file, to the loopback address, which is the only one the plug-in
      // serves.
      Socket socket = new Socket(InetAddress.getByName(null), port);
      try {
        request.store(socket.getOutputStream(), null);
      } finally {
        socket.close();
      }
    }
  }
}
