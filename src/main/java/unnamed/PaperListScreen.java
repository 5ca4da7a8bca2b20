package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The list of papers (the first screen, and home for navigate(5)): fire on a row opens that
 * paper's categories.
 */
public final class PaperListScreen extends ScrollListView implements ActionHandler, KeyCommandListener {
    public final Vector papers;

    public PaperListScreen(Vector papers) {
        super(AppConfig.familyNameEng != null ? AppConfig.familyNameEng : "");
        this.papers = papers;
        listener = this;
        addNode(AppConfig.closeItem);
        owner = this;
        for (int i = 0; i < papers.size(); i++) {
            NetworkProvider paper = (NetworkProvider) papers.elementAt(i);
            // Type 4 draws the logo that imageFor gives for the paper's icon link (the header's
            // banner) over the row's width, and the name until the logo has loaded.
            addItem(new ListItem(paper.title != null ? paper.title : paper.name, null, null, (short) 4, false, false, paper.logoUrl));
        }
    }

    public final void onItemSelected(Component item) {
        AppConfig.openPaper((NetworkProvider) papers.elementAt(indexOfItem(item)));
    }

    public final void onCommand(TreeNode node) {
        if (node == AppConfig.closeItem) {
            AppConfig.navigate(-1);
        }
    }

    public final Image imageFor(String key) {
        return key != null ? ImageLoader.load(key) : null;
    }
}
