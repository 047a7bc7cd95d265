/*
 * Drives DataManager requests against a local content server started before each test and stopped
 * after it. Each test goes through request, which hands a type and a parameter map to
 * DataManager.getData and waits until the handler has recorded the answer. The tests check how an
 * answer arrives: on the main looper, with the same parameter map and the requested type. They
 * also check the failure codes, and that each request type yields the node class named for it.
 */
package fm.qingting.kadai.qtradio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import contentserver.ContentServer;
import fm.qingting.framework.data.DataManager;
import fm.qingting.framework.data.Result;
import fm.qingting.kadai.qtradio.Harness;
import fm.qingting.kadai.qtradio.model.AlbumNode;
import fm.qingting.kadai.qtradio.model.CategoryNode;
import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.model.DataCenter;
import fm.qingting.kadai.qtradio.model.OnDemandProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramsScheduleListNode;
import fm.qingting.kadai.qtradio.model.QTLocation;
import fm.qingting.kadai.qtradio.model.RadioChannelNode;
import fm.qingting.kadai.qtradio.model.RecommendCategoryNode;
import fm.qingting.kadai.qtradio.model.SubCategoryNode;
import fm.qingting.kadai.qtradio.pushcontent.UpdateData;
import fm.qingting.kadai.qtradio.view.VersionInfo;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Replaced in the middle of some tests, so tearDown always stops whichever server is current.
     */
    private ContentServer server;

    /** One answer as the handler got it. */
    private static class Answer {
        Result result;
        Object params;
        /**
         * Taken inside the handler, so it shows the thread the answer was delivered on, not the
         * thread of the test.
         */
        boolean onMainLooper;
        String type;
    }

    @Before
    public void setUp() throws Exception {
        Harness.setUpApp();
        server = Harness.serve(Harness.sample());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException when it
     * reads pairs[i + 1], and a key that is not a String throws ClassCastException. A repeated key
     * keeps its last value.
     */
    private static Map<String, Object> params(Object... pairs) {
        Map<String, Object> params = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /**
     * The handler copies the result, the param object, the token's type and the looper check into
     * one Answer. The wait ends when result becomes non-null, so result should be the last field
     * relied on. A request that never calls back leaves the outcome to Harness.waitFor.
     */
    private static Answer request(String type, Map<String, Object> params) throws InterruptedException {
        final Answer answer = new Answer();
        DataManager.getInstance().getData(type, (result, sender, token, param) -> {
            answer.result = result;
            answer.params = param;
            answer.type = token.getType();
            answer.onMainLooper = Looper.myLooper() == Looper.getMainLooper();
        }, params);
        Harness.waitFor(type + " answered", () -> answer.result != null);
        return answer;
    }

    @Test
    public void requestComesBackOnTheMainLooperWithItsOwnParamsAndThePageAskedFor() throws Exception {
        Map<String, Object> params = params("id", "1001", "pagesize", "2", "curpage", "2");
        Answer answer = request("virtual_programs_schedule", params);

        assertTrue(answer.onMainLooper);
        // assertSame, not assertEquals: the map handed back must be the caller's own object.
        assertSame(params, answer.params);
        assertEquals("virtual_programs_schedule", answer.type);
        ProgramsScheduleListNode schedule = (ProgramsScheduleListNode) answer.result.getData();
        assertEquals("1001", schedule.channelId);
        List<ProgramNode> programs = schedule.mLstProgramsScheduleNodes.get(0).mLstPrograms;
        // Newest first: D and C on page 1, B and A on page 2.
        assertEquals(2, programs.size());
        assertEquals("B is for Bear", programs.get(0).title);
        assertEquals("A is for Apple", programs.get(1).title);
        assertEquals(1, programs.get(0).channelType);
        // Replay URLs are expected to end in the media path of the program, here p2 for B.
        assertTrue(programs.get(0).getReplayUrls().endsWith("/media/p2"));
    }

    @Test
    public void failedRequestsCarryTheirCode() throws Exception {
        // An album id that the sample content lacks comes back as a failed Result with the HTTP
        // status as its code.
        assertEquals("404", request("get_album_info", params("id", "none")).result.getCode());

        // With this flag, the second identical request is expected to send the time of the first
        // answer.
        Map<String, Object> cached = params("use_time_stamp_cache", Boolean.TRUE);
        assertTrue(request("virtual_category_list", cached).result.getSuccess());
        // The same URL again, with the time of the last answer: nothing newer on the server.
        assertEquals("304", request("virtual_category_list", cached).result.getCode());

        // A type DataManager has no handler for still calls back, with the code "unsupported"
        // instead of throwing.
        assertEquals("unsupported", request("no_such_type", null).result.getCode());
        server.stop();
        assertEquals("timeout", request("virtual_category_list", null).result.getCode());
        // Started again so the tearDown call to stop has a live server.
        server = Harness.serve(Harness.sample());
    }

    @Test
    public void eachRequestTypeAnswersWithWhatItsConsumerTakes() throws Exception {
        // Each row holds the request type, its parameters (null where the request takes none) and
        // the class expected of the data, or of its first element when the data is a list.
        Object[][] cases = {
                {"album_list", params("id", "10", "pagesize", "512", "curpage", "1"), AlbumNode.class},
                {"live_channels", params("id", "20", "pagesize", "512", "curpage", "1"), ChannelNode.class},
                {"content_category", null, CategoryNode.class},
                {"get_datacenter_list", null, DataCenter.class},
                {"live_sub_category", params("id", "10"), SubCategoryNode.class},
                {"get_album_info", params("id", "a1"), AlbumNode.class},
                {"ondemand_program", params("id", "a1", "pagesize", "512", "curpage", "1"), OnDemandProgramNode.class},
                {"programs_schedule_by_day", params("id", "2001", "day", "7,1,2"), ProgramsScheduleListNode.class},
                {"new_recommendv2_frontpage", null, RecommendCategoryNode.class},
                {"virtual_category_list", null, CategoryNode.class},
                {"virtual_dimension_list", params("id", "10"), SubCategoryNode.class},
                {"virtual_channels_list", null, ChannelNode.class},
                {"billboard_channel", params("type", "1"), ChannelNode.class},
                {"billboard_program", params("type", "2"), ProgramNode.class},
                {"get_livechannel_info", params("id", "2001"), ChannelNode.class},
                {"guide_favorite", null, ChannelNode.class},
                {"more_virtual_channels", params("id", "11", "pagesize", "10", "curpage", "1"), ChannelNode.class},
                {"get_radio_info", params("freq", "1017", "country", "china", "city", "Hangzhou", "region", "Zhejiang"),
                        RadioChannelNode.class},
                {"search_virtual", params("k", "Cat", "groups", "", "curpage", "1", "pagesize", "20"), ProgramNode.class},
                {"get_virtualchannel_info_b", params("id", "1001"), ChannelNode.class},
                {"get_ip_location", null, QTLocation.class},
                {"GET_CHANNEL_PROGRAM_UPDATE_TIME", params("id", "1001"), UpdateData.class},
                {"get_otherversion_list_v2", params("packagename", "stories"), VersionInfo.class},
        };
        // Mismatches are gathered and compared to an empty list at the end, so one failure lists
        // every wrong type rather than stopping at the first.
        List<String> wrong = new ArrayList<String>();
        for (Object[] c : cases) {
            Object data = request((String) c[0], (Map<String, Object>) c[1]).result.getData();
            // An empty list stays as item itself, so its class is the list's class and the row is
            // reported as wrong, as a null result is.
            Object item = data instanceof List && !((List) data).isEmpty() ? ((List) data).get(0) : data;
            if (item == null || item.getClass() != c[2]) {
                wrong.add(c[0] + " gave " + (item == null ? null : item.getClass().getSimpleName()));
            }
        }
        assertEquals(new ArrayList<String>(), wrong);
    }
}
