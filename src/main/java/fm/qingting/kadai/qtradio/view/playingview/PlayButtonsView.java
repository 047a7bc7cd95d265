/*
 * Draws the playback control strip (a central play/pause button flanked by previous and next, plus
 * share and download at the edges) and turns taps on it into player, FM, share and download
 * actions. onMeasure scales the layouts and computes the hit rectangles, which both onDraw and the
 * touch handling read. update("playStatus", …) stores the player state in mState, which picks the
 * central bitmap and starts or stops a Handler loop that spins a buffer indicator. A tap is
 * resolved to a button on ACTION_DOWN and carried out on ACTION_UP through executePress.
 */
package fm.qingting.kadai.qtradio.view.playingview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.Toast;

import fm.qingting.framework.manager.EventDispacthManager;
import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.ViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.fm.PlayerAgent;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.DownLoadInfoNode;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.OnDemandProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.model.RadioChannelNode;
import fm.qingting.kadai.qtradio.model.RootNode;
import fm.qingting.kadai.track.Tracker;
import fm.qingting.kadai.track.bean.UserAction;
import fm.qingting.kadai.utils.QTMSGManage;
import fm.qingting.zaojiaozimu.qtradio.R;

public class PlayButtonsView extends ViewImpl {

    /**
     * Which control the current touch is on; none means no press is active. play and stop both
     * mean the central button, chosen by player state at touch-down.
     */
    private enum SelectButton {
        play, stop, pre, next, share, download, none
    }

    /**
     * Layouts use a 480x178 design size; scaleToBounds in onMeasure rescales them, so their width,
     * height and leftMargin fields are only usable after measuring.
     */
    private final ViewLayout standardLayout = ViewLayout.createViewLayoutWithBoundsLT(480, 178, 480, 178, 0, 0, ViewLayout.FILL);
    private final ViewLayout playButtonLayout = standardLayout.createChildLT(92, 92, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private final ViewLayout controlLayout = standardLayout.createChildLT(66, 66, 16, 0, ViewLayout.SCALE_FLAG_SLTCW);
    private SelectButton mSb = SelectButton.none;
    /**
     * True from ACTION_DOWN until the gesture ends or the finger slides off the pressed button;
     * while false, moves and lifts are ignored.
     */
    private boolean mInTouchMode;
    private float mLastMotionX;
    private float mLastMotionY;
    private Paint mPaint = new Paint();
    private Rect mPlayButtonRect = new Rect();
    private Rect mPreRect = new Rect();
    private Rect mNextRect = new Rect();
    private Rect mShareRect = new Rect();
    private Rect mDownloadRect = new Rect();
    /**
     * mButtonScale resizes only the central button; mLastScale records the scale last applied to
     * its rectangle, so drawPlayButton rebuilds the rectangle just once after each change.
     */
    private float mButtonScale = 1;
    private float mLastScale = 1;
    /**
     * Last state pushed through update; 0 until then, which draws the play bitmap.
     */
    private int mState = 0;
    private RectF mBufferSrcRect = new RectF();
    private RectF mBufferDstRect = new RectF();
    private Matrix mMatrix = new Matrix();
    /**
     * Current rotation of the buffer indicator in degrees, stepped by 10 and kept in 0..350.
     */
    private int mBufferDegree = 0;

    private String mShareString = "分享";
    private String mDownloadString = "下载";

    private final Paint mSharePaint = new Paint();

    private Rect mTextBound = new Rect();

    /**
     * While false, the share and download text labels are never drawn.
     */
    private boolean ADDUGLYTEXT = false;

    public PlayButtonsView(Context context) {
        super(context);
        setBackgroundColor(-13815502);
        mSharePaint.setColor(SkinManager.getTextColorNormal());
        initConfig();
    }

    private void initConfig() {
    }

    /**
     * Created without a Looper argument, so it posts to the thread that builds the view;
     * doBufferAnimation therefore runs there and may call invalidate directly.
     */
    private final Handler buffHandler = new Handler();
    private Runnable buffRunnable = new Runnable() {

        @Override
        public void run() {
            doBufferAnimation();
            // The loop reposts itself every 40 ms until endBuffer removes it. It stops while the
            // view is detached and starts again when the view is attached in a spinner state.
            buffHandler.postDelayed(buffRunnable, 1000 / 25);
        }
    };

    /**
     * Removing first keeps at most one pending callback, so repeated buffering updates do not
     * speed the spin up.
     */
    private void startBuffer() {
        buffHandler.removeCallbacks(buffRunnable);
        buffHandler.postDelayed(buffRunnable, 1000 / 25);
    }

    private void endBuffer() {
        buffHandler.removeCallbacks(buffRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the spinner if a buffering state arrived while the view was detached.
        if (mState == 4098 || mState == 4101) {
            startBuffer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the reposting loop so the Handler holds no pending runnable for a detached view.
        endBuffer();
        super.onDetachedFromWindow();
    }

    private void doBufferAnimation() {
        // At 10 degrees per 40 ms tick a full turn takes 36 ticks, 1.44 s. The wrap check works
        // only because 360 is a multiple of the step and counting starts at 0.
        mBufferDegree += 10;
        if (mBufferDegree == 360) {
            mBufferDegree = 0;
        }
        // The angle keeps advancing while hidden, but redraws are requested only when visible.
        if (isShown()) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(SkinManager.getInstance().getDrawFilter());
        // Every control is drawn in each pass; the boolean marks the one under the finger so its
        // pressed (_s) bitmap is used.
        canvas.save();
        drawPlayButton(canvas, mSb == SelectButton.play || mSb == SelectButton.stop);
        drawPre(canvas, mSb == SelectButton.pre);
        drawNext(canvas, mSb == SelectButton.next);
        drawShare(canvas, mSb == SelectButton.share);
        drawDownload(canvas, mSb == SelectButton.download);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Scales the design layout to the full measured size, then derives the child layouts from
        // it, so the order matters.
        standardLayout.scaleToBounds(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        playButtonLayout.scaleToBounds(standardLayout);
        controlLayout.scaleToBounds(standardLayout);
        // Label text is 22% of the control height, for example 0.22 × 66 = 14.52 px at design
        // size.
        mSharePaint.setTextSize(controlLayout.height * 0.22f);

        generateRect();
        setMeasuredDimension(standardLayout.width, standardLayout.height);
    }

    private void generateRect() {
        // Example at design size with scale 1: the play button is 92 wide, so left = (480 − 92) /
        // 2 = 194, right = 286, top = (178 − 92) / 2 = 43, bottom = 135.
        int width = (int) (playButtonLayout.width * mButtonScale);
        int height = (int) (playButtonLayout.height * mButtonScale);
        int playLeft = (standardLayout.width - width) / 2;
        int playRight = (standardLayout.width + width) / 2;
        int playTop = (standardLayout.height - height) / 2;
        int playBottom = (standardLayout.height + height) / 2;
        mPlayButtonRect.set(playLeft, playTop, playRight, playBottom);
        mBufferDstRect.set(playLeft, playTop, playRight, playBottom);

        // Previous sits one margin left of the unscaled play button, so it does not move when the
        // button scales: right = 194 − 16 = 178, left = 178 − 66 = 112, and top/bottom = 56/122.
        int controlLeft = (standardLayout.width - playButtonLayout.width) / 2 - controlLayout.leftMargin - controlLayout.width;
        int controlRight = (standardLayout.width - playButtonLayout.width) / 2 - controlLayout.leftMargin;
        int controlTop = (standardLayout.height - controlLayout.height) / 2;
        int controlBottom = (standardLayout.height + controlLayout.height) / 2;
        mPreRect.set(controlLeft, controlTop, controlRight, controlBottom);
        // Next mirrors previous on the right: left = 286 + 16 = 302, right = 368.
        controlLeft = (standardLayout.width + playButtonLayout.width) / 2 + controlLayout.leftMargin;
        controlRight = (standardLayout.width + playButtonLayout.width) / 2 + controlLayout.leftMargin + controlLayout.width;
        mNextRect.set(controlLeft, controlTop, controlRight, controlBottom);
        // Share and download are inset one margin from the view edges: share 16..82, download 480
        // − 16 − 66 = 398..464.
        controlLeft = controlLayout.leftMargin;
        controlRight = controlLayout.leftMargin + controlLayout.width;
        mShareRect.set(controlLeft, controlTop, controlRight, controlBottom);
        controlLeft = standardLayout.width - controlLayout.leftMargin - controlLayout.width;
        controlRight = standardLayout.width - controlLayout.leftMargin;
        mDownloadRect.set(controlLeft, controlTop, controlRight, controlBottom);
    }

    private void drawPlayButton(Canvas canvas, boolean select) {
        Bitmap bitmap;
        // 4096 shows pause, 0 or 2 shows play, 4098/4101 show a disabled pause with no pressed
        // variant, and every other value shows the error bitmap.
        if (mState == 4096) {
            bitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, select ? R.drawable.play_button_pause_s : R.drawable.play_button_pause);
        } else if (mState == 0 || mState == 2) {
            bitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, select ? R.drawable.play_button_play_s : R.drawable.play_button_play);
        } else if (mState == 4098 || mState == 4101) {
            bitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, R.drawable.play_button_pause_disable);
        } else {
            bitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, select ? R.drawable.play_button_error_s : R.drawable.play_button_error);
        }

        // setButtonScale only invalidates, so the scaled rectangle is rebuilt here, using the same
        // centring as generateRect.
        if (mLastScale != mButtonScale) {
            mLastScale = mButtonScale;
            int width = (int) (playButtonLayout.width * mButtonScale);
            int height = (int) (playButtonLayout.height * mButtonScale);
            int left = (standardLayout.width - width) / 2;
            int top = (standardLayout.height - height) / 2;
            int right = (standardLayout.width + width) / 2;
            int bottom = (standardLayout.height + height) / 2;
            mPlayButtonRect.set(left, top, right, bottom);
            mBufferDstRect.set(left, top, right, bottom);
        }

        canvas.drawBitmap(bitmap, null, mPlayButtonRect, mPaint);

        // buffering or seeking: overlay the rotating buffer indicator
        if (mState == 4098 || mState == 4101) {
            drawBuffer(canvas);
        }
    }

    private void drawPre(Canvas canvas, boolean select) {
        Bitmap bitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, select ? R.drawable.play_button_pre_s : R.drawable.play_button_pre);
        canvas.drawBitmap(bitmap, null, mPreRect, mPaint);
    }

    private void drawNext(Canvas canvas, boolean select) {
        Bitmap bitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, select ? R.drawable.play_button_next_s : R.drawable.play_button_next);
        canvas.drawBitmap(bitmap, null, mNextRect, mPaint);
    }

    private void drawShare(Canvas canvas, boolean select) {
        Bitmap bitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, select ? R.drawable.play_button_share_s : R.drawable.play_button_share);
        canvas.drawBitmap(bitmap, null, mShareRect, mPaint);
        if (ADDUGLYTEXT) {
            mSharePaint.getTextBounds(mShareString, 0, mShareString.length(), mTextBound);
            // Centres the label's measured bounds horizontally on the icon and sets the text
            // baseline on the icon's bottom edge.
            int xx = mShareRect.centerX() - (mTextBound.left + mTextBound.right) / 2;
            int yy = mShareRect.bottom;
            canvas.drawText(mShareString, xx, yy, mSharePaint);
        }
    }

    private void drawDownload(Canvas canvas, boolean select) {
        Bitmap bitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, select ? R.drawable.play_button_download_s : R.drawable.play_button_download);
        canvas.drawBitmap(bitmap, null, mDownloadRect, mPaint);

        if (ADDUGLYTEXT) {
            mSharePaint.getTextBounds(mDownloadString, 0, mDownloadString.length(), mTextBound);
            int xx = mDownloadRect.centerX() - (mTextBound.left + mTextBound.right) / 2;
            int yy = mDownloadRect.bottom;
            canvas.drawText(mDownloadString, xx, yy, mSharePaint);
        }
    }

    private void drawBuffer(Canvas canvas) {
        Bitmap bitmap = BitmapResourceCache.getInstance().getResourceCache(getResources(), this, R.drawable.play_button_buffer);
        mBufferSrcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // FILL maps the whole bitmap onto the play button rectangle, stretching it if the aspect
        // ratios differ.
        mMatrix.setRectToRect(mBufferSrcRect, mBufferDstRect, Matrix.ScaleToFit.FILL);
        // preRotate applies the rotation in bitmap coordinates about its centre before the scale,
        // so the indicator spins in place over the button.
        mMatrix.preRotate(mBufferDegree, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        canvas.drawBitmap(bitmap, mMatrix, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // The pressed button is fixed here; a touch outside every rectangle stays none, so
            // later moves and the lift do nothing.
            case MotionEvent.ACTION_DOWN:
                mInTouchMode = true;
                mLastMotionX = event.getX();
                mLastMotionY = event.getY();
                mSb = getSelectedButton(mLastMotionX, mLastMotionY);
                if (mSb != SelectButton.none) {
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInTouchMode) {
                    mLastMotionX = event.getX();
                    mLastMotionY = event.getY();
                    // Sliding onto a different button or into empty space abandons the press for
                    // good; returning to the original button does not restore it.
                    if (mSb != SelectButton.none && mSb != getSelectedButton(mLastMotionX, mLastMotionY)) {
                        mInTouchMode = false;
                        mSb = SelectButton.none;
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // The action fires only on lift while the press is still valid, and mSb is cleared
                // afterwards so the pressed look is removed.
                if (mInTouchMode) {
                    if (mSb != SelectButton.none) {
                        executePress();
                        mSb = SelectButton.none;
                        invalidate();
                    }
                }
                mInTouchMode = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (mInTouchMode) {
                    if (mSb != SelectButton.none) {
                        mSb = SelectButton.none;
                        invalidate();
                    }
                }
                mInTouchMode = false;
                break;
        }

        // Consumes every event, including those outside any button, so the view keeps receiving
        // the gesture's later events.
        return true;
    }

    private void executePress() {
        switch (mSb) {
            case play:
                // The play selection means something is playing: in FM mode it reports state 0 and
                // turns FM off, otherwise it stops the player.
                if (InfoManager.getInstance().root().currentPlayMode() == RootNode.PlayMode.FMPLAY) {
                    PlayerAgent.getInstance().dispatchPlayStateInFM(0);
                    InfoManager.getInstance().root().tuneFM(false);
                } else {
                    PlayerAgent.getInstance().stop();
                }
                break;
            case stop: {
                // Restarts the current node and does nothing if there is none. In FM mode it
                // reports state 4096, sets the playing node and turns FM on rather than going
                // through PlayerAgent.play.
                Node node = InfoManager.getInstance().root().getCurrentPlayingNode();
                if (node != null) {
                    Tracker.getInstance().add(UserAction.ManualResume);
                    Tracker.getInstance().addChannel(node.parent);
                    if (InfoManager.getInstance().root().currentPlayMode() == RootNode.PlayMode.FMPLAY) {
                        int channelFrequency = 0;
                        if (node.nodeName.equalsIgnoreCase("radiochannel")) {
                            // freq is parsed with Integer.valueOf, which throws
                            // NumberFormatException if the string is not a whole number.
                            channelFrequency = Integer.valueOf(((RadioChannelNode) node).freq);
                        } else if (node.nodeName.equalsIgnoreCase("program")) {
                            if (node.parent != null && node.parent.nodeName.equalsIgnoreCase("radiochannel")) {
                                channelFrequency = Integer.valueOf(((RadioChannelNode) (node.parent)).freq);
                            }
                        }
                        PlayerAgent.getInstance().dispatchPlayStateInFM(4096);
                        InfoManager.getInstance().root().setPlayingNode(node);
                        InfoManager.getInstance().root().tuneFM(true);
                    } else {
                        PlayerAgent.getInstance().play(node);
                    }
                }
            }
            break;
            case pre:
                playPrev();
                break;
            case next:
                playNext();
                break;
            case share:
                QTMSGManage.getInstance().sendStatistcsMessage("playview_share", "share");
                // Hands the current node, which may be null, to the "shareChoose" action handler.
                EventDispacthManager.getInstance().dispatchAction("shareChoose", InfoManager.getInstance().root().getCurrentPlayingNode());
                break;
            case download:
                QTMSGManage.getInstance().sendStatistcsMessage("downloadclick", "play");
                download();
                break;
        }
    }

    /**
     * 只有未在下载列表、未在等待下载且允许下载的节目才会加入下载列表；直播中的节目不能下载。
     */
    private void download() {
        QTMSGManage.getInstance().sendStatistcsMessage("downloadclick", "playview");
        Node node = InfoManager.getInstance().root().getCurrentPlayingNode();
        final DownLoadInfoNode mDownLoadInfoNode = InfoManager.getInstance().root().mDownLoadInfoNode;

        // Both list lookups return -1 when the node is absent; any other value ends the method
        // silently, as does a disallowed node.
        int index = mDownLoadInfoNode.hasInDownLoadList(node);
        int pre_index = mDownLoadInfoNode.hasInPreDownloadingNodes(node);
        boolean isDownloadEnable = mDownLoadInfoNode.allowDownLoad(node);

        if (index != -1) {
            // 当前节目已在下载列表中
            return;
        }
        if (pre_index != -1) {
            // 当前节目等待下载
            return;
        }
        if (!isDownloadEnable) {
            return;
        }

        // The live-broadcast and storage checks apply only to program nodes; other node kinds go
        // straight to the download list.
        if (node != null && node.nodeName.equalsIgnoreCase("program")) {
            if (((ProgramNode) node).getCurrPlayStatus() == 1) {
                // 直播不能下载
                Toast.makeText(getContext(), "直播节目结束后才能下载", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // 按节目时长估算所需存储空间
                long mAvai = InfoManager.getInstance().root().mDownLoadInfoNode.getAvailableExternalMemorySize();
                int duration = ((ProgramNode) node).getDuration();
                // The estimate is 3000 times the duration, for example 600 → 1,800,000, and is
                // refused when it exceeds the reported free external memory. The product is
                // computed in int before widening to long.
                long nodeSize = duration * 24 * 125;
                if (nodeSize > mAvai) {
                    Toast.makeText(getContext(), "存储空间不足,无法下载此节目", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // Reached only after every check has passed; the long toast confirms the addition.
        InfoManager.getInstance().root().mDownLoadInfoNode.addToDownloadList(node);
        Toast.makeText(getContext(), "己添加到下载列表", Toast.LENGTH_LONG).show();
    }

    private SelectButton getSelectedButton(float x, float y) {
        int xx = (int) x;
        int yy = (int) y;

        // The central button's choice depends on player state at hit time: playing, or FM mode
        // with FM open, yields play; anything else yields stop.
        if (mPlayButtonRect.contains(xx, yy)) {
            if (PlayerAgent.getInstance().isPlaying()) {
                return SelectButton.play;
            }

            if (InfoManager.getInstance().root().currentPlayMode() == RootNode.PlayMode.FMPLAY) {
                if (InfoManager.getInstance().root().isOpenFm()) {
                    return SelectButton.play;
                } else {
                    return SelectButton.stop;
                }
            } else {
                return SelectButton.stop;
            }
        }
        // The side rectangles do not overlap at the computed layout, so the check order only
        // matters if scaling makes the play button cover them.
        if (mPreRect.contains(xx, yy)) {
            return SelectButton.pre;
        }
        if (mNextRect.contains(xx, yy)) {
            return SelectButton.next;
        }
        if (mShareRect.contains(xx, yy)) {
            return SelectButton.share;
        }
        if (mDownloadRect.contains(xx, yy)) {
            return SelectButton.download;
        }

        return SelectButton.none;
    }

    private void playNext() {
        Node node = InfoManager.getInstance().root().getCurrentPlayingNode();
        if (node == null) {
            return;
        }
        // Only the immediate sibling is tried. A program sibling is played unless its play status
        // is 2, an on-demand sibling is always played, and any other kind is ignored.
        if (node.nextSibling != null) {
            if (node.nextSibling.nodeName.equalsIgnoreCase("program")) {
                if (((ProgramNode) (node.nextSibling)).getCurrPlayStatus() != 2) {
                    Tracker.getInstance().add(UserAction.PlayViewForward);
                    Tracker.getInstance().addChannel(node.nextSibling.parent);
                    PlayerAgent.getInstance().play(node.nextSibling);
                }
            } else if (node.nextSibling.nodeName.equalsIgnoreCase("ondemandprogram")) {
                Tracker.getInstance().add(UserAction.PlayViewForwardDownload);
                PlayerAgent.getInstance().play((OnDemandProgramNode) (node.nextSibling));
            }
        }
    }

    private void playPrev() {
        Node node = InfoManager.getInstance().root().getCurrentPlayingNode();
        if (node == null) {
            return;
        }

        // Mirrors playNext using the previous sibling and the back tracking actions.
        if (node.prevSibling != null) {
            if (node.prevSibling.nodeName.equalsIgnoreCase("program")) {
                if (((ProgramNode) (node.prevSibling)).getCurrPlayStatus() != 2) {
                    Tracker.getInstance().add(UserAction.PlayViewBack);
                    Tracker.getInstance().addChannel(node.prevSibling.parent);
                    PlayerAgent.getInstance().play(node.prevSibling);
                }
            } else if (node.prevSibling.nodeName.equalsIgnoreCase("ondemandprogram")) {
                Tracker.getInstance().add(UserAction.PlayViewBackDownload);
                PlayerAgent.getInstance().play((OnDemandProgramNode) (node.prevSibling));
            }
        }
    }

    public void setButtonScale(float scale) {
        // Skipping equal values avoids needless redraws; the rectangle itself is updated in
        // drawPlayButton.
        if (mButtonScale != scale) {
            mButtonScale = scale;
            invalidate();
        }
    }

    @Override
    public void update(String id, Object info) {
        // Other ids are ignored. info must be a non-null Integer, because it is cast and unboxed.
        // Buffering states start the spinner, and every other state stops it before the redraw.
        if (id.equalsIgnoreCase("playStatus")) {
            mState = ((Integer) info);
            if (mState == 4098 || mState == 4101) {
                startBuffer();
            } else {
                endBuffer();
            }
            invalidate();
        }
    }
}
