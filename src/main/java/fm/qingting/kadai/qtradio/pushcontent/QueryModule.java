/*
 * Polls the server for program update times of the watched channels and passes channels with new
 * updates to a SelectModule. Each GoThroughOnePass message builds the channel list (only the
 * singlechannelid resource), sends a live log and requests GET_CHANNEL_PROGRAM_UPDATE_TIME with
 * listener as the callback. listener schedules the next pass, runs filterUpdates against the
 * per-channel TimeBean map loaded from ChannelTimingDB, and hands a non-empty result to
 * setUpdateQueue. The same map seeds the CollectionNode whose favourites supply category ids, and
 * filterUpdates writes it back to the database.
 */
package fm.qingting.kadai.qtradio.pushcontent;

import android.content.Context;
import android.os.Message;

import fm.qingting.framework.data.DataManager;
import fm.qingting.framework.data.IResultRecvHandler;
import fm.qingting.framework.data.IResultToken;
import fm.qingting.framework.data.Result;
import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.model.CollectionNode;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.thread.QThread;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryModule extends QThread {
	public static final String GET_CHANNEL_PROGRAM_UPDATE_TIME = "GET_CHANNEL_PROGRAM_UPDATE_TIME";
	private static final int GoThroughOnePass = 0;
	private List<String> channelsTobeChecked;
	private Context _context;
	private String mChannelId;
	private SelectModule selector;
	private ChannelTimingDB timeDB;
	/**
	 * Keyed by channel id, holding the last seen update time and the view time; filterUpdates
	 * updates it and saves it.
	 */
	private Map<String, TimeBean> channelTimes = null;
	private CollectionNode cn;

	IResultRecvHandler listener = new IResultRecvHandler() {
		@Override
		public void onRecvResult(Result result, Object sender,
				IResultToken resultToken, Object param) {
			String type = resultToken.getType();
			if (type.equalsIgnoreCase(GET_CHANNEL_PROGRAM_UPDATE_TIME)) {
				if (result.getSuccess()) {
					UpdateData updateData = (UpdateData) result.getData();
					// The server interval is in seconds, so 3600 becomes 3,600,000 ms. The next
					// pass waits that long unless PushConfig.QueryInterval is smaller.
					long interval = (long) updateData.interval * 1000L;
					interval = Math.min(interval, PushConfig.QueryInterval);
					// The next pass is scheduled before the updates are filtered and handed on.
					handler.sendEmptyMessageDelayed(GoThroughOnePass, interval);
					List<ChannelUpdateInfoBean> queue = filterUpdates(updateData.lst);
					if (queue.size() > 0)
						setUpdateQueue(queue);
				} else {
					log("[pullUpdateTime]network request failed. Retry in "
							+ PushConfig.QueryRetryInterval / 1000 + "s");
					// A failed request retries after QueryRetryInterval, and so does a reply of
					// another type.
					handler.sendEmptyMessageDelayed(GoThroughOnePass,
							PushConfig.QueryRetryInterval);
				}
			} else {
				log("[pullUpdateTime]received un desired data type:" + type
						+ ". Retry in " + PushConfig.QueryRetryInterval / 1000
						+ "s");
				handler.sendEmptyMessageDelayed(GoThroughOnePass,
						PushConfig.QueryRetryInterval);
			}
		}

	};

	public QueryModule(SelectModule selector, Context context) {
		super("QueryModule");
		this.setStartMsgNum(GoThroughOnePass);
		if (selector == null)
			log("selector is set null");
		this._context = context;
		this.mChannelId = context.getString(R.string.singlechannelid);
		this.selector = selector;
		this.timeDB = new ChannelTimingDB(_context);
		// The map is loaded before cn.init because the CollectionNode is built from it.
		channelTimes = this.timeDB.load();
		cn = new CollectionNode();
		cn.init(channelTimes);
	}

	private List<String> CollectChannelsTobeChecked() {
		List<String> ret = new ArrayList<String>();
		// With a null id the list is empty. pullUpdateTime then returns without a request, so no
		// callback runs and no further pass is scheduled.
		if (mChannelId != null)
			ret.add(mChannelId);
		log("[CollectChannelsTobeChecked]size:" + ret.size());
		return ret;
	}
	
	private ChannelNode get(String channelId){
		ChannelNode channel = null;
		List<Node> nodes = cn.getFavouriteNodes();
		// Only ChannelNode favourites are compared, and the first case-insensitive id match wins;
		// the result is null when none matches.
		for(Node favourite: nodes){
			if (!(favourite instanceof ChannelNode)) {
				continue;
			}
			ChannelNode t = (ChannelNode)favourite;
			if(t.channelId.equalsIgnoreCase(channelId)){
				channel = t;
				break;
			}
		}
		return channel;
	}

	private void goThroughOnePass() {
		channelsTobeChecked = CollectChannelsTobeChecked();
		PushLog.sendLiveLog(channelsTobeChecked.size(), _context);
		pullUpdateTime(channelsTobeChecked, listener);
	}

	private boolean hasUpdated(TimeBean time, ChannelUpdateInfoBean updateInfo) {
		// The comparison is strict: a stored time of 1500 with an incoming time of 1500 is not an
		// update, while an incoming 1501 is.
		return time.getUpdateTime() < updateInfo.getUpdateTime();
	}

	private boolean isValid(ChannelUpdateInfoBean updateInfo) {
		// Entries missing a channel id, program id or program name are dropped without a log.
		boolean ret = updateInfo.getChannelId() != null
				&& updateInfo.getPid() != null
				&& updateInfo.getPname() != null;
		return ret;
	}

	private void pullUpdateTime(List<String> ids,
			IResultRecvHandler handler) {
		if (ids == null || ids.size() <= 0) {
			log("[pullUpdateTime]channels to be checked is empty. don't pull update time.");
			return;
		}
		if (handler == null) {
			log("[pullUpdateTime]listener is null. don't pull update time.");
			return;
		}
		// Joins the ids with commas, so ["a","b"] becomes "a,b" for the "id" parameter.
		StringBuffer channelIds = new StringBuffer();
		for (String id : ids) {
			if (channelIds.length() > 0)
				channelIds.append(",");
			channelIds.append(id);
		}
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("id", channelIds.toString());
		log("[pullUpdateTime]ids:" + channelIds);
		DataManager.getInstance().getData(GET_CHANNEL_PROGRAM_UPDATE_TIME,
				handler, parameters);

	}

	protected List<ChannelUpdateInfoBean> filterUpdates(
			List<ChannelUpdateInfoBean> updates) {
		List<ChannelUpdateInfoBean> queue = new ArrayList<ChannelUpdateInfoBean>();
		boolean isTimeDBChanged = false;
		for (ChannelUpdateInfoBean updateInfo : updates) {
			boolean bValid = isValid(updateInfo);
			if (bValid) {
				TimeBean item = channelTimes.get(updateInfo.getChannelId());
				// A channel seen for the first time is always queued and recorded with view time 0
				// and the incoming update time.
				if (item == null) {
					queue.add(updateInfo);
					channelTimes.put(updateInfo.getChannelId(), new TimeBean(0,
							updateInfo.getUpdateTime()));
					isTimeDBChanged = true;
				} else {
					if (hasUpdated(item, updateInfo)) {
						queue.add(updateInfo);
						item.setUpdateTime(updateInfo.getUpdateTime());
						isTimeDBChanged = true;
						// Called when the stored view time is not earlier than the new update
						// time.
						if (item.getViewTime() >= updateInfo.getUpdateTime()) {
							log("[filterUpdates][time error]view time "
									+ item.getViewTime() + ">="
									+ updateInfo.getUpdateTime()
									+ ". Need Adjust View Time.");
							item.alignViewTime();
						}
					}

					// The category lookup runs for every known valid channel, updated or not.
					// First-time channels skip it, so their category and parent ids are not set
					// here.
					ChannelNode channel = get(updateInfo.getChannelId());
					if (channel != null) {
						updateInfo.setCatId(channel.categoryId);
						updateInfo.setParentId(channel.parentId);
					} else {
						log("[filterUpdates][channel error]" + updateInfo.getName() + " does not exist. can't set category id and sub category id");
					}
				}
			}
		}
		// Writes the map back only when an entry was added or changed.
		if (queue.size() > 0 || isTimeDBChanged) {
			timeDB.save(channelTimes);
		}
		log("[filterUpdates]size:" + queue.size());
		return queue;
	}

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case GoThroughOnePass:
			goThroughOnePass();
			break;
		default:
			break;
		}
	}

	protected void setUpdateQueue(List<ChannelUpdateInfoBean> queue) {
		if (queue == null || queue.size() <= 0) {
			log("[setUpdateQueue]empty queue. don't set.");
			return;
		}
		if (selector == null){
			log("[setUpdateQueue]selector is null. don't set.");
		}
		else
			selector.select(queue);
		// The update log is sent even when there is no selector, with that condition passed as a
		// flag.
		PushLog.sendUpdateLog(queue.size(), selector == null, _context);
	}
}
