package com.weldenex.build.idea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.weldenex.BuildMain;

import idea.IdeaStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildDeskPluginTest {
    /**
     * This preference holds the chosen installation; setUp clears it so each test starts with none
     * stored.
     */
    private static final String BD_PATH = "com.weldenex.bd.path";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final InputStream in = System.in;
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        System.setOut(new PrintStream(printed, true));
        Preferences.userRoot().remove(BD_PATH);
    }

    @After
    public void tearDown() {
        System.setIn(in);
        System.setOut(out);
    }

    private void install(String input) {
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        IdeaStandIn.install();
    }

    @Test
    public void opensTheExistingFilesThatBuildDeskSends() throws Exception {
        File a = tmp.newFile("a.txt");
        File b = tmp.newFile("b.txt");
        install("");
        BuildDeskPlugin plugin = new BuildDeskPlugin();
        plugin.initComponent();
        // missing.txt sits between two existing files; the expected output leaves it out, so a
        // file that does not exist is skipped and the later one still opens.
        BuildMain.main(new String[]{a.getPath(), new File(tmp.getRoot(), "missing.txt").getPath(), b.getPath()});
        String expected = "Opened " + a.getPath() + "\nOpened " + b.getPath() + "\n";
        // Requests are handled off this thread, so the output is polled for up to ten seconds
        // before the final check.
        for (long end = System.currentTimeMillis() + 10000; !printed.toString().equals(expected) && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertEquals(expected, printed.toString());
        int port = Preferences.userRoot().getInt("com.weldenex.idea.port", -1);
        // Each non-loopback address of each interface must refuse a connection on the port; only
        // ConnectException is accepted, so any other error fails the test.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                if (!address.isLoopbackAddress())
                    try {
                        new Socket(address, port).close();
                        fail("the port is reached from " + address);
                    } catch (ConnectException e) { /* only this machine's loopback is served */ }
        plugin.disposeComponent();
        // After disposal the port preference is gone, so BuildMain would report the plug-in as not
        // running.
        assertEquals(-1, Preferences.userRoot().getInt("com.weldenex.idea.port", -1));
    }

    @Test
    public void openBuildDeskAsksAgainUntilAnInstallationIsChosen() throws Exception {
        File notInstallation = tmp.newFolder("other");
        // The folder other has no bin folder and is rejected, while builddesk has one and is
        // accepted.
        File installation = tmp.newFolder("builddesk", "bin").getParentFile();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, getClass().getName());
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, getClass().getProtectionDomain().getCodeSource().getLocation().toString());
        // An empty jar whose manifest names this test class and the test classes location, so
        // launching the installation runs the main below.
        new JarOutputStream(new FileOutputStream(new File(installation, "bin/start.jar")), manifest).close();
        install(notInstallation.getPath() + "\n" + installation.getPath() + "\n");
        OpenBuildDeskAction action = new OpenBuildDeskAction();
        AnActionEvent event = IdeaStandIn.event();
        action.update(event);
        assertEquals("Open BuildDesk", event.getPresentation().getText());
        assertEquals("Open BuildDesk", event.getPresentation().getDescription());
        assertNotNull(event.getPresentation().getIcon());
        action.actionPerformed(event);
        String prompt = "Please Point To BuildDesk Installation:\n";
        // The rejected first answer produces one error dialog, then the chooser asks again.
        assertEquals(prompt + "Cannot find BuildDesk installation\n" + prompt, printed.toString());
        assertEquals(installation.getPath(), Preferences.userRoot().get(BD_PATH, null));
        File env = new File(installation, "bin/env.txt");
        // BuildDesk runs as a separate process, so env.txt is polled until it has content;
        // matching PATH shows the launch passes this process's PATH through.
        for (long end = System.currentTimeMillis() + 10000; env.length() == 0 && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertEquals(System.getenv("PATH"), new String(Files.readAllBytes(env.toPath())));
    }

    // BuildDesk as the action starts it from the installation above: writes the PATH it was given to env.txt
    public static void main(String[] args) throws IOException {
        // A relative name, so the file is written to the working directory; the test reads it from
        // bin, which shows where the process is started.
        FileWriter writer = new FileWriter("env.txt");
        writer.write(String.valueOf(System.getenv("PATH")));
        writer.close();
    }

    @Test
    public void openBuildDeskCancelledStoresNothing() {
        install("\n");
        new OpenBuildDeskAction().actionPerformed(IdeaStandIn.event());
        assertNull(Preferences.userRoot().get(BD_PATH, null));
    }
}
