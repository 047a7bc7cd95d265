/*
 * Checks how InfoManager loads content from the local server into model nodes and tells
 * subscribers by notification type. Loads are asynchronous, so each test waits until the expected
 * type names appear in heard. A schedule is loaded first from the server, then read back from the
 * database cache once the server is down. Further tests cover paging by offset, delivering
 * failures to registered and passed listeners, and attaching list results to the category nodes
 * that were passed in.
 */
package fm.qingting.kadai.qtradio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServer;
import fm.qingting.kadai.qtradio.Harness;
import fm.qingting.kadai.qtradio.data.DBManager;

@RunWith(RobolectricTestRunner.class)
public class ContentLoadingTest {
    private ContentServer server;
    /**
     * Shared by listener and by every subscriber, and cleared by tests between phases. The waits
     * poll its size or contents.
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Records only notification types; exceptions are ignored here, so a failed load shows up as a
     * wait that never ends.
     */
    private final InfoManager.ISubscribeEventListener listener = new InfoManager.ISubscribeEventListener() {
        @Override
        public void onNotification(String type) {
            heard.add(type);
        }

        @Override
        public void onRecvDataException(String type, InfoManager.DataExceptionStatus status) {
        }
    };

    @Before
    public void setUp() throws Exception {
        Harness.setUpApp();
        server = Harness.serve(Harness.sample());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ChannelNode channel(String id) {
        ChannelNode channel = new ChannelNode();
        channel.channelId = id;
        channel.channelType = 1;
        return channel;
    }

    private static List<String> titles(ChannelNode channel) {
        List<String> titles = new ArrayList<String>();
        // Reads only the current program list of the schedule node, so it needs a load to have
        // filled mProgramsScheduleNode first.
        for (ProgramNode program : channel.mProgramsScheduleNode.getCurrLstProgramNodes()) {
            titles.add(program.title);
        }
        return titles;
    }

    @Test
    public void channelProgramsComeFromTheServerThenFromTheDatabase() throws Exception {
        // The default channel is expected to be 1001, as the cache key checked below shows.
        ChannelNode channel = InfoManager.getInstance().getChannelNode();
        InfoManager.getInstance().loadProgramsScheduleNode(channel, listener, 0);
        Harness.waitFor("schedule received", () -> heard.contains("RPS"));

        assertEquals(Arrays.asList("D is for Dog", "C is for Cat", "B is for Bear", "A is for Apple"), titles(channel));
        ProgramNode first = channel.mProgramsScheduleNode.getCurrLstProgramNodes().get(0);
        assertSame(channel, first.parent);
        // Loading also links each program to its channel as parent and to the next program as
        // nextSibling.
        assertEquals("C is for Cat", ((ProgramNode) first.nextSibling).title);

        // Stopping the server before the cache row exists would leave nothing to read back.
        Harness.waitFor("schedule stored", () -> DBManager.getInstance().getCache("programs", "1001") != null);
        server.stop();
        heard.clear();
        // A fresh node with an empty schedule, so equal titles can only have come from the
        // database.
        ChannelNode again = channel("1001");
        InfoManager.getInstance().loadProgramsScheduleNode(again, listener, 0);
        Harness.waitFor("schedule read back", () -> heard.contains("RPS"));
        assertEquals(titles(channel), titles(again));
        server = Harness.serve(Harness.sample());
    }

    @Test
    public void furtherPagesAreAddedToTheProgramsHeld() throws Exception {
        JSONObject content = Harness.sample();
        JSONArray programs = new JSONArray();
        for (int i = 0; i < 35; i++) {
            // publishTime rises with i, so newest-first ordering puts Q34 first and Q0 last.
            programs.put(new JSONObject().put("id", "q" + i).put("channelId", "1001").put("title", "Q" + i)
                    .put("duration", 60).put("publishTime", 1765000000 + i));
        }
        server.setContent(content.put("programs", programs));
        ChannelNode channel = channel("1001");
        channel.programCnt = 35;

        InfoManager.getInstance().loadProgramsScheduleNode(channel, listener, 0);
        Harness.waitFor("first page", () -> heard.size() == 1);
        int page = titles(channel).size();
        // The first page is either 20 or 30 of the 35, so the second load must fetch the remaining
        // 15 or 5.
        assertTrue("a page of 20 or 30", page == 20 || page == 30);

        // The offset passed is the count already held; the second page is appended to those
        // programs rather than replacing them.
        InfoManager.getInstance().loadProgramsScheduleNode(channel, listener, page);
        Harness.waitFor("second page", () -> heard.size() == 2);
        List<String> titles = titles(channel);
        assertEquals(35, titles.size());
        assertEquals("Q34", titles.get(0));
        assertEquals("Q0", titles.get(34));
        assertTrue(channel.mPaging);
    }

    /** Records what the subscriber hears under its name, a failure with its status. */
    private InfoManager.ISubscribeEventListener subscriber(final String name) {
        return new InfoManager.ISubscribeEventListener() {
            @Override
            public void onNotification(String type) {
                heard.add(name + " " + type);
            }

            @Override
            public void onRecvDataException(String type, InfoManager.DataExceptionStatus status) {
                heard.add(name + " " + type + " " + status);
            }
        };
    }

    @Test
    public void failuresReachTheSubscribersOfTheirTypeOnce() throws Exception {
        InfoManager.getInstance().registerSubscribeEventListener(subscriber("a"), "RPS");
        // Channel "none" gets no answer, so the load times out; the registered subscriber a hears
        // it before the passed listener b.
        InfoManager.getInstance().loadProgramsScheduleNode(channel("none"), subscriber("b"), 0);
        Harness.waitFor("failure reported", () -> heard.size() == 2);
        assertEquals(Arrays.asList("a RPS Timeout", "b RPS Timeout"), heard);

        // Both notified subscribers are dropped: the next result reaches only the new one.
        heard.clear();
        InfoManager.getInstance().loadProgramsScheduleNode(channel("1001"), subscriber("c"), 0);
        Harness.waitFor("schedule received", () -> !heard.isEmpty());
        assertEquals(Arrays.asList("c RPS"), heard);
    }

    @Test
    public void searchAndContentCategoriesFromTheServerReachTheirSubscribers() throws Exception {
        InfoManager.getInstance().loadSearch("Cat", "", listener);
        InfoManager.getInstance().loadContentCategoryNode(listener);
        // containsAll is used because the two loads run at once and may notify in either order.
        Harness.waitFor("search and categories", () -> heard.containsAll(Arrays.asList("RSRL", "RCC")));
    }

    @Test
    public void listLoadsAttachTheirResultsToTheNodesTheyWereFor() throws Exception {
        // org.json accepts the unquoted keys and single quotes in this text. Node.fromJson picks
        // the node class from the node field.
        CategoryNode kids = (CategoryNode) Node.fromJson(new JSONObject("{node:category,id:'10'}"));
        InfoManager.getInstance().loadVirtualDimentionNodes(kids, "10", listener);
        InfoManager.getInstance().loadAlbumListNodes("10", kids, listener);
        Harness.waitFor("sub-categories and albums", () -> heard.containsAll(Arrays.asList("RVDL", "RAL")));
        assertEquals("Letters", ((SubCategoryNode) kids.getLstSubcategory().get(0)).name);
        assertEquals("Alphabet Songs", ((AlbumNode) kids.mLstChannelNodes.get(0)).title);
        assertSame(kids, kids.mLstChannelNodes.get(0).parent);

        SubCategoryNode letters = (SubCategoryNode) kids.getLstSubcategory().get(0);
        // The sub-category from the previous load serves as the target; its channels are attached
        // to it, as the albums were to kids.
        InfoManager.getInstance().loadChannelNodes("11", letters, listener);
        Harness.waitFor("channels", () -> heard.contains("RLCL"));
        assertEquals("1001", ((ChannelNode) letters.mLstChannelNodes.get(0)).channelId);
    }
}
