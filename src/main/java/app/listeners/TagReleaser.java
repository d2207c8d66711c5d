package app.listeners;

import com.dorbevo.StreamingActivity.Releaser;

public final class TagReleaser implements Runnable {

    public final Releaser outer;

    @Override
    public final void run() {
        // The lock is released only after both fragment removals have been requested.
        outer.activity.removeFragment("FEEDBACK_TAG", true);
        outer.activity.removeFragment("SETTINGS_TAG", true);
        // Runs the removals now, so the fragment containers are empty when the lock is released.
        outer.activity.getSupportFragmentManager().executePendingTransactions();
        outer.lock.release();
    }

    public TagReleaser(Releaser releaser) {
        outer = releaser;
    }
}
