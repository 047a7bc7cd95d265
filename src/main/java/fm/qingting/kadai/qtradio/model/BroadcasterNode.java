/*
 * A broadcaster node whose nickname is copied from an album author's name.
 */
package fm.qingting.kadai.qtradio.model;

/**
 * A program's broadcaster.
 */
public class BroadcasterNode extends Node {
    public String nick;

    public BroadcasterNode() {
        nodeName = "broadcaster";
    }

    public void updateInfoByAuthor(AuthorItem author) {
        nick = author.name;
    }
}
