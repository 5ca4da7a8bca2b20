package unnamed;

/**
 * Receives the commands chosen on a screen (BaseCanvas.owner).
 */
public interface KeyCommandListener {
    void onCommand(TreeNode command);
}
