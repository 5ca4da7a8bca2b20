/*
 * Timer task whose run commits the pending multi-tap letter of its MultiTapField owner.
 */
package unnamed;

import java.util.TimerTask;

public final class CommitTask extends TimerTask {
    private MultiTapField owner;
    
    public CommitTask(final MultiTapField owner) {
        this.owner = owner;
    }
    
    public final void run() {
        this.owner.commitChar();
    }
}
