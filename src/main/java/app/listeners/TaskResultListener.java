/*
 * Completion handler for a task that yields a pseudo id string. On success it stores the id on the
 * shared NsdServiceAdvertiser and only then starts discovery, so the id is set before
 * startDiscovery runs. A failed task changes nothing and starts nothing.
 */
package app.listeners;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.dorbevo.StreamingActivity;
import app.discovery.NsdServiceAdvertiser;

public final class TaskResultListener implements OnCompleteListener<String> {
    public final StreamingActivity activity;

    public TaskResultListener(StreamingActivity streamingActivity) {
        activity = streamingActivity;
    }

    @Override
    public void onComplete(Task<String> task) {
        if (task.isSuccessful()) {
            String pseudoId = task.getResult();
            NsdServiceAdvertiser.instance.userPseudoId = pseudoId;
            activity.startDiscovery(null, false);
        }
    }
}
