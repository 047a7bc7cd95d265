/*
 * Runs radio playback in the background as a foreground service, controlled through an
 * IServiceControl binder, broadcasts and notification buttons, and it also measures how long each
 * item is heard. Binder commands are queued in mOperationQueue and posted by ordinal to
 * mPlayerOperator, whose own thread runs them one at a time against mDualSpectraPlayer. Player
 * events come back through mEventListener, which turns each into a numeric PlayStatus, broadcasts
 * it and forwards it to playLogHandler. On that handler's thread, monitorPlayStatusForTime adds up
 * play time, writes per-item logs and the heartbeat raises a collection reminder. PlayListReceiver
 * handles play-id, next, end-of-file and toggle broadcasts, and MyPhoneStateListener pauses or
 * stops playback around calls. onCreate must finish first, since it starts both handler threads,
 * builds the notification and creates the shared status objects.
 */
package fm.qingting.kadai.qtradio;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.umeng.analytics.MobclickAgent;

import fm.qingting.framework.data.DataManager;
import fm.qingting.framework.data.ServerConfig;
import fm.qingting.kadai.qtradio.data.CommonDS;
import fm.qingting.kadai.qtradio.data.DBManager;
import fm.qingting.kadai.qtradio.data.DataCentersDS;
import fm.qingting.kadai.qtradio.data.PlayBean;
import fm.qingting.kadai.qtradio.data.PlayListDS;
import fm.qingting.kadai.qtradio.fm.IServiceControl;
import fm.qingting.kadai.qtradio.fm.PlayStatus;
import fm.qingting.kadai.qtradio.log.LogModule;
import fm.qingting.kadai.qtradio.manager.QtApiLevelManager;
import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.model.GlobalCfg;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.OnDemandProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.notification.MediaControlReceiver;
import fm.qingting.kadai.qtradio.playlist.PlayListManager;
import fm.qingting.kadai.qtradio.stat.PlayStater;
import fm.qingting.kadai.track.PlayLogDB;
import fm.qingting.kadai.track.PlayLogUtil;
import fm.qingting.kadai.track.Tracker;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import rui.lin.spectra.DualSpectraPlayer;
import rui.lin.spectra.MetadataParser;
import rui.lin.spectra.Spectra;

public class QTRadioService extends Service {

    /**
     * onCreate reads the first line of this file, reports it as an error and then deletes the
     * file.
     */
    private final String mSpectraCrashLog = "/sdcard/.spectra_crash.log";
    private static final String TAG = "QTRadioService";
    /**
     * Extra key that PlayListReceiver treats as "reload the play list, switch to this id and start
     * playing it".
     */
    public static final String SetPlayNode = "setplaynode";
    /** Held only by this app (signature level): its play-control broadcasts come from no other app. */
    public static final String PlayControlPermission = "fm.qingting.zaojiaozimu.qtradio.permission.PLAY_CONTROL";
    /**
     * Broadcast by remindCollection once an item's counted play time reaches
     * CollectionAttentionSeconds; the extra carries the channel id of the current PlayBean.
     */
    public static final String IntentCollectionRemind = "fm.qingting.qtradio.collection_remind";
    public static final String IntentCollectionRemindExtra = "collection_remind_channel_id";
    /**
     * Log type for the converted copy of a play log, sent only when
     * PlayLogUtil.convertToOldVersionlog returns non-null.
     */
    private static final String OldVersionLogType = "playerPlay";
    private static final String PlayLogType = "PlayLogWithVisitPathAndCategoryInfo";
    /**
     * Registered only for the new-style notification on Jelly Bean and later; onDestroy
     * unregisters it under the same condition.
     */
    private MediaControlReceiver mMediaControlReceiver;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private PendingIntent mContentIntent;

    private TelephonyManager teleManager = null;

    /**
     * Both locks are taken two seconds after onCreate by timingOpenWifi and released in onDestroy.
     */
    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * True from the end of onCreate until onDestroy starts; refreshNotification does nothing while
     * it is false.
     */
    private boolean isStart = false;

    /**
     * Set when a PLAYING status (4096) is sent and cleared by a BUFFER_EMPTY status (4098) that
     * arrives after isRelaxationPassed, or by any 0 status.
     */
    private boolean isTimingSmoothPlaying = false;
    private boolean isRelaxationPassed = false;

    /**
     * Player operations reach this object from several threads: the operator thread, the binder
     * thread, the broadcast receivers and the phone listener.
     */
    private DualSpectraPlayer mDualSpectraPlayer = new DualSpectraPlayer();
    /**
     * Maps each Spectra event to a numeric state in the shared mPlayStatus and sends it with
     * sendMessage; monitorPlayStatusForTime reads these same numbers, so a new value here also
     * needs a case there.
     */
    private Spectra.SpectraEventListener mEventListener = new Spectra.SpectraEventListener() {

        @Override
        public void onSpectraEvent(Spectra spectra, Spectra.SpectraEvent event) {
            Log.w(TAG, "onSpectraEvent: " + event);

            switch (event) {
                case ID3V2:
                    processID3v2Msg();
                    break;

                case DO_PLAY:
                    // monitorPlayStatusForTime has no case for 4116, so this status only reaches
                    // its default branch and is logged.
                    mPlayStatus.state = 4116;
                    sendMessage(mPlayStatus);
                    break;

                case END_OF_STREAM:
                    // The end-of-stream state goes out through mPlayStatusBak, a second object,
                    // while mPlayStatus still records it too.
                    mPlayStatus.state = 2;
                    mPlayStatusBak.state = mPlayStatus.state;
                    // For on-demand content the ordered "eof" broadcast makes PlayListReceiver
                    // play the next sibling node; a live stream gets no such broadcast.
                    if(!isLiveStream()) {
                    	sendIntent("eof", "");
                    }
                    sendMessage(mPlayStatusBak);
                    break;

                case STOPPED:
                    mPlayStatus.state = 0;
                    sendMessage(mPlayStatus);
                    break;

                case PLAYING:
                    mPlayStatus.state = 4096;
                    sendMessage(mPlayStatus);
                    break;

                case STOPPING:
                    mPlayStatus.state = 0;
                    sendMessage(mPlayStatus);
                    break;

                case PAUSED:
                    mPlayStatus.state = 1;
                    sendMessage(mPlayStatus);
                    break;

                case SEEK_SUCCEEDED:
                    mPlayStatus.state = 4113;
                    sendMessage(mPlayStatus);
                    break;

                case BUFFER_EMPTY:
                    mPlayStatus.state = 4098;
                    sendMessage(mPlayStatus);
                    break;

                case OPEN_STREAM_FAILED:
                    // The failure status 16384 is sent only when interrupt() returns false; when
                    // it returns true the event is dropped without any status.
                    if (!mDualSpectraPlayer.interrupt()) {
                        mPlayStatus.state = 16384;
                        sendMessage(mPlayStatus);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Message codes for PlayLogHandler; they share its single looper, so messages of different
     * codes are handled in the order they were sent.
     */
    private static final int MsgOnePlayEventDone = 1;
    private static final int MsgDelayStore = 2;
    private static final int MsgKillProcess = 3;
    private static final int MsgPlayStatusChanged = 4;
    private static final int MsgUpdatePlayBean = 5;
    /**
     * Play time in seconds before writeLogHeartBeat sends a collection reminder; onCreate
     * overwrites it from the stored "CollectionRemindTime" value when that parses as an int.
     */
    private static int CollectionAttentionSeconds = 10;
    
    /**
     * 播放器操作在这个线程中依次执行.
     */
    private HandlerThread mPlayerOperatorThread = new HandlerThread("PlayerOperatorThread");
    /**
     * Created in onCreate from the started mPlayerOperatorThread; every queued Operation is posted
     * here.
     */
    private Handler mPlayerOperator;

    /**
     * The ordinal of each constant is used as Message.what and turned back with values()[what], so
     * any message sent to PlayerOperator must carry a valid ordinal.
     */
    private enum Operation {
        SET_SOURCE,
        PLAY,
        STOP,
        PAUSE,
        RESUME,
        SEEK,
        RECONNECT
    }
    /**
     * Mirrors the messages waiting in mPlayerOperator: each binder command adds its Operation just
     * before posting, and handleMessage polls one entry first, so while a message runs the queue
     * holds only later operations.
     */
    private ConcurrentLinkedQueue<Operation> mOperationQueue = new ConcurrentLinkedQueue<Operation>();

    private class PlayerOperator extends Handler {

        public PlayerOperator(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.w(TAG, "Operation " + Operation.values()[msg.what]);
            // Both queues are first-in first-out, so the polled head is the entry for this message
            // and the scan below sees only operations still waiting.
            mOperationQueue.poll();

            switch (Operation.values()[msg.what]) {
                // Coalesces source changes: a SET_SOURCE that has another SET_SOURCE queued before
                // any PLAY is skipped. Example: queued SET_SOURCE a, SET_SOURCE b, PLAY: a sees b
                // first and is dropped, b sees PLAY and loads, then PLAY plays b.
                case SET_SOURCE: {
                    boolean doSetSource = true;
                    // STOP, PAUSE, RESUME, SEEK and RECONNECT entries are passed over by this
                    // scan.
                    for (Operation op : mOperationQueue) {
                        if (op == Operation.SET_SOURCE) {
                            doSetSource = false;
                            break;
                        }
                        if (op == Operation.PLAY) {
                            setSourceUrls((String) msg.obj);
                            doSetSource = false;
                            break;
                        }
                    }
                    if (doSetSource) {
                        setSourceUrls((String) msg.obj);
                    }
                    break;
                }
                case PLAY: {
                    // A failed play is reported as status 8192, which monitorPlayStatusForTime
                    // treats like a stop, unless interrupt() returns false... only when
                    // interrupt() also returns false.
                    if (!playRadio()) {
                        if (!mDualSpectraPlayer.interrupt()) {
                            Log.w(TAG, "sendMessage Error");
                            QTRadioService.this.sendMessage(new PlayStatus(8192));
                        }
                    }
                    break;
                }
                case STOP: {
                    // The binder's stop() has already called interrupt(true) on the calling thread
                    // before STOP was queued; here interrupt(false) runs before stopRadio clears
                    // the play flags.
                    mDualSpectraPlayer.interrupt(false);
                    stopRadio();
                    break;
                }
                case PAUSE: {
                    pauseRadio();
                    break;
                }
                case RESUME: {
                    resumeRadio();
                    break;
                }
                case SEEK: {
                    // arg1 carries the milliseconds passed to the binder's seek.
                    mDualSpectraPlayer.seek(msg.arg1);
                    break;
                }
                case RECONNECT: {
                    mDualSpectraPlayer.reconnect();
                    break;
                }
            }
        }
    }
    /**
     *  客户端通过这个接口控制播放.
     */
    private IServiceControl.Stub mBinder = new IServiceControl.Stub() {

        @Override
        public void disableOpt() throws RemoteException {
            mDualSpectraPlayer.disableOpt();
        }

        @Override
        public void enableOpt() throws RemoteException {
            mDualSpectraPlayer.enableOpt();
        }

        @Override
        public void exit() throws RemoteException {
            exitProcess();
        }

        @Override
        public String getPlayingCatId() throws RemoteException {
            return mChannelId;
        }

        @Override
        public String getPlayingChannelId() throws RemoteException {
            return mChannelId;
        }

        @Override
        public int getPlayingType() throws RemoteException {
            return mContentType;
        }

        @Override
        public String getSource() throws RemoteException {
            return getSourceUrls();
        }

        @Override
        public void pause() throws RemoteException {
            // Posted before the PAUSE, so on the log thread mLastPlayBean takes the current bean
            // before the later PAUSED status makes monitorPlayStatusForTime call
            // writeLogWhenSwitch, which logs mLastPlayBean.
            playLogHandler.sendEmptyMessage(MsgUpdatePlayBean);
            mOperationQueue.add(Operation.PAUSE);
            mPlayerOperator.sendEmptyMessage(Operation.PAUSE.ordinal());
            // The notification shows the play button at once, before the queued pause has run.
            refreshNotifiationState(false);
        }

        @Override
        public void play() throws RemoteException {
            mOperationQueue.add(Operation.PLAY);
            mPlayerOperator.sendEmptyMessage(Operation.PLAY.ordinal());
            // Shows the pause button immediately; the real play happens later on the operator
            // thread.
            refreshNotifiationState(true);
        }

        @Override
        public String queryContainerFormat() throws RemoteException {
            return mDualSpectraPlayer.queryContainerFormat();
        }

        @Override
        public int queryDuration() throws RemoteException {
            return mDualSpectraPlayer.queryDuration();
        }

        @Override
        public boolean queryIsLiveStream() throws RemoteException {
            return mDualSpectraPlayer.isLiveStream();
        }

        @Override
        public String queryPlayInfo(int infoType) throws RemoteException {
            return _queryPlayInfo(infoType);
        }

        @Override
        public int queryPosition() throws RemoteException {
            return mDualSpectraPlayer.queryPosition();
        }

        @Override
        public void resume() throws RemoteException {
            mOperationQueue.add(Operation.RESUME);
            mPlayerOperator.sendEmptyMessage(Operation.RESUME.ordinal());
            refreshNotifiationState(true);
        }

        @Override
        public void seek(int msec) throws RemoteException {
            mOperationQueue.add(Operation.SEEK);
            mPlayerOperator.sendMessage(mPlayerOperator.obtainMessage(Operation.SEEK.ordinal(), msec, 0));
        }

        @Override
        public void setBufferTime(float secs) throws RemoteException {
        }

        // Writes into mCurPlayBean, which starts null, so this must follow a setPlayingChannel
        // call that created a bean.
        @Override
        public void setCategoryInfo(String lastCatId, String currCatId) throws RemoteException {
            mCurPlayBean.mCatId = lastCatId;
            mCurPlayBean.mSubCatId = currCatId;
        }

        @Override
        public void setPlayingChannel(int itemId, int itemType, String itemName, String itemImageUrl, String mediaFlowUrl,
                                      String itemCatName, String ContentId, String ContentCatName, String ContentProgramName,
                                      String ContentProgramSchedule, int totalTime, int currHeader, String str1, String str2,
                                      boolean isResume) throws RemoteException {

            // The title shown in the notification is always the app name, not the channel name
            // passed in.
            mChannelName = QTRadioService.this.getResources().getString(R.string.app_name);
            mProgrameSchedule = ContentProgramSchedule;
            mChannelId = ContentId;
            mContentType = itemType;
            // mProgramId takes the program name; savePlayedMeta stores it as the played program
            // id.
            mProgramId = ContentProgramName;
            if (isResume) {
                // Taken now, before mCurPlayBean is replaced below: the log is for the item left.
                updatePlayBean();
                // Queued on the log thread, where writeLogWhenSwitch logs the bean that
                // updatePlayBean just moved into mLastPlayBean.
                playLogHandler.sendEmptyMessage(MsgOnePlayEventDone);
            }

            mCurPlayBean = new PlayBean(itemId, itemType, itemName, itemImageUrl,
                                        mediaFlowUrl, itemCatName, ContentId, ContentCatName,
                                        ContentProgramName, ContentProgramSchedule,
                                        totalTime, currHeader, str1, str2);

            if (!mNewStyle) {
                refreshNotification();
            }
        }

        @Override
        public void setPlayingSourceList(String arg) {
        }

        @Override
        public void setSource(String urls) throws RemoteException {
            // The url string travels as the message object; the handler may drop it if another
            // SET_SOURCE follows before a PLAY.
            mOperationQueue.add(Operation.SET_SOURCE);
            mPlayerOperator.sendMessage(mPlayerOperator.obtainMessage(Operation.SET_SOURCE.ordinal(), urls));
        }

        @Override
        public void setVolume(float volume) throws RemoteException {
        }

        @Override
        public void startQuitTimer() throws RemoteException {
            startTimer();
        }

        @Override
        public void stop() throws RemoteException {
            playLogHandler.sendEmptyMessage(MsgUpdatePlayBean);
            // Runs on the calling thread right away instead of waiting behind operations already
            // queued ahead of STOP.
            mDualSpectraPlayer.interrupt(true);
            mOperationQueue.add(Operation.STOP);
            mPlayerOperator.sendEmptyMessage(Operation.STOP.ordinal());
            refreshNotifiationState(false);
        }

        @Override
        public void stopQuitTimer() throws RemoteException {
            stopTimer();
        }
    };

    /**
     * onCreate sets this to true; together with Jelly Bean or later it selects the custom
     * notification layout with play and next buttons.
     */
    private boolean mNewStyle = true;
    /**
     * Set at the end of onCreate; clockRunnable does nothing while it is null.
     */
    private Context mContext;
    /**
     * mPlayList comes from PlayListManager; mPlayNode is the node in it whose id matches mPlayId,
     * found by refreshPlayInfo.
     */
    private List<Node> mPlayList;
    private Node mPlayNode;
    private String mPlayId;
    /**
     * False after a "playid" broadcast and true after playnext, eof or toggleplay;
     * refreshNotification uses the schedule text from setPlayingChannel only while it is false.
     */
    private boolean mActivityHasDie = false;
    /**
     * Created in onCreate with state 0; the same two objects are mutated for every event and put
     * into each status broadcast.
     */
    private PlayStatus mPlayStatus;
    private PlayStatus mPlayStatusBak;
    private PlayListReceiver mPlayListReceiver;

    /**
     * onDestroy sets this to null, so a timingOpenWifi run that fires after destruction takes no
     * locks.
     */
    private Handler wifiHandler = new Handler();
    private Runnable timingOpenWifi = new Runnable() {

        @Override
        public void run() {
            if (wifiHandler != null) {
                acquireWakeLock();
                acquireWifiLock();
            }
        }
    };

    /**
     * isPlayed means playback is wanted: set by play and resume, cleared by pause and stop, and
     * read by toggleplay and the phone listener. hasPlayed stays true from playRadio until
     * stopRadio.
     */
    private boolean isPlayed = false;
    private boolean hasPlayed = false;
    private Handler handler = new Handler();
    private boolean startTimer = false;
    /**
     * Checks the quit time every 10 seconds while startTimer is true; the quit time and now are
     * both in seconds. Example: quit time 1000 and now 1005 saves the position, stops and exits
     * the process; quit time 1010 reposts the check.
     */
    private Runnable clockRunnable = new Runnable() {

        @Override
        public void run() {
            if (mContext != null && startTimer) {
                long curTime = System.currentTimeMillis() / 1000;
                if (GlobalCfg.getInstance(mContext).getQuitTime() < curTime) {
                    savePlayedMeta();
                    stopRadio();
                    stopTimer();
                    exitProcess();
                } else {
                    handler.postDelayed(clockRunnable, 10000);
                }
            }
        }
    };

    /**
     * Period in milliseconds of the heartbeat message, first sent from onCreate and reposted by
     * PlayLogHandler.
     */
    private static final int DelayStoreInterval=10000;

    /**
     * Unlike pauseRadio and stopRadio these leave isPlayed alone, so the phone listener can
     * restart playback when the call ends.
     */
    private boolean autoPauseRadio() {
        return mDualSpectraPlayer.pause();
    }
    private boolean autoStopRadio() {
        return mDualSpectraPlayer.stop();
    }

    /**
     * The ordered broadcast uses the action PlayListReceiver is registered for, so each name and
     * value here becomes a play command; a null name sends nothing.
     */
    private void sendIntent(String name, String param) {
        if (name != null) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.UPDATE_PLAY_INFO_");
            intent.putExtra(name, param);
            this.sendOrderedBroadcast(intent, null);
        }

    }

    /**
     * Broadcasts the status, hands its state to the log thread for play-time counting, then tracks
     * whether playback has stayed smooth.
     */
    private void sendMessage(PlayStatus status) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.UPDATE_PLAY_STATUS_");
        intent.putExtra("playstatus", status);
        this.sendBroadcast(intent);

        Message msg = new Message();
        msg.what = MsgPlayStatusChanged;
        msg.arg1 = status.state;
        playLogHandler.sendMessage(msg);

        switch (status.state) {
            case 4096:
                if (!isTimingSmoothPlaying) {
                    isTimingSmoothPlaying = true;
                    isRelaxationPassed = false;
                    // A one-second timer gates BUFFER_EMPTY. Example: PLAYING at 0 s and
                    // BUFFER_EMPTY at 0.5 s leaves isTimingSmoothPlaying true; BUFFER_EMPTY at 1.5
                    // s clears it.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            isRelaxationPassed = true;
                        }
                    }. start();
                }
                break;

            case 4098:
                if (isTimingSmoothPlaying && isRelaxationPassed) {
                    isTimingSmoothPlaying = false;
                }
                break;

            case 0:
                isTimingSmoothPlaying = false;
                break;
        }
    }

    /**
     * Registered with priority 1 and PlayControlPermission, so the platform delivers to it only
     * broadcasts from senders holding that permission.
     */
    private void init() {
        mPlayListReceiver = new PlayListReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.UPDATE_PLAY_INFO_");
        filter.setPriority(1);
        this.registerReceiver(mPlayListReceiver, filter, PlayControlPermission, null);
    }

    private boolean setSourceUrls(String urlsStr) {
        boolean ret = false;

        if (urlsStr != null) {
            String[] urlsArray = urlsStr.split(";;");
            ArrayList<String> sources = new ArrayList<String>();

            for (String url : urlsArray) {
                int ds = url.indexOf("://");
                String mediaType = null;
                if (ds>0) {
                    mediaType = url.substring(0, ds);
                }

                if (mediaType != null) {
                    String newUrl = url.substring(ds + 3);
                    if (mediaType.equals("rtspt") || mediaType.equals("rtsp")) {
                        sources.add("rtsp://" + newUrl);
                        sources.add("rtsp://" + newUrl);
                        sources.add("mmsh://" + newUrl);
                        sources.add("mmst://" + newUrl);
                    }
                    else if(mediaType.equals("mmsh")) {
                        sources.add("mmsh://" + newUrl);
                        sources.add("mmsh://" + newUrl);
                        sources.add("rtsp://" + newUrl);
                        sources.add("mmst://" + newUrl);
                    }
                    else if(mediaType.equals("mmst")) {
                        sources.add("mmst://" + newUrl);
                        sources.add("mmst://" + newUrl);
                        sources.add("rtsp://" + newUrl);
                        sources.add("mmsh://" + newUrl);
                    }
                    else if(mediaType.equals("mms")) {
                        sources.add("rtsp://" + newUrl);
                        sources.add("mmsh://" + newUrl);
                        sources.add("mmst://" + newUrl);
                    }
                    else if(mediaType.equals("rtmp")) {
                        sources.add("rtmp://" + newUrl + " live=1");
                        sources.add("rtmp://" + newUrl);
                    }
                    else {
                        sources.add(url);
                    }
                }
            }

            ret = mDualSpectraPlayer.load(sources);
        }

        return ret;
    }

    private boolean pauseRadio() {
        isPlayed = false;
        return mDualSpectraPlayer.pause();
    }

    private boolean resumeRadio() {
        isPlayed = true;
        return mDualSpectraPlayer.resume();
    }

    private boolean stopRadio() {
        isPlayed = false;
        hasPlayed = false;
        return mDualSpectraPlayer.stop();
    }

    private boolean playRadio() {
        isPlayed = true;
        hasPlayed = true;
        return mDualSpectraPlayer.play();
    }

    private boolean isLiveStream() {
        return mDualSpectraPlayer.isLiveStream();
    }

    /**
     * Resumes an on-demand item that was already played so it keeps its position; a live stream,
     * or an item never played, starts with playRadio.
     */
    private void smartPlayRadio() {
        if (!isLiveStream() && hasPlayed) {
            resumeRadio();
        } else {
            playRadio();
        }
    }

    /**
     * A live stream is stopped, while on-demand content is paused so it can resume where it left
     * off.
     */
    private void smartStopRadio() {
        if (isLiveStream()) {
            stopRadio();
        } else {
            pauseRadio();
        }
    }

    /**
     * Answers only for a "program" node whose channelType is 1; the casts rely on nodeName
     * matching the node class. Types 1 to 6 select a field, and type 6 therefore always returns
     * "1". Any other type, node kind or channel type returns null.
     */
    private String _queryPlayInfo(final int infoType) {
        if (mPlayNode == null) {
            return null;
        }

        switch (infoType) {
        case 1:
            if (mPlayNode.nodeName.equalsIgnoreCase("program")
                    && ((ProgramNode) mPlayNode).channelType == 1) {
                return String.valueOf(((ProgramNode) mPlayNode).categoryId);
            }
            break;

        case 2:
            if (mPlayNode.nodeName.equalsIgnoreCase("program")
                    && ((ProgramNode) mPlayNode).channelType == 1) {
                return String.valueOf(((ProgramNode) mPlayNode).dimensionId);
            }
            break;

        case 3:
            if (mPlayNode.nodeName.equalsIgnoreCase("program")
                    && ((ProgramNode) mPlayNode).channelType == 1) {
                return String.valueOf(((ProgramNode) mPlayNode).virtualChannelId);
            }
            break;

        case 4:
            if (mPlayNode.nodeName.equalsIgnoreCase("program")
                    && ((ProgramNode) mPlayNode).channelType == 1) {
                return String.valueOf(((ProgramNode) mPlayNode).programId);
            }
            break;

        case 5:
            if (mPlayNode.nodeName.equalsIgnoreCase("program")
                    && ((ProgramNode) mPlayNode).channelType == 1) {
                return String.valueOf(((ProgramNode) mPlayNode).getCurrPlayStatus());
            }
            break;

        case 6:
            if (mPlayNode.nodeName.equalsIgnoreCase("program")
                    && ((ProgramNode) mPlayNode).channelType == 1) {
                return String.valueOf(((ProgramNode) mPlayNode).channelType);
            }
            break;
        }

        return null;
    }

    /**
     * With delay, a pending reload is removed before a new one is posted 3 seconds ahead, so a
     * burst of "playlistupdate" broadcasts causes one reload 3 seconds after the last. Without
     * delay the list is read from the database at once on the calling thread.
     */
    private void updatePlayList(boolean delay) {
        if (!delay) {
            PlayListManager.getInstance().restoreFromDB();
            mPlayList = PlayListManager.getInstance().getPlayList();
        } else {
            updateHandler.removeCallbacks(doUpdate);
            updateHandler.postDelayed(doUpdate, 3000);// 延时更新
        }
    }

    /**
     * Reloads the list and refreshes the current node and notification; any exception is printed
     * and swallowed.
     */
    private Runnable doUpdate = new Runnable() {

        @Override
        public void run() {
            try {
                updatePlayList(false);
                refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Handler updateHandler = new Handler();

    /**
     * Loads the list if it was never loaded, then searches it in order for the id,
     * case-insensitively, using the id field of each node kind. If nothing matches, mPlayNode
     * keeps its previous value.
     */
    private void refreshPlayInfo() {
        if (mPlayList == null) {
            updatePlayList(false);
        }
        if (mPlayList != null && mPlayId != null) {
            for (int i = 0; i < mPlayList.size(); i++) {
                Node node = mPlayList.get(i);
                if (node.nodeName.equalsIgnoreCase("channel")) {
                    if (mPlayId.equalsIgnoreCase(((ChannelNode) node).channelId)) {
                        mPlayNode = node;
                        break;
                    }
                } else if (node.nodeName.equalsIgnoreCase("program")) {
                    if (mPlayId.equalsIgnoreCase(((ProgramNode) node).programId)) {
                        mPlayNode = node;
                        break;
                    }
                } else if (node.nodeName.equalsIgnoreCase("ondemandprogram")) {
                    if (mPlayId.equalsIgnoreCase(((OnDemandProgramNode) node).programId)) {
                        mPlayNode = node;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only the new-style notification on Jelly Bean and later changes here: playing shows the
     * pause icon, otherwise the play icon. Both use id 1234, the foreground notification id.
     */
    private void refreshNotifiationState(boolean isPlaying) {
        if (mNotification != null && mNotificationManager != null) {
            if (isPlaying) {
                if (mNewStyle && QtApiLevelManager.isApiLevelSupported(Build.VERSION_CODES.JELLY_BEAN)) {
                    mNotification.contentView.setImageViewResource(R.id.playView,
                        R.drawable.notificationpausebutton);
                    mNotificationManager.notify(1234, mNotification);
                }
            } else {
                if (mNewStyle && QtApiLevelManager.isApiLevelSupported(Build.VERSION_CODES.JELLY_BEAN)) {
                    mNotification.contentView.setImageViewResource(R.id.playView,
                        R.drawable.notificationplaybutton);
                    mNotificationManager.notify(1234, mNotification);
                }
            }
        }
    }

    /**
     * 显示播放的主要操作.
     * 这里是显示了在系统notification中的播放内容.
     */
    private void refreshNotification() {
        // Picks the text in order: the schedule from setPlayingChannel while mActivityHasDie is
        // false, else the name or title of mPlayNode, else the app name. A node of an unknown kind
        // leaves title and info null.
        if (mNotification != null && mNotificationManager != null && isStart) {
            if (mPlayStatus != null) {
                String title = null;
                String info = null;

                if (!mActivityHasDie && mChannelName != null && mProgrameSchedule != null) {
                    title = mChannelName;
                    info = "正在播放 : " + mProgrameSchedule;
                } else if (mPlayNode != null) {
                    if (mPlayNode.nodeName.equalsIgnoreCase("channel")) {
                        title = "正在播放 ";
                        info = ((ChannelNode) mPlayNode).name;
                    } else if (mPlayNode.nodeName.equalsIgnoreCase("program")) {
                        title = "正在播放";
                        info = ((ProgramNode) mPlayNode).title;
                    } else if (mPlayNode.nodeName.equalsIgnoreCase("ondemandprogram")) {
                        title = "正在播放";
                        info = ((OnDemandProgramNode) mPlayNode).title;
                    }
                } else {
                    title = this.getString(R.string.app_name);
                    info = "";
                }

                if (mNewStyle) {
                    if (QtApiLevelManager.isApiLevelSupported(Build.VERSION_CODES.JELLY_BEAN)) {
                        mNotification.contentView.setTextViewText(R.id.titleView, title);
                        mNotification.contentView.setTextViewText(R.id.infoView, info);
                    } else {
                        mNotification.setLatestEventInfo(this, title, info, mContentIntent);
                    }
                } else {
                    mNotification.setLatestEventInfo(this, title, info, mContentIntent);
                }
                mNotificationManager.notify(1234, mNotification);
            }
        }
    }

    private void refresh() {
        refreshPlayInfo();
        refreshNotification();
    }

    /**
     * Refreshes only when the id differs case-insensitively from the current one; null, or the
     * same id again, changes nothing.
     */
    private void _setPlayingId(String playId) {
        if (playId != null && (mPlayId == null || !mPlayId.equalsIgnoreCase(playId))) {
            mPlayId = playId;
            refresh();
        }
    }

    /**
     * Both PendingIntents use request code 0 but differ in action, so they stay distinct; the
     * actions must match the filter MediaControlReceiver is registered with in onCreate.
     */
    private PendingIntent getPlayIntent() {
        Intent mIntent = new Intent();
        mIntent.setAction("fm.qingting.kadai.qtradio.MEDIA_TOGGLE");
        mIntent.putExtra("type", "toggleplay");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;

    }

    private PendingIntent getPlayNextIntent() {
        Intent mIntent = new Intent();
        mIntent.setAction("fm.qingting.kadai.qtradio.MEAID_NEXT");
        mIntent.putExtra("type", "playnext");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Calls the player directly on the calling thread rather than through the operator queue. A
     * program node plays replay urls when its status is 3 and live urls when it is 1, and any
     * other status returns at once. A node of unknown kind, or null urls or id, plays nothing.
     */
    private void play(Node playNode) {
        if (playNode == null) {
            return;
        }
        String urls = null;
        String id = null;
        if (playNode.nodeName.equalsIgnoreCase("channel")) {
            urls = ((ChannelNode) playNode).getSourceUrls();
            id = ((ChannelNode) playNode).channelId;
        } else if (playNode.nodeName.equalsIgnoreCase("program")) {
            if (((ProgramNode) playNode).getCurrPlayStatus() == 3) {
                urls = ((ProgramNode) playNode).getReplayUrls();
                id = ((ProgramNode) playNode).programId;
            } else if (((ProgramNode) playNode).getCurrPlayStatus() == 1) {
                urls = ((ProgramNode) playNode).getSourceUrls();
                id = ((ProgramNode) playNode).programId;
            } else {
                return;
            }
        } else if (playNode.nodeName.equalsIgnoreCase("ondemandprogram")) {
            urls = ((OnDemandProgramNode) playNode).getSourceUrls();
            id = ((OnDemandProgramNode) playNode).programId;
        }

        if (urls != null && id != null) {
            // Stops before loading, so the previous stream does not go on while the new urls are
            // loaded.
            stopRadio();
            setSourceUrls(urls);
            playRadio();
            _setPlayingId(id);
        }
    }

    private void playNext() {
        if (mPlayNode != null) {
            // The last node has no sibling, and play returns on null, so playback simply ends
            // there.
            play(mPlayNode.nextSibling);
        }
    }

    /**
     * Handles every extra key in the broadcast, compared case-insensitively, and ignores unknown
     * keys. Values are cast to String for the id keys.
     */
    class PlayListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            Iterator<String> iterator = bundle.keySet().iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                if (name != null) {
                    if (name.equalsIgnoreCase("playid")) {
                        mActivityHasDie = false;

                        String playId = (String) bundle.get(name);
                        if (playId != null) {
                            _setPlayingId(playId);
                        }
                    } else if (name.equalsIgnoreCase(SetPlayNode)) {
                        // The list is reloaded synchronously first, so an id added just before
                        // this broadcast can be found.
                        updatePlayList(false);
                        String playId = (String) bundle.get(name);
                        if (playId != null) {
                            _setPlayingId(playId);
                            play(mPlayNode);// 播放
                            refreshNotifiationState(true);
                        }
                    } else if (name.equalsIgnoreCase("playlistupdate")) {
                        updatePlayList(true);
                    } else if (name.equalsIgnoreCase("playnext")) {
                        mActivityHasDie = true;
                        playNext();
                    } else if (name.equalsIgnoreCase("eof")) {
                        mActivityHasDie = true;
                        playNext();
                    } else if (name.equalsIgnoreCase("toggleplay")) {
                        mActivityHasDie = true;
                        // isPlayed reflects binder pause and stop too, so the button inverts
                        // whatever playback was last asked for.
                        if (isPlayed) {
                            smartStopRadio();
                            refreshNotifiationState(false);
                        } else {
                            smartPlayRadio();
                            refreshNotifiationState(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * 获取播放的连接
     * @return String. 播放的网址
     */
    private String getSourceUrls() {
        String sourceString = "";
        List<String> sources = mDualSpectraPlayer.queryUrls();
        if (sources != null) {
            for (String source : sources) {
                sourceString += source + ";;";
            }
        }
        return sourceString;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same control stub.
        return mBinder;
    }

    /**
     * Only for a non-empty program id; the current position and duration go to GlobalCfg so they
     * outlast the process exit that follows in clockRunnable.
     */
    private void savePlayedMeta() {
        if (mProgramId != null && !mProgramId.equalsIgnoreCase("")) {
            mPosition = mDualSpectraPlayer.queryPosition();
            mDuration = mDualSpectraPlayer.queryDuration();
            GlobalCfg.getInstance(mContext).setPlayedMetaProgramId(mProgramId);
            GlobalCfg.getInstance(mContext).setPlayedMetaProgramPos(mPosition);
            GlobalCfg.getInstance(mContext).setPlayedMetaProgramDuration(mDuration);
        }
    }

    /**
     * Filled by setPlayingChannel and savePlayedMeta, and read by the binder getters, the
     * notification and the saved play meta.
     */
    private int mPosition;
    private int mDuration;
    private String mChannelName;
    private String mProgramId;
    private int mContentType;
    private String mChannelId;
    private String mProgrameSchedule;

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate() {
        super.onCreate();
        // The wake and Wi-Fi locks are taken 2 seconds later through timingOpenWifi.
        wifiHandler.postDelayed(timingOpenWifi, 2000);
        File tmp = new File(mSpectraCrashLog);
        if (tmp.exists()) {
            String first = null;
            BufferedReader br = null;
            // The file is deleted only after a read and close that succeed; if readLine fails,
            // first stays null and nothing is reported.
            try {
                br = new BufferedReader(new FileReader(tmp));
                first = br.readLine();
                br.close();
                tmp.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (first != null) {
                MobclickAgent.reportError(this, first);
            }
        }

        // Any failure while loading server config or registering data sources is swallowed, so the
        // service still starts without them.
        try {
            InputStream ins = getResources().openRawResource(
                                  ServerConfig.getInstance().useJsonParse() ?
                                  R.raw.serverconfignew : R.raw.serverconfig);
            ServerConfig.getInstance().setServerConfig(ins);
            DBManager.getInstance().init(QTRadioService.this);
            DataManager.getInstance().addDataSource(CommonDS.getInstance());
            DataManager.getInstance().addDataSource(PlayListDS.getInstance());
            DataManager.getInstance().addDataSource(DataCentersDS.getInstance());
            InfoManager.getInstance().initDataCenter();
        } catch (Exception e) {
        }

        // The thread must be started before getLooper, which returns null for a thread that has
        // not started.
        mPlayerOperatorThread.start();
        mPlayerOperator = new PlayerOperator(mPlayerOperatorThread.getLooper());
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final Intent notificationIntent = new Intent(this, QTRadioActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification opens QTRadioActivity, reusing it when it is already on top.
        mContentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        mNewStyle = true;
        if (mNewStyle) {
            if (QtApiLevelManager.isApiLevelSupported(Build.VERSION_CODES.JELLY_BEAN)) {
                Notification.Builder builder = new Notification.Builder(this);
                builder.setSmallIcon(R.drawable.small_play)
                .setContent(new RemoteViews(getPackageName(), R.layout.notification))
                .setContentIntent(mContentIntent).setWhen(System.currentTimeMillis() + 864000000);
                mNotification = builder.build();
                mNotification.contentView.setTextViewText(R.id.titleView, this.getString(R.string.app_name));
                mNotification.contentView.setTextViewText(R.id.infoView, "");
                // The next and play buttons send the broadcasts that MediaControlReceiver is
                // registered for below.
                mNotification.contentView.setOnClickPendingIntent(R.id.nextView, getPlayNextIntent());
                mNotification.contentView.setOnClickPendingIntent(R.id.playView, getPlayIntent());

            } else {
                // Before Jelly Bean the notification is a plain titled one with no buttons.
                NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(this);
                compatBuilder.setSmallIcon(R.drawable.small_play).setContentTitle(this.getString(R.string.app_name))
                .setWhen(System.currentTimeMillis()).setContentIntent(mContentIntent);
                mNotification = compatBuilder.build();
            }
        } else {
            if (QtApiLevelManager.isApiLevelSupported(Build.VERSION_CODES.JELLY_BEAN)) {
                Notification.Builder builder = new Notification.Builder(this);
                builder.setSmallIcon(R.drawable.small_play).setContentTitle(this.getString(R.string.app_name))
                .setWhen(System.currentTimeMillis()).setContentIntent(mContentIntent);
                mNotification = builder.build();
            } else {
                NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(this);
                compatBuilder.setSmallIcon(R.drawable.small_play).setContentTitle(this.getString(R.string.app_name))
                .setWhen(System.currentTimeMillis()).setContentIntent(mContentIntent);
                mNotification = compatBuilder.build();
            }
        }
        // Id 1234 is also used by every notify and by cancel in onDestroy, so updates replace this
        // foreground notification.
        startForeground(1234, mNotification);
        if (mNewStyle && QtApiLevelManager.isApiLevelSupported(Build.VERSION_CODES.JELLY_BEAN)) {
            mMediaControlReceiver = new MediaControlReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("fm.qingting.kadai.qtradio.MEDIA_TOGGLE");
            filter.addAction("fm.qingting.kadai.qtradio.MEAID_NEXT");
            registerReceiver(mMediaControlReceiver, filter, PlayControlPermission, null);
        }
        try {
            teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // If the telephony service is missing the error is ignored, and playback is then not
            // paused for calls.
            teleManager.listen(new MyPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
        }
        init();
        // The status objects must exist before the listener is added, since every event mutates
        // them.
        mPlayStatus = new PlayStatus(0);
        mPlayStatusBak = new PlayStatus(0);
        mDualSpectraPlayer.addEventListener(mEventListener);
        isStart = true;
        mContext = this;
        // The log thread is started before its looper is given to PlayLogHandler; the heartbeat
        // then runs every DelayStoreInterval after the first delayed message.
        playLogThread.start();
        playStater = new PlayStater(this);
        LogModule.getInstance().init(this);
        playLogDB = new PlayLogDB(this);
        playLogHandler = new PlayLogHandler(playLogThread.getLooper());
        playLogHandler.sendEmptyMessageDelayed(MsgDelayStore, DelayStoreInterval);

        String rtime = GlobalCfg.getInstance(this).getValueFromDB("CollectionRemindTime");
        if (rtime != null) {
            try {
                int temp = Integer.parseInt(rtime);
                // A value that does not parse keeps the previous threshold.
                CollectionAttentionSeconds = temp;
            } catch(Exception e) {

            }
        }
    }

    /**
     * Runs on play_log_thread, so the timing counters are mostly changed from this one thread;
     * setPlayingChannel also calls updatePlayBean on the binder thread.
     */
    public class PlayLogHandler extends Handler {
        public PlayLogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            switch(msg.what) {
                case MsgOnePlayEventDone: {
                    writeLogWhenSwitch();
                    break;
                }
                case MsgDelayStore: {
                    writeLogHeartBeat();
                    // Reposts itself, so the heartbeat continues until the process ends.
                    this.sendEmptyMessageDelayed(MsgDelayStore, DelayStoreInterval);
                    break;
                }
                case MsgKillProcess: {
                    int pid = android.os.Process.myPid();
                    android.os.Process.killProcess(pid);
                    break;
                }
                case MsgPlayStatusChanged: {
                    monitorPlayStatusForTime(msg.arg1);
                    break;
                }
                case MsgUpdatePlayBean: {
                    updatePlayBean();
                    break;
                }
            }
        }
    }

    /**
     * Both messages go to the same looper in order, so the pending switch log is written before
     * the process is killed.
     */
    private void exitProcess() {
        playLogHandler.sendEmptyMessage(MsgOnePlayEventDone);
        playLogHandler.sendEmptyMessage(MsgKillProcess);
    }

    /**
     * 来电的时候会停止播放.
     */
    class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:// 空闲状态
                if (isPlayed) {
                    if (isLiveStream()) {
                        playRadio();
                    } else {
                        resumeRadio();
                    }
                }
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:// 接听来电
                if (isLiveStream()) {
                    autoStopRadio();
                } else {
                    autoPauseRadio();
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:// 响铃状态
                if (isLiveStream()) {
                    autoStopRadio();
                } else {
                    autoPauseRadio();
                }
                break;

            default:
                if (isLiveStream()) {
                    autoStopRadio();
                } else {
                    autoPauseRadio();
                }
                break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * The field is cleared after unregistering, so a second call does nothing; errors are printed.
     */
    private void releaseReceiver() {
        try {
            if (mPlayListReceiver != null) {
                unregisterReceiver(mPlayListReceiver);
                mPlayListReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The lock is created once and acquired only when not held; the 3-hour timeout releases it on
     * its own.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                try {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QTRadio");
                } catch (Exception e) {
                }
            }
        }

        if (wakeLock != null) {
            if (!wakeLock.isHeld()) {
                try {
                    wakeLock.acquire(3 * 60 * 60 * 1000L /* 3 hours */);
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * The field is cleared only when the lock was held at release.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                    wakeLock = null;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reference counted, but acquired only when not held, so a single release in releaseWifiLock
     * balances it.
     */
    private void acquireWifiLock() {
        try {
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    wifiLock = wm.createWifiLock("QTRadio");
                    wifiLock.setReferenceCounted(true);
                }
            }

            if (wifiLock != null) {
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            }
        } catch (Exception e) {
        }
    }

    private void releaseWifiLock() {
        try {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                    wifiLock = null;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Repeated calls while running add no second poll; the first check comes 10 seconds later.
     */
    private void startTimer() {
        if (!startTimer) {
            startTimer = true;
            handler.postDelayed(clockRunnable, 10000);
        }
    }

    private void stopTimer() {
        if (startTimer) {
            // Setting the quit time to Long.MAX_VALUE means a later startTimer cannot fire until a
            // new quit time is stored, since no current time is greater.
            GlobalCfg.getInstance(mContext).setQuitTime(Long.MAX_VALUE);
            startTimer = false;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Each extra of a START_SERVICE intent is rebroadcast through sendIntent, so it reaches
     * PlayListReceiver like any other play command. Non-String values arrive as null, which the
     * receiver ignores for id keys.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction()!=null &&
            intent.getAction().equalsIgnoreCase("fm.qingting.kadai.qtradio.START_SERVICE")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Set<String> keySet = bundle.keySet();
                if (keySet != null && keySet.size() > 0) {
                    for (String key : keySet) {
                        sendIntent(key, bundle.getString(key));
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cleared first so any later refreshNotification call does nothing.
        isStart = false;
        releaseWakeLock();
        releaseWifiLock();
        // A pending timingOpenWifi then skips taking the locks.
        wifiHandler = null;
        mDualSpectraPlayer.stop();
        mDualSpectraPlayer.removeEventListener(mEventListener);
        mNotificationManager.cancel(1234);
        if (mNewStyle && QtApiLevelManager.isApiLevelSupported(Build.VERSION_CODES.JELLY_BEAN)) {
            if (mMediaControlReceiver != null) {
                unregisterReceiver(mMediaControlReceiver);
            }
        }
        stopSelf();

        releaseReceiver();
        super.onDestroy();
        // Queues the last switch log and then the kill on the log thread.
        exitProcess();
    }

    private void processID3v2Msg() {
        try {
            // Parse errors are ignored so a bad tag cannot throw into the player's event callback.
            MetadataParser.parseID3v2(mDualSpectraPlayer.queryMetadata());
        } catch (Exception e) {
        }
    }

    private HandlerThread playLogThread=new HandlerThread("play_log_thread");
    private PlayLogHandler playLogHandler=null;
    private PlayLogDB playLogDB = null;
    private PlayStater playStater;
    /**
     * mLastPlayBean is the item the next writeLogWhenSwitch logs and is cleared by it;
     * mCurPlayBean is the item set by setPlayingChannel.
     */
    private PlayBean mLastPlayBean = null;
    private PlayBean mCurPlayBean = null;
    /**
     * Both are reset at each switch, so the reminder is sent at most once per item.
     */
    private boolean remindIssued = false;
    private boolean checked = false;
    private long mCurrentRowId = -1;
    private void remindCollection(final String channelId) {
        Intent intent = new Intent(IntentCollectionRemind);
        intent.putExtra(IntentCollectionRemindExtra, channelId);
        sendBroadcast(intent);
    }

    /**
     * Takes and clears mLastPlayBean and resets the reminder flags; with no bean it returns before
     * the time counters are touched. It folds in the running play segment, converts to whole
     * seconds and resets the counters. Example: 1900 ms gives 1 s and no log; 2500 ms gives 2 s
     * and a log.
     */
    private synchronized void writeLogWhenSwitch() {
        Tracker.log("[Switch    logging]");
        PlayBean target = mLastPlayBean;
        mLastPlayBean = null;
        remindIssued = false;
        checked = false;
        if (target == null) {
            Tracker.log("target bean is null. Don't write log");
            return;
        }

        if (mStartPoint > 0) {
            long current = System.currentTimeMillis();
            accumulateTime(mStartPoint, current);
            mStartPoint = current;
        }

        long duration = mAccumulateTime / 1000;
        mLastAccTime = mAccumulateTime = 0l;
        if (duration <= 1) {
            Tracker.log("duration<=1.Don't write log." + target.mProgramName);
            return;
        }
        // The end time passed here is in seconds, matching the duration.
        playStater.record(target, System.currentTimeMillis() / 1000, duration);
        String log = PlayLogUtil.buildPlayLogString(target, duration);
        LogModule.getInstance().send(PlayLogType, log);
        String oldVersionLog = PlayLogUtil.convertToOldVersionlog(log);
        if (oldVersionLog != null) {
            LogModule.getInstance().send(OldVersionLogType, oldVersionLog);
        }
        mCurrentRowId = -1;
        return;

    }

    /**
     * Folds the running segment into the total without writing a log, and stops when no time was
     * added since the last heartbeat. Once total seconds reach CollectionAttentionSeconds it sends
     * one reminder and marks the item checked. Example: threshold 10, a heartbeat at 10 s total
     * sends it; later heartbeats skip the check.
     */
    private synchronized void writeLogHeartBeat() {
        Tracker.log("[HeartBeat logging]");
        PlayBean target = mCurPlayBean;
        if (target == null) {
            Tracker.log("target bean is null. Don't write log");
            return;
        }
        if (mStartPoint > 0) {
            long current = System.currentTimeMillis();
            accumulateTime(mStartPoint, current);
            // Moving the start point to now means the next fold adds only time after this
            // heartbeat.
            mStartPoint = current;
        }

        if (mLastAccTime == mAccumulateTime) {
            Tracker.log("play time stays the same. Don't write log");
            return;
        }

        mLastAccTime = mAccumulateTime;
        long duration = mAccumulateTime / 1000;
        if (duration <= 1) {
            Tracker.log("duration<=1.Don't write log." + target.mProgramName);
            return;
        }

        if (!checked) {
            if (duration >= CollectionAttentionSeconds) {
                if (!remindIssued) {
                    remindCollection(target.mChannelId);
                    remindIssued = true;
                }
                checked = true;
            }
        }

        return;
    }

    /**
     * Moves the current item into mLastPlayBean for the next switch log; called for pause, stop,
     * resume-switch and end of stream.
     */
    private void updatePlayBean() {
        if (mLastPlayBean != null && mCurPlayBean != null) {
            Tracker.log("[update play bean]from:" + mLastPlayBean.mProgramName + " => " + mCurPlayBean.mProgramName);
        }
        mLastPlayBean = mCurPlayBean;
    }

    /**
     * mAccumulateTime is the counted play time in milliseconds for the current item; mLastAccTime
     * is its value at the last heartbeat, or 0 after a switch.
     */
    private long mAccumulateTime = 0;
    private long mLastAccTime = 0;

    /**
     * Only a positive start and a non-negative span count, so a clock that moved backwards adds
     * nothing. Example: 1000 to 4000 adds 3000 ms.
     */
    private void accumulateTime(long start, long stop) {
        if (stop >= start && start > 0 && stop > 0) {
            mAccumulateTime += stop - start;
            Tracker.log("[total time]:" + mAccumulateTime);
        }
    }
    /**
     *  统计每个节目播放的时长
     *
     */
    private void monitorPlayStatusForTime(int playStatus) {
        if (mStartPoint < 0) {
            // In stopped mode any leftover time from the previous item is dropped on every status.
            mAccumulateTime = 0;
            switch(playStatus) {
                case 0:
                case 1:
                case 2:
                case 8192: {
                    Tracker.log("[stopped][stopped]-1");
                    break;
                }
                case 4096: {
                    mStartPoint = System.currentTimeMillis();
                    Tracker.log("[stopped][play][set point]" + mStartPoint);
                    break;
                }
                // 4101 is handled the same way as the buffer-empty state 4098.
                case 4098:
                case 4101:
                {
                    mStartPoint = 0;
                    Tracker.log("[stopped][buffer][set point]0");
                    break;
                }
                case 16384: {
                    Tracker.log("[stopped][open fail]");
                    mStartPoint = -1;
                    break;
                }
                default:
                    Tracker.log("un processed play status:" + playStatus);
                    break;
            }
        } else if (mStartPoint == 0) {
            switch(playStatus) {
                case 0:
                case 1:
                case 2:
                case 8192: {
                    // A stop while buffering logs whatever play time was counted before buffering
                    // began.
                    writeLogWhenSwitch();
                    mStartPoint = -1;
                    Tracker.log("[buffer][stopped]set mAccumulateTime 0");
                    break;
                }
                case 4096: {
                    mStartPoint = System.currentTimeMillis();
                    Tracker.log("[buffer][play][set point]" + mStartPoint);
                    break;
                }
                case 4098:
                case 4101:
                {
                    Tracker.log("[buffer][buffer][set point]0");
                    break;
                }
                case 16384: {
                    Tracker.log("[buffer][open fail],should not enter here");
                    mStartPoint = -1;
                    break;
                }
                default:
                    Tracker.log("un processed play status:" + playStatus);
                    break;
            }
        } else {
            // The elapsed play segment is folded in before the new status is handled, so it counts
            // whatever follows.
            long currentTime = System.currentTimeMillis();
            accumulateTime(mStartPoint, currentTime);
            mStartPoint = currentTime;
            switch(playStatus) {
                case 2:
                    // At end of stream the finished item moves into mLastPlayBean so the switch
                    // log below records it.
                    updatePlayBean();
                    // fall through
                case 0:
                case 1:
                case 8192:
                {
                    writeLogWhenSwitch();
                    mStartPoint = -1;
                    Tracker.log("[play][stopped]set mAccumulateTime 0");
                    break;
                }
                case 4096: {
                    mStartPoint = System.currentTimeMillis();
                    Tracker.log("[play][play][set point]" + mStartPoint);
                    break;
                }
                case 4098:
                case 4101: {
                    mStartPoint = 0;
                    Tracker.log("[play][buffer][set point]0");
                    break;
                }
                case 16384: {
                    Tracker.log("[play][open fail],should not enter here");
                    // An open failure here leaves stopped mode without writing a log; the next
                    // status in stopped mode then zeroes the counted time.
                    mStartPoint = -1;
                    break;
                }
                default:
                    Tracker.log("un processed play status:" + playStatus);
                    break;
            }
        }
    }

    /**
     * Starting at 0 puts the first status in buffering mode; the heartbeat and switch log fold
     * time in only while it is positive.
     */
    private long mStartPoint = 0;//看时长

}
