package fm.qingting.kadai.qtradio.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The older front page: what it shows.
 */
public class FrontPageNode extends Node {
    private final List<Node> mShowList = new ArrayList<Node>();

    public FrontPageNode() {
        nodeName = "frontpage";
    }

    /**
     * Returns the held list itself, so what callers add or remove shows on the page.
     */
    public List getShowList() {
        return mShowList;
    }
}
