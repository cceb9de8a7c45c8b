/*
 * Runs one background job on its own thread: the constructor stores a task id and a parameter, and
 * run dispatches on the id, casting the parameter to the type that task needs. Settings, card
 * reload, download list, file browser, camera, text and input loops share this one entry point.
 * Ids 9 and unmatched ids do nothing.
 */
package unnamed;

// =========================================================================
//  Runs one background task, chosen by its task id, on its own thread.
// =========================================================================
public final class WorkerThread extends Thread {

    /**
     * Its type depends on taskId; a mismatched parameter throws ClassCastException inside run.
     */
    private Object taskParam = null;
    private int    taskId    = 0;

    public WorkerThread(int taskId, Object param) {
        this.taskId    = taskId;
        this.taskParam = param;
    }

    public final void run() {
        switch (taskId) {

        case 0:
            SettingsStore.savePrefs();
            return;
        case 1:
            SettingsStore.loadPrefs();
            return;
        case 2:
            GameCanvas.getInstance().reloadCard((ItemInfo) taskParam);
            return;
        case 3:
            ((DownloadListController)taskParam).refresh();
            return;
        case 4:
            ((DownloadListController)taskParam).applyRename();
            return;
        case 5:
            ((FileBrowser)taskParam).paste();
            return;
        case 6:
            ((FileBrowser)taskParam).renameEntry();
            return;
        case 7:
            ((FileBrowser)taskParam).deleteEntry();
            return;

        // no-op task
        case 9:
            return;

        case 10:
            GameCanvas.startUp();
            return;
        case 12:
            // Priority 3 is below Thread.NORM_PRIORITY, so this save yields to normal threads.
            setPriority(3);
            ((GameCanvas)taskParam).savePageFile(((GameCanvas)taskParam).currentPage().getCurrentCard());
            return;

        case 13:
            TouchHandler.getInstance().runIdleLoop(); 
            return;

        // camera tasks
        case 14:
            ((PhotoCaptureCanvas)taskParam).startCamera();
            return;
        case 15:
            ((PhotoCaptureCanvas)taskParam).takeSnapshot();
            return;

        case 28:
            KeypadPanel.getInstance().repeatLoop();
            return;

        case 20: {
            Object[] args = (Object[]) taskParam;
            ((FileBrowser) args[0]).loadDirectory((ItemInfo) args[1], (String) args[2]);
            return;
        }

        case 23:
            setPriority(3);
            ((DownloadListController)taskParam).runOfflineService();
            return;

        // ---------- cached-option save ----------
        case 26:
        	try{
        		GameCanvas.getInstance().pageLoader.expireDefault();
        		GameCanvas.getInstance().pageLoader.requestUpdate(true, false);
        		return;
        	}catch(Exception ex){
        		// Errors from the cache refresh are swallowed and the thread ends.
        		break;
        	}

        case 27:
            TextEditor.getInstance().runCursorLoop();
            return;
        case 19:
            TextSelection.getInstance().runLoop();
            return;

        default:
            break;
        }
    }
}
