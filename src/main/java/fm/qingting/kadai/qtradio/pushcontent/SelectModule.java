/*
 * Orders the updated channels newest first and hands the whole ordered list to the push module,
 * which decides what is pushed.
 */
package fm.qingting.kadai.qtradio.pushcontent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks what to push from the channels that have updated: the most recently updated first.
 */
public class SelectModule {
    private final PushModule mPushModule;

    public SelectModule(PushModule pushModule) {
        mPushModule = pushModule;
    }

    public void select(List<ChannelUpdateInfoBean> updates) {
        // Sorting a copy leaves the caller's list in its own order.
        List<ChannelUpdateInfoBean> queue = new ArrayList<ChannelUpdateInfoBean>(updates);
        Collections.sort(queue, new Comparator<ChannelUpdateInfoBean>() {
            @Override
            public int compare(ChannelUpdateInfoBean a, ChannelUpdateInfoBean b) {
                // Comparing b before a gives descending order, so times 100, 300 and 200 become
                // 300, 200, 100. Long.compare cannot overflow, and equal times keep their input
                // order because the sort is stable.
                return Long.compare(b.getUpdateTime(), a.getUpdateTime());
            }
        });
        mPushModule.tryPush(queue);
    }
}
