/*
 * Shows a channel's program list for today's weekday in a load-more list, under a cover header
 * that slides up as the list scrolls, with a mini player pinned at the bottom. An
 * update("setData") call stores the channel node. initData then either fills the list at once
 * through setProgramList, or asks InfoManager to load the schedule and shows a loading view. An
 * "RPS" notification later retries setProgramList. setProgramList finds the row of the program now
 * playing, may start auto-play, and fills the adapter. All sizes come from a 480x800 design that
 * onMeasure scales and onLayout applies.
 */
package fm.qingting.kadai.qtradio.view.virtualchannels;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.ImageView;

import fm.qingting.framework.adapter.IAdapterIViewFactory;
import fm.qingting.framework.event.IEventHandler;
import fm.qingting.framework.utils.BitmapResourceCache;
import fm.qingting.framework.view.IView;
import fm.qingting.framework.view.ViewGroupViewImpl;
import fm.qingting.framework.view.ViewLayout;
import fm.qingting.kadai.qtradio.fm.PlayerAgent;
import fm.qingting.kadai.qtradio.manager.QtApiLevelManager;
import fm.qingting.kadai.qtradio.manager.SkinManager;
import fm.qingting.kadai.qtradio.model.ChannelNode;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.Node;
import fm.qingting.kadai.qtradio.model.ProgramNode;
import fm.qingting.kadai.qtradio.model.ProgramsScheduleNode;
import fm.qingting.kadai.qtradio.model.RootNode;
import fm.qingting.kadai.qtradio.model.VirtualChannelAdapter;
import fm.qingting.kadai.qtradio.view.ContentLoadingView;
import fm.qingting.kadai.qtradio.view.LoadMoreListView;
import fm.qingting.kadai.qtradio.view.MiniPlayerView;
import fm.qingting.kadai.utils.DateTransform;
import fm.qingting.kadai.utils.ListUtils;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.util.ArrayList;
import java.util.Calendar;

public class ChannelDetailViewTest extends ViewGroupViewImpl implements
		IEventHandler, RootNode.IPlayInfoEventListener,
		InfoManager.ISubscribeEventListener {

	/**
	 * Root design bounds of 480x800. Every other layout here is scaled from it in onMeasure.
	 */
	private final ViewLayout standardLayout = ViewLayout
			.createViewLayoutWithBoundsLT(480, 800, 480, 800, 0, 0,
					ViewLayout.FILL);
	private final ViewLayout miniLayout = standardLayout.createChildLT(480,
			72, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);
	private final ViewLayout coverLayout = standardLayout.createChildLT(480,
			269, 0, 0,
			ViewLayout.SCALE_FLAG_SLTCW);
	/**
	 * A separate root that onMeasure scales to standardLayout. Its 246 design units give the
	 * height of the bottom shadow image.
	 */
	private final ViewLayout bottomLayout = ViewLayout
			.createViewLayoutWithBoundsLT(480, 246, 480, 800, 0, 0,
					ViewLayout.LT | ViewLayout.SLT | ViewLayout.CW);
	private final ViewLayout operateLayout = standardLayout.createChildLT(480,
			70, 0, 0, ViewLayout.SCALE_FLAG_SLTCW);

	/**
	 * Offset last applied by moveHead. It lets the dark-background toggle fire only on entering or
	 * leaving the fully-crossed position.
	 */
	private int mLastOffset = 0;

	private ChannelDetailCoverView mCoverView;
	private MiniPlayerView mMiniView;

	private ChannelNode mChannelNode;

	private LoadMoreListView mListView;
	private ImageView bottomView;
	private VirtualChannelAdapter mAdapter;
	private ContentLoadingView mLoadingView;

	/**
	 * Cleared after the first fill that finds the playing program, so the list jumps to that row
	 * only once.
	 */
	private boolean mFirstTime = true;

	public ChannelDetailViewTest(Context context) {
		super(context);

		setBackgroundColor(SkinManager.getBackgroundColor());

		// The view's hash code, handed to every item view the factory creates.
		final int id = this.hashCode();

		mLoadingView = new ContentLoadingView(context);
		addView(mLoadingView);

		mListView = new LoadMoreListView(context);
		// The header is added before setAdapter, as ListView requires on older platform versions.
		mListView.addHeaderView(new EmptyHeadView(context));
		addView(mListView);
		mListView.setHeaderDividersEnabled(false);
		mListView.setCacheColorHint(0);
		mListView.setDivider(null);
		mListView.setSelector(android.R.color.transparent);

		mListView.setOnLoadMoreListener(new LoadMoreListView.onLoadMoreListener() {
			@Override
			public void onLoadMore(int index) {
				loadMore(index);
			}
		});

		mListView
				.setOnCrossTopListener(new LoadMoreListView.OnCrossTopListener() {
					@Override
					public void onCrossTop(int offset) {
						moveHead(offset);
					}
				});

		bottomView = new ImageView(context);
		// Catching OutOfMemoryError leaves the shadow without a background instead of ending the
		// app when the drawable can't be decoded.
		try {
			bottomView.setBackgroundResource(R.drawable.listshadowbottom);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		bottomView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(bottomView);

		// Every row type gets the same item view class.
		mFactory = new IAdapterIViewFactory() {
			@Override
			public IView createView(int type) {
				return new ChannelDetailItemViewNew(getContext(), id);
			}

		};
		mAdapter = new VirtualChannelAdapter(new ArrayList<Object>(), mFactory);
		mListView.setAdapter(mAdapter);

		mCoverView = new ChannelDetailCoverView(context);
		addView(mCoverView);

		mMiniView = new MiniPlayerView(context);
		addView(mMiniView);

		// Registered under key 1. close unregisters with the same key, so the two calls must stay
		// paired.
		InfoManager.getInstance().root()
				.registerSubscribeEventListener(this, 1);
	}

	private IAdapterIViewFactory mFactory;

	/**
	 * Plays the first program of today's schedule only when all of these hold: the channel is
	 * marked autoPlay, nothing from this same channel is playing, today's list is non-empty, and
	 * the player is idle.
	 */
	private void handleAutoPlay(ChannelNode channelNode) {
		if (channelNode != null && channelNode.autoPlay
				&& channelNode.mProgramsScheduleNode != null) {

			// 查看当前是否在播放,如果已经播放本页面的节目单，不做操作
			Node playingNode = InfoManager.getInstance().root()
					.getCurrentPlayingNode();
			Node tempChannelNode = null;
			// A playing program's parent is taken as its channel, so its id can be compared with
			// this page's channel.
			if (playingNode != null
					&& playingNode.nodeName.equalsIgnoreCase("program")) {
				tempChannelNode = playingNode.parent;
			}
			if (!(tempChannelNode != null && tempChannelNode.nodeName
					.equalsIgnoreCase("channel") && ((ChannelNode) tempChannelNode).channelId
						.equalsIgnoreCase(channelNode.channelId))) {
				// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and is passed on
				// unchanged.
				int dayOfWeek = Calendar.getInstance().get(
						Calendar.DAY_OF_WEEK);
				ProgramsScheduleNode scheduleNode = channelNode.mProgramsScheduleNode
						.getProgramScheduleNode(dayOfWeek);
				if (scheduleNode != null && scheduleNode.mLstPrograms != null
						&& scheduleNode.mLstPrograms.size() > 0) {
					if (!PlayerAgent.getInstance().isPlaying()) {
						PlayerAgent.getInstance().play(
								scheduleNode.mLstPrograms.get(0));
					}
				}
			}

		}
	}

	/**
	 * Resets the adapter's first index and scrolls to the top. If the schedule or today's program
	 * list is missing or empty, it requests page 0 and shows the loading view. Otherwise it fills
	 * the list at once.
	 */
	private void initData() {
		if (mChannelNode != null) {
			if (mAdapter != null) {
				mAdapter.setFirstIndex(-1);
			}
			if (mListView != null) {
				mListView.setSelection(0);
			}
			if (mChannelNode.nodeName.equalsIgnoreCase("channel")) {
				if (mChannelNode.mProgramsScheduleNode == null
						|| mChannelNode.mProgramsScheduleNode.mLstProgramsScheduleNodes == null
						|| mChannelNode.mProgramsScheduleNode.mLstProgramsScheduleNodes
								.size() == 0
						|| mChannelNode.mProgramsScheduleNode
								.getCurrLstProgramNodes() == null
						|| mChannelNode.mProgramsScheduleNode
								.getCurrLstProgramNodes().size() == 0) {
					InfoManager.getInstance().loadProgramsScheduleNode(
							mChannelNode, this, 0);
					mLoadingView.startLoading();
				} else {
					setProgramList();
				}
			}
		}

	}

	private void loadMore(int index) {
		InfoManager.getInstance().loadProgramsScheduleNode(mChannelNode, this,
				index);

	}

	@TargetApi(11)
	private void moveHead(int offset) {
		if (mLastOffset != offset) {
			// Fully crossed means offset equals operate height minus cover height. In design units
			// that is 70 - 269 = -199. Reaching that offset darkens the cover, and leaving it
			// restores the cover.
			if (offset == operateLayout.height - coverLayout.height) {
				mCoverView.update("darkBg", true);
			} else if (mLastOffset == operateLayout.height - coverLayout.height) {
				mCoverView.update("darkBg", false);
			}
			mLastOffset = offset;
			// From API 11 the cover is moved by translation. Older versions lay it out again at
			// the offset.
			if (QtApiLevelManager
					.isApiLevelSupported(Build.VERSION_CODES.HONEYCOMB)) {
				mCoverView.setTranslationY(offset);
			} else {
				mCoverView.layout(0, offset, standardLayout.width, offset
						+ coverLayout.height);
			}
		}
	}

	/**
	 * Returns true once today's schedule list exists, even when it is empty. onNotification
	 * re-registers for "RPS" only when this returns false.
	 */
	private boolean setProgramList() {
		boolean result = false;
		if (mChannelNode != null
				&& mChannelNode.nodeName.equalsIgnoreCase("channel")
				&& mChannelNode.mProgramsScheduleNode != null) {
			int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			ProgramsScheduleNode scheduleNode = mChannelNode.mProgramsScheduleNode
					.getProgramScheduleNode(dayOfWeek);
			if (scheduleNode != null && scheduleNode.mLstPrograms != null) {
				int firstIndex = -1;
				if (scheduleNode.mLstPrograms.size() > 0) {
					Node tempCurNode = InfoManager.getInstance().root()
							.getCurrentPlayingNode();
					if (tempCurNode != null
							&& tempCurNode.nodeName
									.equalsIgnoreCase("program")) {
						// Programs are matched by case-insensitive programId, and the first match
						// gives the row to select.
						for (int barIndex = 0; barIndex < scheduleNode.mLstPrograms
								.size(); barIndex++) {
							if (((ProgramNode) tempCurNode).programId
									.equalsIgnoreCase(scheduleNode.mLstPrograms
											.get(barIndex).programId)) {
								firstIndex = barIndex;
								// A playing node with no sibling links borrows the neighbours of
								// the matching schedule entry.
								if (tempCurNode.prevSibling == null
										&& tempCurNode.nextSibling == null) {
									tempCurNode.prevSibling = scheduleNode.mLstPrograms
											.get(barIndex).prevSibling;
									tempCurNode.nextSibling = scheduleNode.mLstPrograms
											.get(barIndex).nextSibling;
								}
								break;
							}
						}
					}
					// Auto-play is considered only when today's list has at least one program.
					handleAutoPlay(mChannelNode);
				}
				mLoadingView.stopLoading();
				mLoadingView.setVisibility(INVISIBLE);
				mAdapter.setData(ListUtils
						.convertToObjectList(scheduleNode.mLstPrograms));
				mListView.cancelLoadState();
				// firstIndex stays -1 when nothing matched, so no jump happens in that case.
				if (mFirstTime && firstIndex != -1 && mListView != null) {
					mFirstTime = false;
					mListView.setSelection(firstIndex);

				}
				result = true;
			}
		}

		return result;
	}

	private void updateChannelInfo(String channelId) {
		InfoManager.getInstance().loadVirtualChannelNode(channelId, this);
	}

	@Override
	public void close(boolean animation) {
		mMiniView.destroy();
		mCoverView.close(animation);
		InfoManager.getInstance().root()
				.unRegisterSubscribeEventListener(1, this);
		BitmapResourceCache.getInstance().clearResourceCacheOfOne(this, 0);
		super.close(animation);
	}

	@Override
	public Object getValue(String key, Object value) {
		// The "list" key returns the adapter's current data. Other keys go to the superclass.
		if (key.equalsIgnoreCase("list") && mAdapter != null) {
			return mAdapter.getData();
		}
		return super.getValue(key, value);
	}

	@Override
	public void onEvent(Object sender, String type, Object data) {
		dispatchActionEvent(type, data);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// The list starts below the operate strip's height, so the cover overlaps its top, and it
		// ends above the mini player.
		mListView.layout(0, operateLayout.height, standardLayout.width,
				standardLayout.height - miniLayout.height);
		coverLayout.layoutView(mCoverView);
		mMiniView.layout(0, standardLayout.height - miniLayout.height,
				standardLayout.width, standardLayout.height);
		// The shadow image sits directly above the mini player.
		bottomView.layout(0, standardLayout.height - miniLayout.height
				- bottomLayout.height, standardLayout.width,
				standardLayout.height - miniLayout.height);
		// The loading view fills the space between the cover and the mini player.
		mLoadingView.layout(0, coverLayout.height, standardLayout.width,
				standardLayout.height - miniLayout.height);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		standardLayout.scaleToBounds(widthSize, heightSize);
		bottomLayout.scaleToBounds(standardLayout);
		miniLayout.scaleToBounds(standardLayout);
		coverLayout.scaleToBounds(standardLayout);
		operateLayout.scaleToBounds(standardLayout);

		// The cross scope is cover height minus operate height, 199 in design units. This mirrors
		// the -199 offset moveHead treats as fully crossed.
		mListView.setCrossScope(coverLayout.height - operateLayout.height);

		miniLayout.measureView(mMiniView);
		coverLayout.measureView(mCoverView);
		// List height is the total height minus the mini player and operate strip heights: 800 -
		// 72 - 70 = 658 in design units.
		mListView
				.measure(
						standardLayout.getWidthMeasureSpec(),
						MeasureSpec.makeMeasureSpec(standardLayout.height
								- miniLayout.height - operateLayout.height,
								MeasureSpec.EXACTLY));
		bottomLayout.measureView(bottomView);
		mLoadingView.measure(
				standardLayout.getWidthMeasureSpec(),
				MeasureSpec.makeMeasureSpec(standardLayout.height
						- miniLayout.height - coverLayout.height,
						MeasureSpec.EXACTLY));

		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	public void onNotification(String type) {
		// If today's list is not there yet, the view subscribes again and waits for the next
		// "RPS".
		if (type.equalsIgnoreCase("RPS")) {
			if (!setProgramList()) {
				InfoManager.getInstance().registerSubscribeEventListener(this,
						"RPS");
			}
		} else if (type.equalsIgnoreCase("recvchannelinfo")) {

		}
	}

	@Override
	public void onPlayInfoUpdated(int type) {
		// Only play-info type 1 redraws the rows.
		if (type == 1) {
			if(mAdapter != null){
				mAdapter.notifyDataSetChanged();	
			}
		}
	}

	@Override
	public void onRecvDataException(String url, InfoManager.DataExceptionStatus status) {

	}

	@Override
	public void update(String key, Object value) {
		// "setData" expects a ChannelNode. Passing the same instance again does nothing. A new
		// node records the view time, updates the cover, rebuilds the list and reloads the
		// channel's info.
		if (key.equalsIgnoreCase("refreshList")) {
			mAdapter.notifyDataSetChanged();
		} else if (key.equalsIgnoreCase("setData")) {
			ChannelNode node = (ChannelNode) value;
			if (mChannelNode != node) {
				mChannelNode = node;
				InfoManager.getInstance().updateViewTime(mChannelNode.channelId,
						DateTransform.getCurrentSeconds());
				mCoverView.update("setData", value);
				initData();
				updateChannelInfo(mChannelNode.channelId);
			}
		}
	}
}
