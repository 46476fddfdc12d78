/*
 * Stand-in for the IntelliJ IDEA 7 host, which can't be had here. Around the real openapi-7.0.3 classes it
 * does the host's part for the BuildDesk plug-in and no more: one open project whose editor prints
 * "Opened <path>", a local file system of the files that exist, dialogs that print their message, and a
 * file chooser that prints its title and reads a path from standard input. Its main loads the plug-in from
 * META-INF/plugin.xml as IDEA does, clicks the actions named as arguments, and serves until its input ends.
 */
package idea;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDialog;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.picocontainer.defaults.DefaultPicoContainer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IdeaStandIn extends ApplicationManager {
    private static BufferedReader ourInput;

    public static void main(String[] args) throws Exception {
        install();
        Document plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(IdeaStandIn.class.getResource("/META-INF/plugin.xml").toString());
        List<ApplicationComponent> components = new ArrayList<>();
        NodeList classes = ((Element) plugin.getElementsByTagName("application-components").item(0))
                .getElementsByTagName("implementation-class");
        for (int i = 0; i < classes.getLength(); i++) {
            ApplicationComponent component = (ApplicationComponent) create(classes.item(i).getTextContent().trim());
            component.initComponent();
            components.add(component);
        }
        Map<String, AnAction> actions = new HashMap<>();
        NodeList nodes = plugin.getElementsByTagName("action");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element action = (Element) nodes.item(i);
            actions.put(action.getAttribute("id"), (AnAction) create(action.getAttribute("class")));
        }
        for (String id : args) {
            AnActionEvent event = event();
            actions.get(id).update(event);
            System.out.println(event.getPresentation().getText());
            actions.get(id).actionPerformed(event);
        }
        System.out.println("IDEA stand-in serving; end the input to quit");
        while (readLine() != null) { /* serve */ }
        SwingUtilities.invokeAndWait(() -> components.forEach(ApplicationComponent::disposeComponent));
    }

    // Installs the Application, with one open project, that the openapi classes reach through ApplicationManager.
    public static void install() {
        ourInput = new BufferedReader(new InputStreamReader(System.in));
        FileEditorManager editors = mock(FileEditorManager.class);
        // Returns no editors and ignores the focus flag, where IDEA returns the editors it opened
        // for the file.
        when(editors.openFile(any(VirtualFile.class), anyBoolean())).thenAnswer(call -> {
            System.out.println("Opened " + ((VirtualFile) call.getArgument(0)).getPath());
            return new FileEditor[0];
        });
        Project project = mock(Project.class);
        when(project.getComponent(FileEditorManager.class)).thenReturn(editors);
        DataContext context = id -> "project".equals(id) ? project : null;
        DataManager dataManager = mock(DataManager.class);
        when(dataManager.getDataContext()).thenReturn(context);

        LocalFileSystem files = mock(LocalFileSystem.class);
        when(files.refreshAndFindFileByIoFile(any(File.class))).thenAnswer(call -> {
            File file = call.getArgument(0);
            if (!file.exists())
                return null;
            VirtualFile virtualFile = mock(VirtualFile.class);
            when(virtualFile.getPath()).thenReturn(file.getAbsolutePath());
            return virtualFile;
        });

        FileChooserFactory choosers = mock(FileChooserFactory.class);
        when(choosers.createFileChooser(any(FileChooserDescriptor.class), any(Project.class))).thenAnswer(call -> {
            FileChooserDescriptor descriptor = call.getArgument(0);
            // Prints the title and reads one line of standard input, ignoring the file to
            // preselect and the project, where IDEA shows a chooser dialog.
            return (FileChooserDialog) (toSelect, chooserProject) -> {
                System.out.println(descriptor.getTitle() + ":");
                String path = readLine();
                VirtualFile chosen = path == null || path.isEmpty() ? null : files.refreshAndFindFileByIoFile(new File(path));
                return chosen == null ? new VirtualFile[0] : new VirtualFile[]{chosen};
            };
        });
        DefaultPicoContainer services = new DefaultPicoContainer();
        services.registerComponentInstance(FileChooserFactory.class.getName(), choosers);

        Application application = mock(Application.class);
        // Runs the action at once on the calling thread with no write lock, unlike IDEA, which
        // takes the application's write lock.
        doAnswer(call -> {
            ((Runnable) call.getArgument(0)).run();
            return null;
        }).when(application).runWriteAction(any(Runnable.class));
        when(application.getComponent(LocalFileSystem.class)).thenReturn(files);
        when(application.getComponent(DataManager.class)).thenReturn(dataManager);
        when(application.getPicoContainer()).thenReturn(services);
        when(application.isUnitTestMode()).thenReturn(true);
        when(application.isHeadlessEnvironment()).thenReturn(true);
        ourApplication = application;
        // Every message dialog only prints its message and answers 0, without waiting for a user.
        Messages.setTestDialog(message -> {
            System.out.println(message);
            return 0;
        });
    }

    // The event of a click on an action in the main menu, in the open project.
    public static AnActionEvent event() {
        return new AnActionEvent(null, DataManager.getInstance().getDataContext(), "MainMenu", new Presentation(), null, 0);
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static String readLine() {
        try {
            return ourInput.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
