/*
 * Lets another local process open a file in the IDE through a loopback socket. The constructor
 * binds a server socket, publishes its port in user Preferences and starts a background thread.
 * That thread accepts one connection at a time, reads it as a Properties request and hands the
 * request to the Swing event thread, which opens the file named by file.path in the current
 * project's editor. dispose removes the port key, interrupts the thread and closes the socket.
 */
package com.weldenex.build.idea;

import com.intellij.ide.DataManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

public class OpenFileService {
    private ServerSocket mySocket;
    private Thread myThread;

    public OpenFileService() {
        try {
            mySocket = new ServerSocket();
            // A null host name resolves to the loopback address, and port 0 lets the system pick a
            // free port, which is read back and stored so that clients can find it.
            mySocket.bind(new InetSocketAddress(InetAddress.getByName(null), 0));
            InetSocketAddress address = (InetSocketAddress) mySocket.getLocalSocketAddress();
            Preferences.userRoot().putInt("com.weldenex.idea.port", address.getPort());
            Preferences.userRoot().flush();
        } catch (IOException e) {
            Messages.showErrorDialog("Cannot setup a socker: I/O Error", "File Open Handler");
        } catch (BackingStoreException e) {
            Messages.showErrorDialog("Cannot setup a socker: Preferences write error", "File Open Handler");
        }

        myThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Each request waits half a second first; an interrupt arriving during
                        // this sleep is what ends the loop.
                        sleep(500);
                        Properties request = waitForRequest();
                        execute(request);
                    }
                } catch (InterruptedException e) { /* Terminate */ }
            }

            private void execute(final Properties request) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ApplicationManager.getApplication().runWriteAction(new Runnable() {
                            public void run() {
                                // The project comes from the data context of the focused
                                // component; with no project, the request is dropped.
                                final Project project = (Project) DataManager.getInstance().getDataContext().getData("project");
                                if (project == null)
                                    return;

                                // A request body such as file.path=/home/u/A.java opens that file
                                // and gives it focus; a missing key or a path the file system
                                // cannot find does nothing.
                                String path = request.getProperty("file.path");
                                if (path != null) {
                                    final VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(new File(path));
                                    if (file != null) {
                                        FileEditorManager.getInstance(project).openFile(file, true);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        };
        myThread.start();
    }

    /**
     * Blocks until a client connects and reads properties until the client ends the stream; any
     * I/O error, including the socket being closed by dispose, yields empty or partial properties.
     * Each connection is closed afterwards without a reply.
     */
    private Properties waitForRequest() {
        Properties props = new Properties();
        Socket socket = null;
        try {
            socket = mySocket.accept();
            props.load(socket.getInputStream());
        } catch (IOException e) {
            /* ignore; an empty request is returned */
        } finally {
            if (socket != null)
                try {
                    socket.close();
                } catch (IOException e1) { /* ignore */ }
        }
        return props;
    }

    public void dispose() {
        Preferences.userRoot().remove("com.weldenex.idea.port");
        myThread.interrupt();
        // closing the server socket unblocks accept() so the thread can see the interrupt
        if (mySocket != null) {
            try {
                mySocket.close();
            } catch (IOException e) { /* ignore */ }
        }
    }
}
