package unnamed;

import java.util.TimerTask;

/**
 * The timer callbacks, chosen by id like WorkerThread's tasks: 1 closes the canvas's timed popup
 * (scheduled 4000 ms ahead while the popup shows), 3 is the download list's periodic refresh of
 * the offline task list.
 */
public final class RefreshTask extends TimerTask {

    private Object taskParam = null;
    private int    taskId    = 0;

    public RefreshTask(int taskId, Object param) {
        this.taskId    = taskId;
        this.taskParam = param;
    }

    public final void run() {
        // Ids other than 1 and 3 do nothing. The param is cast to the type its id expects, so a
        // mismatched pair throws ClassCastException on the timer thread.
        switch (taskId) {
        case 1:
            ((GameCanvas) taskParam).hidePopup();
            return;
        case 3:
            ((DownloadListController) taskParam).onRefreshTimer();
            return;
        default:
            break;
        }
    }
}
