package fm.qingting.kadai.qtradio.model;

/**
 * Where the user is: city and region.
 */
public class QTLocation {
    /**
     * Both fields stay null until assigned.
     */
    public String city;
    public String region;
}
