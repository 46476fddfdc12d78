/*
 * Application component that creates the file-open socket service when the IDE initializes it and
 * disposes of it on shutdown; main runs only the initialization, outside the IDE.
 */
package com.weldenex.build.idea;

import com.intellij.openapi.components.ApplicationComponent;

public class BuildDeskPlugin implements ApplicationComponent {
    private OpenFileService myFileOpen;

    public void initComponent() {
        myFileOpen = new OpenFileService();
    }

    public void disposeComponent() {
        myFileOpen.dispose();
    }

    public String getComponentName() {
        return "FileOpenHandler";
    }

    public static void main(String[] args) {
        BuildDeskPlugin handler = new BuildDeskPlugin();
        handler.initComponent();
    }
}
