/*
 * Menu or toolbar action that launches an external BuildDesk installation. The installation path
 * is kept in user Preferences under a fixed key and cached in myLastFile. actionPerformed restores
 * that cached file, and startBuildDesk then loops between asking for a location with choosePath
 * and launching with _startBuildDesk. After each failed launch it shows an error dialog, and it
 * stops once a launch succeeds or the user cancels the chooser.
 */
package com.weldenex.build.idea;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Icon;

public class OpenBuildDeskAction extends AnAction {
    private Icon myIcon = IconLoader.findIcon("/com/weldenex/build/idea/builddesk.png");
    /**
     * Last chosen installation, also used as the chooser's initial selection; it stays null until
     * it is restored from preferences or picked.
     */
    private VirtualFile myLastFile;

    private static final Logger LOG = Logger.getInstance("BuildDesk");

    public void update(AnActionEvent anActionEvent) {
        anActionEvent.getPresentation().setIcon(myIcon);
        anActionEvent.getPresentation().setText("Open BuildDesk");
        anActionEvent.getPresentation().setDescription("Open BuildDesk");
    }

    public void actionPerformed(final AnActionEvent anActionEvent) {
        final String bdPath = Preferences.userRoot().get("com.weldenex.bd.path", null);
        // The cached file is restored only once per action instance, and only if a path was saved;
        // if the saved path no longer resolves, the field stays null and the chooser is shown.
        if (bdPath != null && myLastFile == null) {
            ApplicationManager.getApplication().runWriteAction(new Runnable() {
                public void run() {
                    myLastFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(new File(bdPath));
                }
            });
        }

        // With no saved path, the chooser must appear before the first launch attempt.
        startBuildDesk(anActionEvent, bdPath == null);
    }

    private void startBuildDesk(AnActionEvent anActionEvent, boolean askFirstTime) {
        boolean firstTime = true;
        boolean success = true;
        while (true) {
            // The chooser is shown on the first pass when there was no saved path, after any
            // failed launch, or whenever no file is known. For example, with a stale saved path,
            // the first launch fails, the dialog appears, and the next pass has success false, so
            // it asks again.
            if ((askFirstTime && firstTime) || !success || myLastFile == null) {
                boolean chosen = choosePath(anActionEvent);
                if (!chosen)
                    return;
            }
            firstTime = false;
            success = _startBuildDesk();
            if (success)
                return;
            showCannotStartDialog(getProject(anActionEvent));
        }
    }

    private boolean choosePath(AnActionEvent anActionEvent) {
        // Files and folders are both selectable, one at a time, so either a Mac .app bundle or an
        // installation directory can be picked.
        FileChooserDescriptor descriptor = new FileChooserDescriptor(true, true, false, false, false, false);
        descriptor.setTitle("Please Point To BuildDesk Installation");
        Project project = getProject(anActionEvent);
        VirtualFile[] files = FileChooser.chooseFiles(project, descriptor, myLastFile);
        // An empty result means the user cancelled, which ends the loop in startBuildDesk without
        // launching; a pick is saved and flushed at once, so it persists even if the launch then
        // fails.
        if (files.length > 0) {
            myLastFile = files[0];
            Preferences.userRoot().put("com.weldenex.bd.path", myLastFile.getPath());
            try {
                Preferences.userRoot().flush();
            } catch (BackingStoreException e) {
                LOG.error(e);
            }
            return true;
        }
        return false;
    }

    private Project getProject(AnActionEvent anActionEvent) {
        return (Project) anActionEvent.getDataContext().getData("project");
    }

    /**
     * Returns true once a process has been spawned, without waiting for it; returns false when the
     * expected launcher file is missing or exec throws.
     */
    private boolean _startBuildDesk() {
        Runtime runtime = Runtime.getRuntime();
        try {
            File path = new File(myLastFile.getPath());
            // On a Mac, a path ending in .app, in any case, is handed to the open command.
            if (path.getPath().toLowerCase().endsWith(".app") && SystemInfo.isMac) {
                runtime.exec(new String[]{"open", path.getPath().replace('\\', '/')});
                return true;
            }

            File bin = new File(path, "bin");
            File exe = new File(bin, "builddesk.exe");
            File startJar = new File(bin, "start.jar");
            // Windows needs bin/builddesk.exe; other systems need bin/start.jar, run with the java
            // on the PATH. Both run with bin as the working directory, so /opt/bd runs java -jar
            // /opt/bd/bin/start.jar inside /opt/bd/bin.
            if (SystemInfo.isWindows) {
                if (exe.exists()) {
                    runtime.exec(exe.getAbsolutePath(), null, bin);
                    return true;
                } else {
                    return false;
                }
            } else {
                if (!startJar.exists())
                    return false;
                runtime.exec(new String[]{"java", "-jar", startJar.getAbsolutePath()}, null, bin);
                return true;
            }
        } catch (IOException e) {
            // An exec failure is logged and reported like a missing installation, which leads the
            // caller to show the dialog and ask again.
            LOG.info(e);
            return false;
        }
    }

    private void showCannotStartDialog(Project project) {
        Messages.showErrorDialog(project, "Cannot find BuildDesk installation", "Cannot Start BuildDesk");
    }
}
