package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A node of a tree holding either text and an image or child nodes.
 */
public final class TreeNode {
    public String name;                    // name of the node.
    public String text;                    // text of the node (if a text node).
    public Image icon;                     // image associated with the node (none if null).
    public int commandType, priority;      // command type (Command.BACK...) and priority.
    public Vector children;                // any children of this node.

    /**
     * Starts as a leaf holding text and an image.
     */
    public TreeNode(String label, String hint, Image image, int type, int priority) {
        // build the text node.
        name = label;
        text = hint;
        icon = image;
        commandType = type;
        this.priority = priority;
    }

    /**
     * Adds a child node.
     * <p/>
     * A node with children holds no text or image of its own, so both are
     * cleared.
     *
     * @param child The child node.
     */
    public final void addChild(TreeNode child) {
        // Created lazily, so leaf nodes carry no empty vector.
        if (children == null) {
            children = new Vector(1, 1);
        }
        // The command type and priority are kept even though the image is cleared.
        text = null;
        icon = null;
        children.addElement(child);
    }
}
