package fm.qingting.kadai.qtradio.model;

/**
 * An album's author as the server names it.
 */
public class AuthorItem {
    /**
     * The name is all that is kept. BroadcasterNode takes it as its nick.
     */
    public String name;
}
