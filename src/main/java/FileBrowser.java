import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the phone's folders. A chosen file is opened as the i0 file when mode == 0, and replaces
 * the shown page when mode == 1.
 */
public final class FileBrowser implements CommandListener {

    public int mode;
    private final PageEditor editor;
    /**
     * When not empty, the path ends with '/', because JSR-75 root and directory names end with '/'
     * and are appended as they are.
     */
    private String folder = "";//"" - корни

    public FileBrowser(PageEditor editor) {
        this.editor = editor;
    }

    public final void show() {
        List list = new List(folder.length() == 0 ? "/" : folder, List.IMPLICIT);
        list.setCommandListener(this);
        // The list is shown before it is filled, so an IOException alert appears over it and
        // returns to it.
        AOWDecode_i0.dsp.setCurrent(list);
        try {
            Enumeration e;
            if (folder.length() == 0) {
                e = FileSystemRegistry.listRoots();
            } else {
                // The ".." entry is offered only below the roots.
                list.append("..", null);
                FileConnection dir = (FileConnection) Connector.open("file:///" + folder, Connector.READ);
                e = dir.list();
                // The names are already in the enumeration, so the directory connection can be
                // closed before they are read.
                dir.close();
            }
            while (e.hasMoreElements()) {list.append((String) e.nextElement(), null);}
        } catch (IOException e) {AOWDecode_i0.Alert(e.getMessage());}
    }

    public final void commandAction(Command c, Displayable d) {
        String name = ((List) d).getString(((List) d).getSelectedIndex());
        if (name.equals("..")) {
            // Cuts back to the '/' before the trailing one: "c/pics/" finds index 1 and becomes
            // "c/", while "c/" finds -1 and becomes "", which shows the roots.
            folder = folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1);
            show();
        } else if (name.endsWith("/")) {
            folder += name;
            show();
        } else {
            try {
                // Opened with the default read-write mode.
                FileConnection file = (FileConnection) Connector.open("file:///" + folder + name);
                if (mode == 0) {
                    // The connection stays open because the editor reads pages later through di;
                    // filePath must be set before loadPages runs.
                    AOWDecode_i0.inputFile = file;
                    AOWDecode_i0.di = file.openDataInputStream();
                    editor.filePath = file.getURL();
                    editor.loadPages();
                } else {
                    // The size is cast to int and the whole file is held in one array.
                    byte[] data = new byte[(int) file.fileSize()];
                    DataInputStream in = file.openDataInputStream();
                    in.readFully(data);
                    in.close();
                    file.close();
                    // The source file is closed before the editor writes the page.
                    editor.savePage(data);
                }
            } catch (IOException e) {AOWDecode_i0.Alert(e.getMessage());}
        }
    }
}
