/*
 * Shows a two-tab screen for one channel: a tab strip on top and a list below it. showTab rebuilds
 * the list from either the channel's current program list or the downloaded programs, and updates
 * both tab badges each time; the strip reports a tapped tab through onEvent with "selectTab" and
 * its index. On the first tab a tap dispatches a "download" action for the program and rebuilds
 * the tab; on the second a tap plays the entry if it is an on-demand program. mItems and mTab are
 * shared between showTab and the click listener.
 */
package fm.qingting.kadai.qtradio.view.scheduleview;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fm.qingting.framework.event.IEventHandler;
import fm.qingting.framework.view.ViewGroupViewImpl;
import fm.qingting.kadai.qtradio.fm.PlayerAgent;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.model.DownLoadInfoNode;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.OnDemandProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramNode;

/**
 * The batch-download screen: under its two tabs, the channel's programs, each queued for download
 * by a tap, and the download list, whose downloaded programs play from their files. The tab
 * badges count the programs and the downloads.
 */
public class BatchDownloadView extends ViewGroupViewImpl implements IEventHandler {
    private final BatchDownloadTabView mTabs;
    private final ListView mList;
    private final ChannelNode mChannel;
    /**
     * Backs the list positions: titles are built in the same order, so row i of the list is
     * mItems.get(i).
     */
    private final List<Node> mItems = new ArrayList<Node>();
    /**
     * 0 for the program tab, 1 for the download list; the click listener reads it to choose
     * between downloading and playing.
     */
    private int mTab;

    public BatchDownloadView(Context context, ChannelNode channel) {
        super(context);
        mChannel = channel;
        mTabs = new BatchDownloadTabView(context);
        // Set before the first update, so events from the strip reach onEvent.
        mTabs.setEventHandler(this);
        mTabs.update("setData", Arrays.asList("节目", "下载列表"));
        addView(mTabs);
        mList = new ListView(context);
        mList.setBackgroundColor(SkinManager.getBackgroundColor());
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Node node = mItems.get(position);
                if (mTab == 0) {
                    dispatchActionEvent("download", node);
                    // Rebuilt right after the dispatch, so the titles' downloaded marker and the
                    // badges show the download state as it stands then.
                    showTab(0);
                } else if (node instanceof OnDemandProgramNode) {
                    PlayerAgent.getInstance().play(node);
                }
            }
        });
        addView(mList);
        // The screen opens on the program tab.
        showTab(0);
    }

    private void showTab(int tab) {
        mTab = tab;
        DownLoadInfoNode downloads = InfoManager.getInstance().root().mDownLoadInfoNode;
        // A missing channel, schedule or program list gives an empty list, so the tab shows no
        // rows and its badge reads 0.
        List<ProgramNode> programs = mChannel == null || mChannel.mProgramsScheduleNode == null
                || mChannel.mProgramsScheduleNode.getCurrLstProgramNodes() == null
                ? new ArrayList<ProgramNode>() : mChannel.mProgramsScheduleNode.getCurrLstProgramNodes();
        List<OnDemandProgramNode> downloaded = downloads.getDownloadedNodes();
        mItems.clear();
        // The other list is still built, since both badges are set below whichever tab shows.
        mItems.addAll(tab == 0 ? programs : downloaded);
        List<String> titles = new ArrayList<String>();
        for (Node node : mItems) {
            String title = node instanceof ProgramNode ? ((ProgramNode) node).title : ((OnDemandProgramNode) node).title;
            // Only program rows get the marker, when hasDownLoad is nonzero; download-list titles
            // stay plain.
            titles.add(tab == 0 && downloads.hasDownLoad(node) != 0 ? title + "  (已下载)" : title);
        }
        mList.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, titles));
        mTabs.update("setLeftTip", String.valueOf(programs.size()));
        mTabs.update("setRightTip", String.valueOf(downloaded.size()));
    }

    @Override
    public void onEvent(Object sender, String type, Object arg) {
        if (type.equalsIgnoreCase("selectTab")) {
            // The argument must be an Integer tab index; anything else fails the cast.
            showTab((Integer) arg);
        }
    }

    @Override
    public void close(boolean animated) {
        // The tab strip is closed before this view's own close.
        mTabs.close(animated);
        super.close(animated);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        mTabs.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(width * 82 / 640, MeasureSpec.EXACTLY));
        mList.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - mTabs.getMeasuredHeight(), MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mTabs.layout(0, 0, r - l, mTabs.getMeasuredHeight());
        // Children are placed in this view's own coordinates, hence r - l and b - t.
        mList.layout(0, mTabs.getMeasuredHeight(), r - l, b - t);
    }
}
