package app.listeners;

import com.dorbevo.StreamingActivity.Releaser;

public final class TagReleaser implements Runnable {

    public final Releaser outer;

    @Override
    public final void run() {
        // The lock is released only after both fragment removals have been requested.
        outer.this$0.removeFragment("FEEDBACK_TAG", true);
        outer.this$0.removeFragment("SETTINGS_TAG", true);
        outer.lock.release();
    }

    public TagReleaser(Releaser releaser) {
        outer = releaser;
    }
}
