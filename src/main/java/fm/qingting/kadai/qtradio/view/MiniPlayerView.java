/*
 * Draws a one-row player bar and turns taps on it into playback commands. A thin progress strip
 * runs along the top, with the current title, a play/stop button and a next button below it. The
 * constructor registers the view with the player, the root node and the progress sync utility;
 * their callbacks update `mState`, `title` and `mHasNext` and then repaint. `onMeasure` must run
 * before drawing or hit-testing, because it scales the layouts and fills every rect those steps
 * read. `destroy` undoes the three registrations.
 */
package fm.qingting.kadai.qtradio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;

import fm.qingting.framework.manager.EventDispacthManager;
import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.ViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.controller.ControllerManager;
import fm.qingting.kadai.qtradio.fm.IMediaEventListener;
import fm.qingting.kadai.qtradio.fm.PlayStatus;
import fm.qingting.kadai.qtradio.fm.PlayerAgent;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.OnDemandProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.model.RootNode;
import fm.qingting.kadai.track.Tracker;
import fm.qingting.kadai.track.bean.UserAction;
import fm.qingting.kadai.utils.OnPlayProcessListener;
import fm.qingting.kadai.utils.PlayProcessSyncUtil;
import fm.qingting.kadai.utils.QTMSGManage;
import fm.qingting.zaojiaozimu.qtradio.R;

public class MiniPlayerView extends ViewImpl implements IMediaEventListener,
		RootNode.IPlayInfoEventListener, OnPlayProcessListener {

	/**
	 * The root layout is 480x72 design units. Every child below is given in those units and
	 * resized in `onMeasure`; the values quoted in later comments are these unscaled ones.
	 */
	private final ViewLayout standardLayout = ViewLayout
			.createViewLayoutWithBoundsLT(480, 72, 480, 72, 0, 0,
					ViewLayout.FILL);
	private final ViewLayout processLayout = standardLayout.createChildLT(480,
			6, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout infoLayout = standardLayout.createChildLT(480, 66,
			0, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout boundLayout = infoLayout.createChildLT(66, 66, 6,
			0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout stateLayout = infoLayout.createChildLT(260, 33,
			20, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout playLayout = infoLayout.createChildLT(66, 66, 330,
			0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout nextLayout = infoLayout.createChildLT(66, 66, 400,
			0, ViewLayout.SCALE_FLAG_SLTCW);

	/**
	 * `statePaint` and `playingInfoPaint` get their text size from `stateLayout` on each measure.
	 */
	private TextPaint statePaint, playingInfoPaint;
	private Paint mPaint, processPaint, processBgPaint;

	private final DrawFilter filter = SkinManager.getInstance().getDrawFilter();
	private String title;
	private Rect mBoundRect, mProcessBgRect, mPlayRect, mNextRect;
	private Rect mTextBound;
	private float mLastMotionX, mLastMotionY;
	private RectF mBufferSrcRect, mBufferDstRect;
	private Matrix mMatrix;
	/**
	 * Holds the last player state received. `drawPlayButton` picks the button icon from it and
	 * `changePlayState` reads it to choose between resuming and stopping.
	 */
	private int mState;
	private int mBufferDegree;
	/**
	 * Enables the next button. It is recomputed only for program-type nodes and cleared for a null
	 * node.
	 */
	private boolean mHasNext;
	/**
	 * Stays true from ACTION_DOWN until the finger moves onto a different area. Once false, the
	 * following ACTION_UP runs no action.
	 */
	private boolean mInTouchMode;

	/**
	 * Area under the current touch; drawing uses it to show pressed icons and a lighter
	 * background.
	 */
	private SelectButton mSb = SelectButton.none;

	private enum SelectButton {
		menu, play, next, other, none;
	}

	private final Handler buffHandler = new Handler();
	/**
	 * Advances the spinner and reposts itself every 40 ms. It keeps running until `endBuffer`
	 * removes it, even while the view is hidden.
	 */
	private Runnable buffRunnable = new Runnable() {

		@Override
		public void run() {
			doBufferAnimation();
			buffHandler.postDelayed(buffRunnable, 40);
		}
	};

	public MiniPlayerView(Context context) {
		super(context);
		statePaint = new TextPaint();
		playingInfoPaint = new TextPaint();
		mPaint = new Paint();
		processPaint = new Paint();
		processBgPaint = new Paint();

		// Stays as the value left after `currentPlayStatus` when no branch there matches.
		mState = 4096;
		mHasNext = false;

		mBoundRect = new Rect();
		mProcessBgRect = new Rect();
		mPlayRect = new Rect();
		mNextRect = new Rect();
		mTextBound = new Rect();

		mLastMotionX = 0;
		mLastMotionY = 0;
		mInTouchMode = false;

		mBufferSrcRect = new RectF();
		mBufferDstRect = new RectF();
		mMatrix = new Matrix();
		mBufferDegree = 0;

		// Each of these three registrations is removed in `destroy`. Without that call, the
		// singletons keep calling back into this view.
		PlayerAgent.getInstance().addMediaEventListener(this);
		InfoManager.getInstance().root()
				.registerSubscribeEventListener(this, 1);
		PlayProcessSyncUtil.getInstance().addListener(this);

		statePaint.setColor(0xffa2a2a2);
		playingInfoPaint.setColor(0xffffffff);
		processPaint.setColor(SkinManager.getTextColorHighlight());
		processBgPaint.setColor(0xff000000);

		currentPlayStatus();
		refreshPlayingInfo();
	}

	/**
	 * Sets the initial `mState` from the player. In FM mode the result depends only on whether FM
	 * is open. Otherwise statuses 30583, 0 and 1 become 0, which shows the play icon, and 4096 is
	 * copied as is. Any other status leaves `mState` unchanged.
	 */
	private void currentPlayStatus() {
		int status = PlayerAgent.getInstance().getCurrentPlayStatus();
		if (InfoManager.getInstance().root().currentPlayMode() == RootNode.PlayMode.FMPLAY) {
			if(InfoManager.getInstance().root().isOpenFm()){
				mState = 4096;
			}else {
				mState = 0;
			}
		} else if (status == 30583
				|| status == 0
				|| status == 1) {
			mState = 0;
		} else if (status == 4096) {
			mState = status;
		}
	}

	/**
	 * Centres each button vertically in the band between the progress strip and the bottom edge.
	 * With unscaled sizes, top = (6+72-66)/2 = 6 and bottom = (6+72+66)/2 = 72, so a button fills
	 * the whole area below the strip.
	 */
	private void generateRect() {
		mBoundRect.set(
				boundLayout.leftMargin,
				(processLayout.height + standardLayout.height - boundLayout.height) / 2,
				boundLayout.leftMargin + boundLayout.width,
				(processLayout.height + standardLayout.height + boundLayout.height) / 2);
		mProcessBgRect.set(0, 0, standardLayout.width, processLayout.height);
		mPlayRect.set(playLayout.leftMargin,
				(processLayout.height + standardLayout.height - playLayout.height) / 2,
				playLayout.leftMargin + playLayout.width,
				(processLayout.height + standardLayout.height + playLayout.height) / 2);
		mNextRect.set(nextLayout.leftMargin,
				(processLayout.height + standardLayout.height - nextLayout.height) / 2,
				nextLayout.leftMargin + nextLayout.width,
				(processLayout.height + standardLayout.height + nextLayout.height) / 2);
		// The spinner target is the same rect as the play button, so the rotating bitmap lies
		// exactly over the loading icon.
		mBufferDstRect.set(playLayout.leftMargin,
				(processLayout.height + standardLayout.height - playLayout.height) / 2,
				playLayout.leftMargin + playLayout.width,
				(processLayout.height + standardLayout.height + playLayout.height) / 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are used whatever the spec mode is.
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// The parent has to be scaled before its children, because each child scales from its
		// parent's new size.
		standardLayout.scaleToBounds(widthSpecSize, heightSpecSize);
		processLayout.scaleToBounds(standardLayout);
		infoLayout.scaleToBounds(standardLayout);
		boundLayout.scaleToBounds(infoLayout);
		stateLayout.scaleToBounds(infoLayout);
		playLayout.scaleToBounds(infoLayout);
		nextLayout.scaleToBounds(infoLayout);

		// The text is 60% of the state row height, for example 33 * 0.6 = 19.8 units before
		// scaling.
		statePaint.setTextSize(stateLayout.height * 0.6f);
		playingInfoPaint.setTextSize(stateLayout.height * 0.6f);

		generateRect();

		int heightMeasureSize = standardLayout.height;
		int widthMeasureSize = standardLayout.width;
		setMeasuredDimension(widthMeasureSize, heightMeasureSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.setDrawFilter(filter);
		drawBg(canvas);
		drawProcessBar(canvas);
		drawPlayingInfo(canvas);
		drawPlayButton(canvas);
		drawControllButtons(canvas);
		canvas.restore();
	}

	private void drawBg(Canvas canvas) {
		int bgColor = mSb == SelectButton.other ? 0xff353e3e : 0xff232627;
		canvas.drawColor(bgColor);
	}

	private void drawAvatar(Canvas canvas) {
		Bitmap bound = BitmapResourceCache.getInstance().getResourceCache(
				getResources(),
				this,
				mSb == SelectButton.menu ? R.drawable.miniplay_menu_s
						: R.drawable.miniplay_menu);
		canvas.drawBitmap(bound, null, mBoundRect, mPaint);
	}

	/**
	 * Multiplies the full width by the current play value, so a value of 0.5 fills the left half
	 * of the strip.
	 */
	private void drawProcessBar(Canvas canvas) {
		float processWidth = standardLayout.width
				* PlayProcessSyncUtil.getInstance().getCurrentPlay();
		canvas.drawRect(0, 0, processWidth, processLayout.height, processPaint);
	}

	/**
	 * Rebuilds `title` from scratch. For a null node the method returns before `invalidate` unless
	 * the last channel was played, in which case a fixed placeholder string is shown. Node kinds
	 * are matched on `nodeName` ignoring case. A channel node updates only the title and leaves
	 * `mHasNext` as it was. An unknown kind leaves the title empty.
	 */
	private void refreshPlayingInfoByNode(Node node) {
		title = "";
		if (node == null) {
			mHasNext = false;
			if (!ControllerManager.getInstance().playedLastChannel())
				return;
			else
				title += "节目未知";
		} else if (node.nodeName.equalsIgnoreCase("channel")) {
			title += ((ChannelNode) node).name;
		} else if (node.nodeName.equalsIgnoreCase("program")) {
			Node parent = node.parent;
			if (parent != null && parent.nodeName.equalsIgnoreCase("channel")) {
			}
			title += ((ProgramNode) node).title;
			mHasNext = (node.nextSibling != null);
		} else if (node.nodeName.equalsIgnoreCase("ondemandprogram")) {
			title += ((OnDemandProgramNode) node).title;
			mHasNext = (node.nextSibling != null);
		}
		invalidate();
	}

	private void drawPlayingInfo(Canvas canvas) {
		if (title != null) {
			// The text may use the space from the title's left margin up to the play button, which
			// is 330 - 20 = 310 units before scaling. Longer titles end in an ellipsis.
			String str = TextUtils.ellipsize(
					title,
					playingInfoPaint,
					mPlayRect.left - stateLayout.leftMargin,
					TextUtils.TruncateAt.END).toString();
			playingInfoPaint.getTextBounds(str, 0, str.length(), mTextBound);
			// The baseline puts the middle of the glyph bounds at (strip height + bar height) / 2,
			// which is 39 units. That is the midpoint between the strip's bottom at 6 and the
			// bar's bottom at 72.
			canvas.drawText(str, stateLayout.leftMargin,
					(processLayout.height + standardLayout.height
							- mTextBound.top - mTextBound.bottom) / 2,
					playingInfoPaint);
		}
	}

	private void drawPlayButton(Canvas canvas) {
		boolean isSelected = mSb == SelectButton.play;
		Bitmap playBitmap;
		if (mState == 4096) {
			playBitmap = BitmapResourceCache.getInstance().getResourceCache(
					getResources(),
					this,
					isSelected ? R.drawable.miniplay_pause_s
							: R.drawable.miniplay_pause);
		} else if (mState == 0
				|| mState == 2) {
			playBitmap = BitmapResourceCache.getInstance().getResourceCache(
					getResources(),
					this,
					isSelected ? R.drawable.miniplay_play_s
							: R.drawable.miniplay_play);
		} else if (mState == 4098
				|| mState == 4101) {
			playBitmap = BitmapResourceCache.getInstance().getResourceCache(
					getResources(), this, R.drawable.miniplay_loading);
		} else {
			playBitmap = BitmapResourceCache.getInstance().getResourceCache(
					getResources(),
					this,
					isSelected ? R.drawable.miniplay_error_s
							: R.drawable.miniplay_error);
		}
		canvas.drawBitmap(playBitmap, null, mPlayRect, mPaint);

		if (mState == 4098
				|| mState == 4101) {
			drawBuffer(canvas);
		}
	}

	private void drawBuffer(Canvas canvas) {
		Bitmap buff = BitmapResourceCache.getInstance().getResourceCache(
				getResources(), this, R.drawable.miniplay_buffer);
		// `setRectToRect` maps the whole bitmap onto the button rect. `preRotate` then applies the
		// rotation first, in bitmap coordinates around the bitmap's own centre, so the spinner
		// turns in place and does not orbit.
		mBufferSrcRect.set(0, 0, buff.getWidth(), buff.getHeight());
		mMatrix.setRectToRect(mBufferSrcRect, mBufferDstRect,
				Matrix.ScaleToFit.FILL);
		mMatrix.preRotate(mBufferDegree, buff.getWidth() / 2,
				buff.getHeight() / 2);
		canvas.drawBitmap(buff, mMatrix, mPaint);
	}

	private void drawControllButtons(Canvas canvas) {
		boolean isSelected = mSb == SelectButton.next;
		Bitmap nextBitmap;
		if (mHasNext) {
			nextBitmap = BitmapResourceCache.getInstance().getResourceCache(
					getResources(), this,
					isSelected ? R.drawable.miniplay_next_s
							: R.drawable.miniplay_next);
		} else {
			nextBitmap = BitmapResourceCache.getInstance().getResourceCache(
					getResources(), this, R.drawable.miniplay_next_disable);
		}
		canvas.drawBitmap(nextBitmap, null, mNextRect, mPaint);
	}

	/**
	 * Steps of 10 degrees from 0 reach 360 exactly, so the equality test wraps the angle. At one
	 * step per 40 ms a full turn takes 36 steps, about 1.44 s.
	 */
	private void doBufferAnimation() {
		mBufferDegree += 10;
		if (mBufferDegree == 360) {
			mBufferDegree = 0;
		}
		if (isShown()) {
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returns true so the view keeps receiving the MOVE and UP events of each gesture
		// it starts.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInTouchMode = true;
			mLastMotionX = event.getX();
			mLastMotionY = event.getY();
			mSb = getSelectArea(mLastMotionX, mLastMotionY);
			if (mSb != SelectButton.none)
				invalidate();
			break;
		case MotionEvent.ACTION_UP:
			if (mInTouchMode) {
				executeRelease();
				if (mSb != SelectButton.none) {
					mSb = SelectButton.none;
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mInTouchMode) {
				mLastMotionX = event.getX();
				mLastMotionY = event.getY();
				SelectButton sb = getSelectArea(mLastMotionX, mLastMotionY);
				// Moving onto another area, for example from the play button to the body, cancels
				// the gesture. The highlight is dropped and the release does nothing.
				if (mSb != sb) {
					mInTouchMode = false;
					if (mSb == SelectButton.play || mSb == SelectButton.next
							|| mSb == SelectButton.menu
							|| mSb == SelectButton.other) {
						mSb = SelectButton.none;
						invalidate();
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			if (mSb != SelectButton.none) {
				mSb = SelectButton.none;
				invalidate();
			}
			break;
		}
		return true;
	}

	private void executeRelease() {
		switch (mSb) {
		case menu:
			showSchedule();
			break;
		case other:
			toPlayView();
			break;
		case next:
			if (mHasNext) {
				playNext();
			}
			break;
		case play:
			changePlayState();
			break;
		default:
			break;
		}
	}

	/**
	 * Points outside the measured bar return none. Inside it, play is tested before next, so in
	 * the overlap of their widened rects the play button wins.
	 */
	private SelectButton getSelectArea(float x, float y) {
		if (x < 0 || x > standardLayout.width || y < 0
				|| y > standardLayout.height) {
			return SelectButton.none;
		}
		SelectButton sb;
		int xInt = (int) x;
		int yInt = (int) y;
		if (contains(mPlayRect, xInt, yInt)) {
			sb = SelectButton.play;
		} else if (contains(mNextRect, xInt, yInt)) {
			sb = SelectButton.next;
		} else {
			sb = SelectButton.other;
		}
		return sb;
	}

	private boolean contains(Rect r, int x, int y) {
		// Each button's hit area is widened by 10 px on both sides. Vertically it covers only the
		// band below the progress strip, so a touch on the strip counts as "other". Unscaled, play
		// spans 320..406 and next 390..476, so they overlap between 390 and 406.
		if (x >= r.left - 10 && x <= r.right + 10 && y > processLayout.height
				&& y < standardLayout.height) {
			return true;
		}
		return false;
	}

	private void toPlayView() {
		Tracker.getInstance().add(UserAction.MiniEnterPlayView);
		EventDispacthManager.getInstance().dispatchAction("toPlayView", null);
		QTMSGManage.getInstance().sendStatistcsMessage("miniplayerclick",
				"other");
	}

	/**
	 * Plays the sibling after the current node only when it exists. A program sibling is skipped
	 * when its status is 2. A program sibling is logged with its parent channel, while an
	 * on-demand sibling is logged only as an action.
	 */
	private void playNext() {
		Node node = InfoManager.getInstance().root().getCurrentPlayingNode();
		if (node == null || node.nextSibling == null) {
			// doNoting
		} else {
			QTMSGManage.getInstance().sendStatistcsMessage(
					"miniplayerclick", "next");
			if (node.nextSibling != null
					&& node.nextSibling.nodeName.equalsIgnoreCase("program")) {
				if(((ProgramNode)node.nextSibling).getCurrPlayStatus() != 2){
					Tracker.getInstance().add(UserAction.MiniForwardProgram);
					Tracker.getInstance()
					.addChannel(node.nextSibling.parent);
					PlayerAgent.getInstance().play(node.nextSibling);	
				}
			} else if (node.nextSibling != null
					&& node.nextSibling.nodeName
							.equalsIgnoreCase("ondemandprogram")) {
				Tracker.getInstance().add(UserAction.PlayViewForwardDownload);
				PlayerAgent.getInstance().play(
						(OnDemandProgramNode) (node.nextSibling));
			}
		}
	}

	private void showSchedule() {
		EventDispacthManager.getInstance().dispatchAction("showSchedule", 
				InfoManager.getInstance().root().getCurrentPlayingNode());
		QTMSGManage.getInstance().sendStatistcsMessage("miniplayerclick",
				"menu");
	}

	/**
	 * State 0 resumes the current node, in a way chosen by play mode. In FM mode the state is
	 * first dispatched, then the node is set as playing, then the tuner is turned on. Any other
	 * state stops playback. In the alarm modes it stops with no null check or statistics;
	 * otherwise it stops only when a node is playing.
	 */
	private void changePlayState() {
		if (mState == 0) {
			Node node = InfoManager.getInstance().root()
					.getCurrentPlayingNode();
			if (node != null) {
				QTMSGManage.getInstance().sendStatistcsMessage(
						"miniplayerclick", "play");
				Tracker.getInstance().add(UserAction.ManualResume);
				Tracker.getInstance().addChannel(node.parent);
				if (InfoManager.getInstance().root().currentPlayMode() == RootNode.PlayMode.REPLAY) {
					PlayerAgent.getInstance().replay(node);
				} else if (InfoManager.getInstance().root().currentPlayMode() == RootNode.PlayMode.FMPLAY) {
					if (node.nodeName.equalsIgnoreCase("program")) {
						if (node.parent != null
								&& node.parent.nodeName
										.equalsIgnoreCase("radiochannel")) {
						}
					} else if (node.nodeName.equalsIgnoreCase("radiochannel")) {
					}
					PlayerAgent.getInstance().dispatchPlayStateInFM(4096);
					InfoManager.getInstance().root().setPlayingNode(node);
					InfoManager.getInstance().root().tuneFM(true);
				} else {
					PlayerAgent.getInstance().play(node);
				}
			}
		} else {
			if (InfoManager.getInstance().root().currentPlayMode() == RootNode.PlayMode.ALARMPLAY
					|| InfoManager.getInstance().root().currentPlayMode() == RootNode.PlayMode.ALARM_PLAY_ONLINE) {
				PlayerAgent.getInstance().stop();
			} else {
				if (InfoManager.getInstance().root().getCurrentPlayingNode() != null) {
					QTMSGManage.getInstance().sendStatistcsMessage(
							"miniplayerclick", "stop");
					PlayerAgent.getInstance().stop();
				}
			}
		}
	}

	/**
	 * Removes any pending run before posting, so repeated buffering updates keep a single loop at
	 * one step per 40 ms and do not stack loops that would spin faster.
	 */
	private void startBuffer() {
		buffHandler.removeCallbacks(buffRunnable);
		buffHandler.postDelayed(buffRunnable, 40);
	}

	private void endBuffer() {
		buffHandler.removeCallbacks(buffRunnable);
	}

	/**
	 * Unregisters the three listeners added in the constructor, stops the spinner and frees this
	 * view's cached bitmaps.
	 */
	public void destroy() {
		endBuffer();
		PlayProcessSyncUtil.getInstance().removeListener(this);
		InfoManager.getInstance().root().unRegisterSubscribeEventListener(1,
				this);
		PlayerAgent.getInstance().removeMediaEventListener(this);
		// `endBuffer` runs first, so no spinner step is left pending when the listeners and
		// bitmaps are released.
		BitmapResourceCache.getInstance().clearResourceCacheOfOne(this, 0);
	}

	public void refreshPlayingInfo() {
		Node node = InfoManager.getInstance().root().getCurrentPlayingNode();
		refreshPlayingInfoByNode(node);
	}

	@Override
	public void onPlayInfoUpdated(int type) {
		// Only type 1 changes the title, which matches the type given at registration. The repaint
		// happens for every type.
		if (type == 1) {
			refreshPlayingInfo();
		}
		invalidate();
	}

	@Override
	public void onPlayStatusUpdated(PlayStatus status) {
		// Status 16384 is ignored and keeps the previous state and spinner.
		if (status.state == 16384) {
			return;
		}
		mState = status.state;
		refreshPlayingInfo();
		if (mState == 4098
				|| mState == 4101) {
			startBuffer();
		} else {
			endBuffer();
		}
		invalidate();
	}

	@Override
	public void onProcessChanged() {
		// Repaints only the strip area. Before the first measure that rect is still empty.
		invalidate(mProcessBgRect);
	}
}
