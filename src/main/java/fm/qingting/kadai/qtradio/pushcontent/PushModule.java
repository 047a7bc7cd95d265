/*
 * Runs on its own message thread and turns a queue of channel updates into a single push
 * notification, with at most one push per day as judged by DateTransform.isDifferentDayMs. tryPush
 * stores the queue and posts CheckAndPush. handleMsg then skips the push while the app's ":local"
 * process exists, waits while outside the PushConfig hour window or while a push has already
 * happened today, and otherwise calls pullProgramList. That loads the schedule for the head of the
 * queue. pushOrRetry checks that the expected program is in the schedule, installs it as the play
 * list, posts the notification, records the push in GlobalCfg and clears the queue.
 */
package fm.qingting.kadai.qtradio.pushcontent;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import fm.qingting.framework.data.IResultRecvHandler;
import fm.qingting.framework.data.IResultToken;
import fm.qingting.framework.data.Result;
import fm.qingting.kadai.qtradio.QTRadioActivity;
import fm.qingting.kadai.qtradio.manager.QtApiLevelManager;
import fm.qingting.kadai.qtradio.model.DataLoadWrapper;
import fm.qingting.kadai.qtradio.model.GlobalCfg;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramsScheduleListNode;
import fm.qingting.kadai.qtradio.notification.Notifier;
import fm.qingting.kadai.qtradio.playlist.PlayListManager;
import fm.qingting.kadai.thread.QThread;
import fm.qingting.kadai.utils.DateTransform;
import fm.qingting.kadai.utils.ProcessDetect;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class PushModule extends QThread {
	private static final int CheckAndPush = 0;
	private static final String LastPushTime = "LastPushTime";
	/**
	 * Random request codes give each PendingIntent its own identity, so FLAG_UPDATE_CURRENT does
	 * not overwrite the extras of an earlier notification's intent. Random notification ids keep
	 * separate notify calls apart in the same way.
	 */
	private static final Random random = new Random(System.currentTimeMillis());
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, or 30 minutes. This is the delay before the next check after
	 * a same-day block, a program mismatch or exhausted retries.
	 */
	private static final int Interval = 1000 * 60 * 30;
	private NotificationManager notificationManager;
	private Context _context;
	private List<ChannelUpdateInfoBean> pushQueue;
	/**
	 * Counts consecutive empty schedule replies and is reset only when a non-empty program list
	 * arrives. Replies go 0→1→2→3; the fourth empty reply schedules a check in 30 minutes, and
	 * retryCnt stays at 3 until a non-empty list resets it.
	 */
	int retryCnt = 0;
	/**
	 * Set by pullProgramList to the head of the queue before the request is sent; pushOrRetry
	 * reads it when the reply arrives.
	 */
	ChannelUpdateInfoBean selectedChannel;
	private IResultRecvHandler pushOrRetry = new IResultRecvHandler() {
		@Override
		public void onRecvResult(Result result, Object sender, IResultToken token,
				Object param) {
			if (result.getSuccess()) {
				// program schedule loaded.
				ProgramsScheduleListNode schedule = (ProgramsScheduleListNode) result
						.getData();

				if (schedule.mLstProgramsScheduleNodes != null
						&& schedule.mLstProgramsScheduleNodes
								.size() > 0) {
					// Only the first schedule node's programs are searched for the pushed program.
					List<ProgramNode> programs = schedule.mLstProgramsScheduleNodes
							.get(0).mLstPrograms;
					if (programs != null && programs.size() > 0) {
						// program requested match the program to play.
						boolean found = false;
						for (ProgramNode program : programs) {
							if (program.programId
									.equalsIgnoreCase(selectedChannel.getPid())) {
								found = true;
								break;
							}
						}
						// Reset before the match test, so a mismatch also clears the retry count.
						retryCnt = 0;
						if (!found) {
							log("[program not match error]");
							PushLog.sendProgramErrorLog(selectedChannel,
									_context);
							// On a mismatch the queue is kept, so the next check requests the same
							// head channel again.
							handler.sendEmptyMessageDelayed(CheckAndPush,
									Interval);
							return;
						}
						PlayListManager.getInstance().setPlayList(programs,
								selectedChannel.getChannelId(), true);
						String contentTitle = selectedChannel.getName()
								+ "---有更新啦";
						String contentText = selectedChannel.getPname();
						putNotification(contentTitle, contentText,
								selectedChannel);
						// Stored as the decimal string of the current millis, which shouldPush
						// reads back with Long.parseLong.
						GlobalCfg.getInstance(_context).setValueToDB(
								LastPushTime,
								"Long",
								String.valueOf(DateTransform
										.getCurrentMillis()));
						GlobalCfg.getInstance(_context).incPushCount();
						GlobalCfg.getInstance(_context).setPushCheckPoint(
								System.currentTimeMillis());
						GlobalCfg.getInstance(_context).saveValueToDB();
						// Nothing is rescheduled on this path. Once the queue is cleared, a later
						// pullProgramList finds it empty until tryPush supplies a new list.
						pushQueue.clear();
					} else {
						log("[error]received program list empty 2. try again.");
						if (retryCnt >= 3)
							handler.sendEmptyMessageDelayed(CheckAndPush,
									Interval);
						else {
							retryCnt++;
							pullProgramList();
						}
					}
				} else {
					log("[error]received program list empty 1. try again.");
					if (retryCnt >= 3)
						handler.sendEmptyMessageDelayed(CheckAndPush, Interval);
					else {
						retryCnt++;
						pullProgramList();
					}
				}

			} else {
				log("load program schedule failed. try again.");
				// A failed load retries at once without touching retryCnt, so this path has no
				// retry cap.
				pullProgramList();
			}
		}
	};

	public PushModule(Context context) {
		super("PushModule");
		this.setStartMsgNum(CheckAndPush);
		this._context = context;
		notificationManager = (NotificationManager) _context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void pullProgramList() {
		// Only the head of the queue is ever requested, passing its channel id, program id and 10
		// to the loader.
		if (pushQueue != null && pushQueue.size() > 0) {
			selectedChannel = pushQueue.get(0);
			DataLoadWrapper.loadVProgramSchedule(
					selectedChannel.getChannelId(), selectedChannel.getPid(),
					10, pushOrRetry);
		} else{
			log("pushQueue is empty.");
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void putNotification(String contentTitle, String contentText,
			ChannelUpdateInfoBean channelInfo) {
		Intent notificationIntent = new Intent(_context, QTRadioActivity.class);
		notificationIntent.putExtra("channelid", channelInfo.getChannelId());
		notificationIntent.putExtra("programid", channelInfo.getPid());
		notificationIntent.putExtra("channelname", channelInfo.getName());
		notificationIntent.putExtra("program_name", channelInfo.getPname());
		notificationIntent.putExtra("notify_type", "push_updates");
		PendingIntent contentIntent = PendingIntent.getActivity(_context,
				random.nextInt(), notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = null;
		// On API 16 and above the notification uses the immediatenotification layout with a play
		// button; older levels get a plain title and text.
		if (QtApiLevelManager
				.isApiLevelSupported(16)) {
			Intent playIntent = new Intent(
					"fm.qingting.kadai.qtradio.INSTANT_PLAY");
			playIntent.putExtra("setplaynode", channelInfo.getPid());
			// Copies every extra of notificationIntent (channel, program, names, notify_type) into
			// the play broadcast as well.
			playIntent.putExtras(notificationIntent);
			Notification.Builder mBuilder = new Notification.Builder(_context);
			mBuilder.setSmallIcon(Notifier.getNotificationIcon());
			mBuilder.setTicker(contentText);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setAutoCancel(true);
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			notification = mBuilder.build();
			RemoteViews nView = new RemoteViews(_context.getPackageName(),
					R.layout.immediatenotification);
			// FLAG_ONE_SHOT lets the play button's PendingIntent fire only once.
			PendingIntent playPendingIntent = PendingIntent.getBroadcast(
					_context, random.nextInt(), playIntent,
					PendingIntent.FLAG_ONE_SHOT);
			nView.setOnClickPendingIntent(R.id.iPlayView, playPendingIntent);
			nView.setTextViewText(R.id.iTitleView, contentTitle);
			nView.setTextViewText(R.id.iInfoView, contentText);
			// The custom view and tap intent are assigned directly on the built Notification's
			// fields rather than through the builder.
			notification.contentIntent = contentIntent;
			notification.contentView = nView;
		} else {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					_context);
			mBuilder.setSmallIcon(Notifier.getNotificationIcon());
			mBuilder.setTicker(contentText);
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setAutoCancel(true);
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
			mBuilder.setContentTitle(contentTitle);
			mBuilder.setContentText(contentText);
			mBuilder.setContentIntent(contentIntent);
			notification = mBuilder.build();
		}
		// Removes this app's earlier notifications so only the new push is shown.
		notificationManager.cancelAll();
		notificationManager.notify(random.nextInt(), notification);
		PushLog.sendPushedLog(channelInfo, _context);
	}

	private boolean shouldPush() {
		boolean result = true;
		// With no stored LastPushTime a push is allowed; otherwise it is refused when the stored
		// time falls on the same day as now.
		String ts = GlobalCfg.getInstance(_context).getValueFromDB(LastPushTime);
		if(ts!=null){
			long currentDate = DateTransform.getCurrentMillis();
			if(!DateTransform.isDifferentDayMs(Long.parseLong(ts), currentDate)){
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case CheckAndPush:
			Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			// This branch schedules no further CheckAndPush, so checking stops until tryPush is
			// called again.
			if (ProcessDetect.processExists(
					_context.getPackageName() + ":local", null)) {
				log("Main App already Running. Don't push.");
				if(pushQueue.size() > 0){
					PushLog.sendNotPushReasonLog("Main App running", pushQueue.get(0), _context);
				}
			} else if (hour >= PushConfig.StartHour
					&& hour < PushConfig.EndHour) {
				if(!shouldPush()){
					log("[interval too short]don't push.");
					if(pushQueue.size() > 0){
						PushLog.sendNotPushReasonLog("have pushed one item today", pushQueue.get(0), _context);
					}
					// If the delayed post is refused, an immediate check is posted so the loop
					// does not stop.
					if(!handler.sendEmptyMessageDelayed(CheckAndPush,
							Interval)){
						log("schedule failed. schedule immediately.");
						handler.sendEmptyMessage(CheckAndPush);
					}else{
						log("schedule after:" + Interval
								+ ". Current time is " + System.currentTimeMillis());
					}
					break;
				}
				pullProgramList();
			} else {
				// Hours until the window opens. For example, with StartHour 9 at hour 22: 9 + 24 -
				// 22 = 11 hours, or 39,600,000 ms. The hour that ends the window counts as after it.
				long hours = 0;
				if (hour >= PushConfig.EndHour)
					hours = PushConfig.StartHour + 24 - hour;
				else
					hours = PushConfig.StartHour - hour;
				long timeInterval = hours * 3600 * 1000;
				log("current hour is " + hour
						+ ". don't push. schedule after:" + timeInterval);
				PushLog.sendNotPushReasonLog("not within time range " + hour, pushQueue.get(0), _context);
				handler.sendEmptyMessageDelayed(CheckAndPush, timeInterval);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A null or empty list is ignored. Otherwise the caller's list itself is stored, so the
	 * clear() in pushOrRetry also empties the caller's list.
	 */
	public void tryPush(List<ChannelUpdateInfoBean> pushQueue) {
		if (pushQueue == null || pushQueue.size() <= 0)
			return;
		log("[tryPush]" + pushQueue.size() + " items");
		this.pushQueue = pushQueue;
		this.start();
		// Drops any pending delayed check so that only the immediate check runs for the new queue.
		if (handler.hasMessages(CheckAndPush))
			handler.removeMessages(CheckAndPush);
		handler.sendEmptyMessage(CheckAndPush);
	}
}
