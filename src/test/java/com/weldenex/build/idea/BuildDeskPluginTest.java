package com.weldenex.build.idea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.weldenex.BuildMain;

import idea.IdeaStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildDeskPluginTest {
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
        BuildMain.main(new String[]{a.getPath(), new File(tmp.getRoot(), "missing.txt").getPath(), b.getPath()});
        String expected = "Opened " + a.getPath() + "\nOpened " + b.getPath() + "\n";
        for (long end = System.currentTimeMillis() + 10000; !printed.toString().equals(expected) && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertEquals(expected, printed.toString());
        plugin.disposeComponent();
        assertEquals(-1, Preferences.userRoot().getInt("com.weldenex.idea.port", -1));
    }

    @Test
    public void openBuildDeskAsksAgainUntilAnInstallationIsChosen() throws Exception {
        File notInstallation = tmp.newFolder("other");
        File installation = tmp.newFolder("builddesk", "bin").getParentFile();
        new File(installation, "bin/start.jar").createNewFile();
        install(notInstallation.getPath() + "\n" + installation.getPath() + "\n");
        OpenBuildDeskAction action = new OpenBuildDeskAction();
        AnActionEvent event = IdeaStandIn.event();
        action.update(event);
        assertEquals("Open BuildDesk", event.getPresentation().getText());
        assertEquals("Open BuildDesk", event.getPresentation().getDescription());
        assertNotNull(event.getPresentation().getIcon());
        action.actionPerformed(event);
        String prompt = "Please Point To BuildDesk Installation:\n";
        assertEquals(prompt + "Cannot find BuildDesk installation\n" + prompt, printed.toString());
        assertEquals(installation.getPath(), Preferences.userRoot().get(BD_PATH, null));
    }

    @Test
    public void openBuildDeskCancelledStoresNothing() {
        install("\n");
        new OpenBuildDeskAction().actionPerformed(IdeaStandIn.event());
        assertNull(Preferences.userRoot().get(BD_PATH, null));
    }
}
