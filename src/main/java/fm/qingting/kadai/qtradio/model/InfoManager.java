/*
 * Loads radio content (categories, live and on-demand channels, albums, program schedules,
 * billboards, recommendations, search) and tells interested objects when it arrives. Public load
 * methods post HashMap messages to LoadDataHandler on a background thread. That handler first
 * tries RootNode's database cache, forwards any hit to DispatchHandler on the main looper, and
 * then usually issues a DataManager request. Replies come back in onRecvResult, which passes the
 * parsed nodes to node listeners keyed by ADD_* types and notifies subscribers keyed by RECV_*
 * types. A separate thread writes nodes to the database through DataStoreHandler. The singleton
 * also caches user settings from SharedCfg and a per-program timing map, so setContext must
 * precede initInfoTree, and initInfoTree must precede the timing methods.
 */
package fm.qingting.kadai.qtradio.model;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import fm.qingting.framework.data.DataError;
import fm.qingting.framework.data.DataManager;
import fm.qingting.framework.data.IResultRecvHandler;
import fm.qingting.framework.data.IResultToken;
import fm.qingting.framework.data.Result;
import fm.qingting.framework.event.IEventHandler;
import fm.qingting.framework.utils.MobileState;
import fm.qingting.kadai.qtradio.abtest.ABTest;
import fm.qingting.kadai.qtradio.abtest.ABTestConfig;
import fm.qingting.kadai.qtradio.fm.PlayerAgent;
import fm.qingting.kadai.qtradio.location.LocationManageCommon;
import fm.qingting.kadai.qtradio.location.MyLocation;
import fm.qingting.kadai.qtradio.notification.INotificationServiceControl;
import fm.qingting.kadai.qtradio.notification.NotificationService;
import fm.qingting.kadai.qtradio.pushcontent.ChannelTimingDB;
import fm.qingting.kadai.qtradio.pushcontent.TimeBean;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.lang.ref.WeakReference;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements IResultRecvHandler so DataManager replies arrive in onRecvResult, and IEventHandler
 * so the location helpers, which are given this object as their handler, report back through
 * onEvent.
 */
public class InfoManager implements IResultRecvHandler, IEventHandler {
	/**
	 * Bound to the looper of mDataStoreThread, so database writes run off the caller's thread.
	 * msg.what chooses both the node class that msg.obj is cast to and the update method to run,
	 * so a sender must pair them correctly or the cast throws ClassCastException. Senders reach it
	 * through getDataStoreHandler; its what codes are separate from LoadDataHandler's.
	 */
	public class DataStoreHandler extends Handler {
		public DataStoreHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg == null)
				return;
			switch (msg.what) {
			case 1:
				((SubCategoryNode) msg.obj).updateChannelToDB();
				break;
			case 2:
				((CategoryNode) msg.obj).updateChannelToDB();
				break;
			case 3:
				((SubCategoryNode) msg.obj).updateAlbumToDB();
				break;
			case 4:
				((CategoryNode) msg.obj).updateAlbumToDB();
				break;
			case 5:
				((ProgramsScheduleListNode) msg.obj)
						.updateProgramToDB();
				break;
			case 6:
				((LiveNode) msg.obj).updateCategoryToDB();
				break;
			case 7:
				((CategoryNode) msg.obj).updateSubCategoryToDB();
				break;
			// Writes the category's subcategory list first and then each subcategory's channels,
			// so one message persists a whole two-level branch.
			case 9: {
				CategoryNode categoryNode = (CategoryNode) msg.obj;
				categoryNode.updateSubCategoryToDB();
				for (int i = 0; i < categoryNode.getLstSubcategory().size(); i++) {
					((SubCategoryNode) categoryNode.getLstSubcategory().get(i))
							.updateChannelToDB();
				}
				break;
			}
			case 10:
				((LiveNode) msg.obj).updateLiveCategoryToDB();
				break;
			case 11:
				((BillboardNode) msg.obj).updateToDB(1);
				break;
			case 12:
				((BillboardNode) msg.obj).updateToDB(2);
				break;
			case 13:
				((GuideFavNode) msg.obj).updateToDB();
				break;
			case 14:
				((RecommendCategoryNode)msg.obj).updateToDB();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Bound to the looper of mLoadThread and fed by the public load methods. Each msg.obj is a
	 * HashMap that may carry "listener", "id", "node", "size" and "type". A typical case asks
	 * mRootNode.loadDataFromDB for cached data. On a hit it tags the same map with a RECV_* "type"
	 * and posts it to mDispatchHandler, then it may go on to a network request through one of the
	 * underscore methods. Whether the network is asked after a cache hit differs from case to
	 * case, so check the case before changing a caller.
	 */
	public class LoadDataHandler extends Handler {
		public LoadDataHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				ISubscribeEventListener listener = null;
				switch (msg.what) {
				// 9 loads the live category, 10 the podcast category
				case 9:
				case 10: {
					HashMap map = (HashMap) msg.obj;
					if (map != null)
						listener = (ISubscribeEventListener) map
								.get("listener");
					// msg.what is reused as the what of the forwarded message; DispatchHandler
					// ignores it and reads only the map.
					boolean isLive = msg.what == 9;
					if (mRootNode.loadDataFromDB(
							isLive ? RootNode.LoadDataType.LIVE_CATEGORY
									: RootNode.LoadDataType.PODCAST_CATEGORY,
							map)) {
						// Without a listener the cached result is not forwarded at all, so no
						// registered subscriber hears about it from this path.
						if (listener == null) {
							break;
						}
						// The incoming map is reused as the dispatch payload. Its "type" entry is
						// what DispatchHandler delivers to the listener stored in the same map.
						map.put("type",
								isLive ? ISubscribeEventListener.RECV_LIVE_CATEGORY
										: ISubscribeEventListener.RECV_PODCAST_CATEGORY);
						mDispatchHandler.sendMessage(mDispatchHandler
								.obtainMessage(msg.what, map));
					}
					break;
				}
				// Unlike cases 9 and 10, a cache hit is forwarded even with no listener;
				// DispatchHandler then broadcasts the type to every subscriber registered for it.
				case 11: {
					HashMap map = (HashMap) msg.obj;
					if (mRootNode.loadDataFromDB(
							RootNode.LoadDataType.NOVEL_CATEGORY, map)) {
						map.put("type",
								ISubscribeEventListener.RECV_NOVEL_CATEGORY);
						mDispatchHandler.sendMessage(mDispatchHandler
								.obtainMessage(msg.what, map));
					}
					break;
				}

				// Skips the cache and asks the server for the data-center list; the reply replaces
				// mDataCenter's map in onRecvResult.
				case 1: {
					_loadDataCenterList();
					break;
				}
				// "size" is how many front-page items the caller already has. The cache is read
				// only when it is 0, and this case never makes a network request.
				case 2: {
					HashMap map = (HashMap) msg.obj;
					int size = 0;
					if (map != null) {
						listener = (ISubscribeEventListener) map
								.get("listener");
						size = (Integer) map.get("size");
					}
					if (size == 0
							&& mRootNode.loadDataFromDB(
									RootNode.LoadDataType.FRONT_PAGE,
									map) && listener != null) {
						map.put("type",
								ISubscribeEventListener.RECV_FRONTPAGE_LOADED);
						mDispatchHandler.sendMessage(mDispatchHandler
								.obtainMessage(msg.what, map));
					}
					break;
				}
				case 3: {
					HashMap map = (HashMap) msg.obj;
					String channelId = null;
					if (map != null) {
						channelId = (String) map.get("id");
					}
					break;
				}
				// Posted by loadAlbumListNodes. After a cache hit with album locating on, the
				// cached list is searched for locateAlbumId. If the album is missing, only that
				// album is fetched with get_album_info, and the break skips both the cached
				// dispatch and the album list request below.
				case 4: {
					HashMap map = (HashMap) msg.obj;
					String albumId = null;
					Node node = null;
					if (map != null) {
						listener = (ISubscribeEventListener) map.get("listener");
						albumId = (String) map.get("id");
						node = (Node) map.get("node");
					}
					if (mRootNode.loadDataFromDB(
							RootNode.LoadDataType.ALBUM_LIST, map)) {
						if (enableLocateAlbum() && locateAlbumId != null) {
							// try to locate the album;
							int index = findIndexByAlbumId(node, locateAlbumId);
							// Copied before setLocateAlbum(false) clears locateAlbumId, so the
							// fetch below still has the id.
							String loadingAlbumId = locateAlbumId;
							// Locating is one-shot: it is switched off whether or not the album
							// was found in the cache.
							setLocateAlbum(false);
							if (index == -1) {
								if (loadingAlbumId != null) {
									// the album is not in the cached list yet, load it
									_loadOnDemandChannelNode(loadingAlbumId,
											node, listener);
								}
								break;
							}
						}
						if (listener != null) {
							map.put("type",
									ISubscribeEventListener.RECV_ALBUM_LIST);
							mDispatchHandler.sendMessage(mDispatchHandler
									.obtainMessage(msg.what, map));
						}
					}
					// Reached after a cache miss, or after a hit where locating was off or
					// succeeded. The server list is therefore requested even when cached data has
					// just been shown, and the listener can be notified twice.
					if (albumId != null) {
						_loadAlbumListNodes(albumId, node, listener);
					}
					break;
				}
				// Goes straight to the network. The "node" entry here holds an INodeEventListener,
				// as put there by loadOndemandProgramListNodeNew.
				case 5: {
					HashMap map = (HashMap) msg.obj;
					String id = null;
					INodeEventListener nodeListener = null;
					if (map != null) {
						listener = (ISubscribeEventListener) map
								.get("listener");
						id = (String) map.get("id");
						nodeListener = (INodeEventListener) map
								.get("node");
					}
					if (id != null) {
						_loadOndemandProgramListNode(id, nodeListener, listener);
						return;
					}
					break;

				}
				// Uses the same locate steps as case 4, but for live channels. Every path after a
				// cache hit returns or breaks without a network request. Only a cache miss with an
				// id fetches anything, and that fetch is the single channel from
				// get_livechannel_info, not the list.
				case 6: {
					String id = null;
					Node node = null;
					HashMap map = (HashMap) msg.obj;
					if (map != null) {
						listener = (ISubscribeEventListener) map
								.get("listener");
						id = (String) map.get("id");
						node = (Node) map.get("node");
					}
					if (mRootNode.loadDataFromDB(
							RootNode.LoadDataType.LIVE_CHANNLES, map)) {
						if (enableLocateChannel() && locateChannelId != null) {
							int index = findIndexByChannelId(node,
									locateChannelId);
							// Copied before setLocateChannel(false) clears locateChannelId.
							String loadingChannelId = locateChannelId;
							setLocateChannel(false);
							if (index == -1) {
								if (loadingChannelId != null) {
									_loadLiveChannelNode(loadingChannelId,
											node, listener);
								}
								return;
							} else {
								if (listener == null) {
									break;
								}
								map.put("type",
										ISubscribeEventListener.RECV_LIVE_CHANNEL_LIST);
								mDispatchHandler.sendMessage(mDispatchHandler
										.obtainMessage(msg.what, map));
								return;
							}
						}
						if (listener == null) {
							break;
						}
						map.put("type",
								ISubscribeEventListener.RECV_LIVE_CHANNEL_LIST);
						mDispatchHandler.sendMessage(mDispatchHandler
								.obtainMessage(msg.what, map));
						return;
					}
					if (id != null) {
						_loadLiveChannelNode(id, node, listener);
						return;
					}
					break;
				}

				// Case 7 (loadOnDemandChannelNode) repeats case 4's cache and locate steps but
				// stops after any cache hit; on a miss it fetches the one album named by id. Case
				// 8 (loadChannelNodes) forwards cached live channels when there is a listener and
				// then always requests the paged live_channels list for id.
				case 7:
				case 8: {
					Node node = null;
					HashMap map = (HashMap) msg.obj;
					String id = null;
					if (map != null) {
						listener = (ISubscribeEventListener) map
								.get("listener");
						id = (String) map.get("id");
						node = (Node) map.get("node");
					}

					if (msg.what == 7) { // 7 loads an ondemand channel, otherwise
													// the live channel list
						if (mRootNode.loadDataFromDB(
								RootNode.LoadDataType.ALBUM_LIST, map)) {
							if (enableLocateAlbum() && locateAlbumId != null) {
								// try to locate the album;
								int index = findIndexByAlbumId(node,
										locateAlbumId);
								String loadingAlbumId = locateAlbumId;
								setLocateAlbum(false);
								if (index == -1) {
									if (loadingAlbumId != null) {
										// the album is not in the cached list yet, load it
										_loadOnDemandChannelNode(
												loadingAlbumId, node,
												listener);
									}
									break;
								}
							}
							if (listener != null) {
								map.put("type",
										ISubscribeEventListener.RECV_ALBUM_LIST);
								mDispatchHandler.sendMessage(mDispatchHandler
										.obtainMessage(msg.what, map));
							}
							break;
						}
						if (id != null) {
							_loadOnDemandChannelNode(id, node, listener);
						}
					} else {
						if (mRootNode.loadDataFromDB(
								RootNode.LoadDataType.LIVE_CHANNLES, map)
								&& listener != null) {
							map.put("type",
									ISubscribeEventListener.RECV_LIVE_CHANNEL_LIST);
							mDispatchHandler
									.sendMessage(mDispatchHandler
											.obtainMessage(msg.what,
													map));
						}
						if (id != null) {
							_loadChannelNodes(id, node, listener);
						}
					}
					break;
				}
				// On a cache hit the categories are forwarded and the live category is queued from
				// cache (message 9, no listener) instead of a network request. Only a miss calls
				// _loadContentCategoryNode.
				case 12: {
					HashMap map = (HashMap) msg.obj;
					if (map != null)
						listener = (ISubscribeEventListener) map
								.get("listener");
					if (mRootNode.loadDataFromDB(
							RootNode.LoadDataType.CONTENT_CATEGORY, map)) {
						map.put("type",
								ISubscribeEventListener.RECV_CONTENT_CATEGORY);
						mDispatchHandler.sendMessage(mDispatchHandler
								.obtainMessage(msg.what, map));
						loadLiveNode(null);
						return;
					}
					_loadContentCategoryNode(listener);
					break;
				}

				// No cache step. _loadRecommendConfigureNode decides whether a request is made at
				// all.
				case 13: {
					HashMap map = (HashMap) msg.obj;
					if (map != null)
						listener = (ISubscribeEventListener) map
								.get("listener");
					_loadRecommendConfigureNode(listener);
					return;
				}

				// Both id and subType are required. Here the "type" key carries the caller's
				// subcategory type, not a RECV_* value, and this map is never forwarded to
				// DispatchHandler.
				case 14: {
					HashMap map = (HashMap) msg.obj;
					String id = null;
					Node node = null;
					String subType = null;
					if (map != null) {
						listener = (ISubscribeEventListener) map
								.get("listener");
						id = (String) map.get("id");
						node = (Node) map.get("node");
						subType = (String) map.get("type");
					}
					if (id != null && subType != null) {
						_loadLiveSubCategoryNode(id, subType, node,
								listener);
						return;
					}
					break;
				}
				// Straight to programs_schedule_by_day. "node" must be a ChannelNode or the cast
				// throws.
				case 15: {
					HashMap map = (HashMap) msg.obj;
					Node node = null;
					if (map != null) {
						listener = (ISubscribeEventListener) map
								.get("listener");
						node = (Node) map.get("node");
					}
					if (node == null)
						return;
					_loadProgramsScheduleNode((ChannelNode) node, listener);
					return;
				}
				// A fresh map without a listener makes DispatchHandler broadcast
				// RECV_USER_INFO_UPDATE ("RUIU") to all its subscribers. dispatchSubscribeEvent
				// leaves that type's subscribers registered, so they keep receiving it.
				case 16: {
					HashMap map = new HashMap();
					map.put("type", "RUIU");
					mDispatchHandler.sendMessage(mDispatchHandler
							.obtainMessage(msg.what, map));
					return;
				}
				// The cached virtual channels are forwarded first, and the server list is
				// requested whatever the cache returned. A listener can therefore be notified
				// twice, once directly from the map and once from onRecvResult, where it is
				// registered under RECV_VIRTUAL_CHANNEL_LIST.
				case 17: {
					HashMap map = (HashMap) msg.obj;
					Node categoryNode = null;
					if (map != null) {
						listener = (ISubscribeEventListener) map
								.get("listener");
						categoryNode = (Node) map.get("node");
					}
					if (mRootNode.loadDataFromDB(
							RootNode.LoadDataType.VIRTUAL_CHANNELS, map)
							&& listener != null) {
						map.put("type",
								ISubscribeEventListener.RECV_VIRTUAL_CHANNEL_LIST);
						mDispatchHandler.sendMessage(mDispatchHandler
								.obtainMessage(msg.what, map));
					}
					loadVirtualChannelsNodes(categoryNode, listener);
					break;
				}
				// The same cache-then-network pattern as case 17, but for one channel's virtual
				// schedule. The request asks for the whole schedule in a single 512-item page.
				case 18: {
					HashMap map = (HashMap) msg.obj;
					Node node = null;
					if (map != null) {
						listener=(ISubscribeEventListener)map.get("listener");
						node=(Node)map.get("node");
					}
					if(mRootNode.loadDataFromDB(RootNode.LoadDataType.VIRTUAL_PROGRAMS, map)&&listener !=null){
						map.put("type", ISubscribeEventListener.RECV_PROGRAMS_SCHEDULE);
						mDispatchHandler.sendMessage(mDispatchHandler.obtainMessage(msg.what,map));
					}
					_loadVirtualProgramsScheduleNode((ChannelNode)node,listener);
					return;
				}
				case 19:{
					HashMap map=(HashMap)msg.obj;
					Node node=null;
					if(map!=null){
						listener=(ISubscribeEventListener)map.get("listener");
						node=(Node)map.get("node");
					}
					if(mRootNode.loadDataFromDB(
					RootNode.LoadDataType.VIRTUAL_CATEGORY,map)&&listener!=null){
						map.put("type",
								ISubscribeEventListener.RECV_VIRTUAL_CATEGORY_LIST);
						mDispatchHandler.sendMessage(mDispatchHandler
								.obtainMessage(msg.what, map));
					}
					_loadVirtualCategoryNodes(node,listener);
					break;
				}
				case 20: {
					HashMap map=(HashMap)msg.obj;
					Node node=null;
					String id=null;
					if(map!=null){
						listener=(ISubscribeEventListener)map.get("listener");
						node=(Node)map.get("node");
						id=(String)map.get("id");
					}
					if(mRootNode.loadDataFromDB(RootNode.LoadDataType.VIRTUAL_DIMENTION,map)&&listener !=null){
						map.put("type", ISubscribeEventListener.RECV_VIRTUAL_DIMENTION_LIST);
						mDispatchHandler.sendMessage(mDispatchHandler.obtainMessage(msg.what,map));
					}
					_loadVirtualDimentionNodes(node,id,listener);
					break;
				}
				case 21:{
					HashMap map=(HashMap)msg.obj;
					String id=null;
					if(map !=null){
						listener=(ISubscribeEventListener)map.get("listener");
						id=(String)map.get("id");
					}
					break;
				}
				// "size" is how many programs the caller already holds. With 0, a cache hit is
				// forwarded and the full 512-item schedule is requested. A cache miss, or any
				// non-zero size, goes to the paged overload, which derives the page number from
				// size.
				case 22:{
					int size=0;
					HashMap map=(HashMap)msg.obj;
					Node node=null;
					if(map !=null){
						listener=(ISubscribeEventListener)map.get("listener");
						node=(Node)map.get("node");
						size=(Integer)map.get("size");
					}
					if(size==0){
						if(mRootNode.loadDataFromDB(RootNode.LoadDataType.VIRTUAL_PROGRAMS, map)){
							if(listener !=null){
								map.put("type",ISubscribeEventListener.RECV_PROGRAMS_SCHEDULE);
								mDispatchHandler.sendMessage(mDispatchHandler.obtainMessage(msg.what,map));
							}
							_loadVirtualProgramsScheduleNode((ChannelNode)node,listener);
						}else{
							_loadVirtualProgramsScheduleNode((ChannelNode)node,listener,size);
						}
					}else{
						_loadVirtualProgramsScheduleNode((ChannelNode)node,listener,size);
					}
					break;
				}
				// LIVE_CATEGORY_V2 is served from the cache only; this case issues no request.
				case 24: {
					HashMap map = (HashMap) msg.obj;
					if (map != null) {
						listener = (ISubscribeEventListener) map
								.get("listener");
					}
					if (mRootNode.loadDataFromDB(
							RootNode.LoadDataType.LIVE_CATEGORY_V2, map)) {
						if (listener == null) {
							break;
						}
						map.put("type",
								ISubscribeEventListener.RECV_LIVE_CATEGORY_V2);
						mDispatchHandler
								.sendMessage(mDispatchHandler.obtainMessage(
										msg.what, map));
					}
					break;
				}
				// Here "type" is an Integer that selects the board: 1 for channels, 2 for
				// programs. Any other value ends the case without loading. It is read before the
				// map's "type" is overwritten with a RECV_* string for dispatch, and
				// _loadBillboard is then called with size 0.
				case 25: {
					int type = 0;
					Node node = null;
					HashMap map = (HashMap) msg.obj;
					if (map != null) {
						listener = (ISubscribeEventListener) map
								.get("listener");
						type = (Integer) map.get("type");
						node = (Node) map.get("node");
					}

					if (type == 1) {
						if (mRootNode.loadDataFromDB(
								RootNode.LoadDataType.BILLBOARD_CHANNELS, map)
								&& listener != null) {
							map.put("type",
									ISubscribeEventListener.RECV_BILLBOARD_CHANNELS);
							mDispatchHandler
									.sendMessage(mDispatchHandler
											.obtainMessage(msg.what,
													map));
						}
					} else if (type == 2) {
						if (mRootNode.loadDataFromDB(
								RootNode.LoadDataType.BILLBOARD_PROGRAMS, map)
								&& listener != null) {
							map.put("type",
									ISubscribeEventListener.RECV_BILLBOARD_PROGRAMS);
							mDispatchHandler
									.sendMessage(mDispatchHandler
											.obtainMessage(msg.what,
													map));
						}
					} else {
						break;
					}
					_loadBillboard(node, type, 0, listener);
					break;
				}
				// "id" must be present because it is dereferenced. For "507" the cached data is
				// reported as RECV_FRONTPAGE_LOADED and a fresh front page is requested. Any other
				// id only forwards the cache as RECV_RECOMMEND_CATEGORY_V2.
				case 26: {
					HashMap map = (HashMap) msg.obj;
					String id = null;
					Node node = null;
					if (map != null) {
						listener = (ISubscribeEventListener) map
								.get("listener");
						id = (String) map.get("id");
						node = (Node) map.get("node");
					}
					boolean loadedFromDB = mRootNode.loadDataFromDB(
							RootNode.LoadDataType.RECOMMEND_CATEGORY, map);
					if (id.equalsIgnoreCase("507")) {
						// id 507 is the recommend front page, which is also
						// fetched from the server
						if (loadedFromDB && listener != null) {
							map.put("type",
									ISubscribeEventListener.RECV_FRONTPAGE_LOADED);
							mDispatchHandler
									.sendMessage(mDispatchHandler
											.obtainMessage(msg.what,
													map));
						}
						_loadRecommendFrontPageV(listener, node);
					} else {
						if (loadedFromDB && listener != null) {
							map.put("type",
									ISubscribeEventListener.RECV_RECOMMEND_CATEGORY_V2);
							mDispatchHandler
									.sendMessage(mDispatchHandler
											.obtainMessage(msg.what,
													map));
						}
					}
					break;
				}
				default: {
					break;
				}

				}

			}
		}
	}

	/**
	 * Bound to the main looper, so callbacks for cache hits run on the UI thread even though
	 * LoadDataHandler runs elsewhere. A listener found in the map is called directly and nothing
	 * is broadcast. Without one, the type goes to every subscriber registered for it.
	 */
	private class DispatchHandler extends Handler {
		public DispatchHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			ISubscribeEventListener listener = null;
			HashMap map = (HashMap) msg.obj;
			if (map != null) {
				listener = (ISubscribeEventListener) map.get("listener");
			}
			String type = (String) map.get("type");
			if (type != null && listener != null) {
				listener.onNotification(type);
				return;
			}
			if (type != null)
				dispatchSubscribeEvent(type);
		}
	}

	/**
	 * OK selects onNotification in dispatchSubscribeEvent. When a request fails, onRecvResult
	 * reports Status304 for DataError.DATA_304 and Timeout for any other code.
	 */
	public enum DataExceptionStatus {
		OK, Timeout, Status304,
	}

	/**
	 * Base class with an empty onRecvDataException, so a subclass needs only onNotification. Being
	 * an inner class, an instance needs an enclosing InfoManager.
	 */
	public abstract class SubscribeEventListener implements
			ISubscribeEventListener {
		@Override
		public void onRecvDataException(String type, DataExceptionStatus status) {

		}

	}

	public static final String Tag = "Collection Test";
	/**
	 * The page size sent whenever paging is off, so one request of page 1 asks for up to 512
	 * items.
	 */
	private static final int MAX_PAGE_SIZE = 512;
	/**
	 * randomItem increments it and returns the new value, so successive calls return 1, 2, 3 and
	 * so on; it is static and shared by all callers.
	 */
	private static long mRandomSeed = 0;
	/**
	 * Used only when mEnableChannelPaging or mEnableAlbumPaging is on.
	 */
	private static final int CHANNEL_PAGE_SIZE = 10;
	private static final int ALBUM_PAGE_SIZE = 2;
	private static InfoManager _instance = null;
	// this handler thread is used for datastoreHandler
	private static HandlerThread mDataStoreThread = new HandlerThread(
			"InfoManager_DataBase_Update_Thread");
	static {
		// Started in a static initializer so that getLooper() in the constructor returns a running
		// looper; the same holds for mLoadThread below.
		mDataStoreThread.start();
	}

	// this handler thread is used for LoadDataHandler
	private static HandlerThread mLoadThread = new HandlerThread(
			"InfoManager_DataBase_Update_Thread");
	static {
		mLoadThread.start();
	}

	public static final int RECOMMEND_FRONTPAGE = 100001;

	public static final int RECOMMEND_CHANNEL = 100002;
	public static final int RECOMMEND_NOVEL=219;
	/**
	 * Each id from RECOMMEND_NEWS to RECOMMEND_OTHER is compared, as a decimal string, with the
	 * request id in the recommend_podcast branch of onRecvResult to pick the ADD_/RECV_ pair to
	 * deliver.
	 */
	public static final int RECOMMEND_NEWS=220;
	public static final int RECOMMEND_MUSIC=221;
	public static final int RECOMMEND_BUSINESS=222;
	public static final int RECOMMEND_EDUCATION=223;
	public static final int RECOMMEND_TECHNOLOGY=224;
	public static final int RECOMMEND_AMUSEMENT=225;
	public static final int RECOMMEND_BROADCASTER=238;
	public static final int RECOMMEND_FEEL=239;
	public static final int RECOMMEND_LIFE=240;
	public static final int RECOMMEND_OTHER=241;

	/**
	 * The ordinal is what mAudioQualitySetting and SharedCfg store: SMART is 0, LOW_QUALITY 1,
	 * HIGH_QUALITY 2.
	 */
	public static enum AUDIO_QUALITY_MODE {
		SMART, LOW_QUALITY, HIGH_QUALITY
	};
	private IResultToken recommendItemRT;
	private Context mContext;
	private LoadDataHandler mLoadHandler;
	private DataStoreHandler dataStoreHandler;
	private RootNode mRootNode;
	private DataCenter mDataCenter;
	private IResultToken activityInfoRT;
	/**
	 * Maps an ADD_* type to node listeners. registerNodeEventListener rejects an identical
	 * listener, and dispatching never removes entries, so a node keeps receiving every later reply
	 * of that type until it is unregistered or clearAllRegisterListeners runs.
	 */
	private Map<String, List<INodeEventListener>> mapNodeEventListeners;
	/**
	 * Maps a RECV_* type to subscribers. Registration allows duplicates, and
	 * dispatchSubscribeEvent drops the notified subscribers afterwards, except for "RUIU". A
	 * subscriber must therefore register again with each request it wants to hear about.
	 */
	private Map<String, List<ISubscribeEventListener>> mapSubscribeEventListeners;
	/**
	 * Created in a field initializer on the main looper, so any thread that calls getInstance gets
	 * main-thread delivery.
	 */
	private Handler mDispatchHandler = new DispatchHandler(
			Looper.getMainLooper());
	private IResultToken subCategoryRT;
	private IResultToken albumListRT;
	private IResultToken liveRegionCategoryRT;
	private IResultToken playingProgramsRT;
	private IResultToken channelRT;
	private IResultToken loadDataCenterRT;
	/**
	 * Kept so loadRadioInfo can cancel a still-running radio-info request before it starts a new
	 * one; searchRT plays the same role for loadSearch.
	 */
	private IResultToken iRadioInfoRT = null;
	/**
	 * While set, _loadContentCategoryNode makes no new request. Only a successful content_category
	 * reply clears it.
	 */
	private IResultToken contentCategoryRT;
	private IResultToken recommendConfigureRT;
	private IResultToken programsScheduleRT;
	private IResultToken onDemandProgramListRT;
	private IResultToken podcastRT;
	private IResultToken novelRT;
	private IResultToken frontPageRT;
	private IResultToken cLocationRT;
	private MyLocation myLocation;
	private IResultToken searchRT;
	private ChannelNode mChannelNode;
	
	/**
	 * These are instance fields, not constants. PROGRAM_PAGE_SIZE drops from 30 to 20 and
	 * SEARCH_PAGE_SIZE from 20 to 10 the first time a paged request is made off Wi-Fi, and nothing
	 * shown here raises them again.
	 */
	private int PROGRAM_PAGE_SIZE;
	private int BILLBOARD_PAGE_SIZE;
	private int VIRTUAL_CHANNEL_PAGE_SIZE;
	private int SEARCH_PAGE_SIZE;
	public String chatServer;
	private int RECOMMEND_PAGE_SIZE;
	/**
	 * Maps an id to the last page number requested, stored as a decimal string. Each
	 * _loadChannelNodes or _loadAlbumListNodes call for that id adds one to it, whether or not
	 * paging is on.
	 */
	private Map<String, String> mapChannelSize;
	private Map<String, String> mapAlbumSize;
	/**
	 * When true, replies trigger loads of their child lists (subcategories, their channels,
	 * virtual dimensions), so one top-level load walks the whole tree. The constructor sets it to
	 * false.
	 */
	private boolean autoGenerateDataBase;
	private boolean mEnableChannelPaging;
	private boolean mEnableAlbumPaging;
	private boolean mEnableOriginalSource;

	/**
	 * Keys are an id plus the parent node's name. A true value means loadAlbumListNodes has
	 * already queued that list.
	 */
	private Map<String, Boolean> mapLoadTask;
	// 使用WIFI
	private boolean mUsedOnlyInWifi;
	// 音质设置:
	private int mAudioQualitySetting;
	// 2G/3G 网络是否可用
	private boolean mSettingMobileNetwork;
	/**
	 * Whether playback may use a non-Wi-Fi connection; useMobileNetwork returns false while this
	 * is off.
	 */
	private boolean mEnableMobileNetwork;
	// 自动seek
	private boolean mEnableSeek;
	// 开启订阅通知
	private boolean mEnableSubNotification = true;
	// 是否一打开显示内容首页
	private int mOpenContentPage = -1;
	// 自动seek
	private boolean mAutoSeek;
	// 是否自动检测网络状态
	private boolean mMobileAlert;
	private boolean mMobilePlay;
	// 聊天允许最大的字数
	private int mMaxWordsInLiveRoom = 30;
	// 新cdn地址
	private String mNewCDN = "media.cdn.example";
	// 是否显示新的cdn
	private boolean mEnableNewCDN = false;
	// 是否显示新的导航栏
	private boolean mEnableNavigation = false;
	// 是否显示新的fm首页
	private boolean mEnableRecPage = false;
	/**
	 * Holds "close", "all", or a text that getEnableAudioTips searches for a program name with
	 * contains().
	 */
	private String mEnableAudioTips = "";
	// 是否将第一页置为声音播放页
	private boolean mFirstPagetIsPlayView = false;
	private String currLiveRoomId = null;
	private String mMarsRoomId = "86000";
	/**
	 * When the flag is on, the next album-list load in LoadDataHandler searches the cached list
	 * for locateAlbumId and fetches that album alone if it is missing. The handler then clears
	 * both; the channel pair below works the same way for live channels.
	 */
	private boolean enableLocateAlbum = false;
	private String locateAlbumId = null;
	private boolean enableLocateChannel = false;
	private String locateChannelId = null;
	private String mDeviceId;
	private QTLocation currentLocation;
	private LocationManageCommon locationManageCommon;
	private boolean mHasInit;
	private String channelNodePath;
	private boolean mUseIpInMedia = false;
	/**
	 * The key of the last list requested through loadOndemandProgramListNode; a request with the
	 * same key, ignoring case, is skipped.
	 */
	private String lastOnDemandProgramListId = "";
	/**
	 * Held weakly, so a screen that never unregisters can still be collected.
	 * dispatchViewTimeEvent skips cleared references but leaves them in the list.
	 */
	private List<WeakReference<ISubscribeEventListener>> viewTimeListener;
	/**
	 * Maps a program key to its TimeBean and is filled from ChannelTimingDB in initInfoTree. The
	 * time methods below dereference it, so they must not run before that.
	 */
	public Map<String, TimeBean> mChannelsTiming;
	/**
	 * Set by every change to mChannelsTiming, so saveChannelsTime writes to the database only when
	 * something changed.
	 */
	private boolean mNeedWrite = false;
	private ChannelTimingDB mTimingDB;

	public interface ContinuationCallBack extends ISubscribeEventListener {
		public Object doit(Node node);
	}

	/**
	 * Receives the parsed data itself. The ADD_* constants key mapNodeEventListeners. Whether the
	 * single-node or the list overload is called depends on the branch of onRecvResult.
	 */
	public interface INodeEventListener {
		public static final String ADD_VIRTUAL_CATEGORY_LIST = "AVCAL";
		public static final String ADD_VIRTUAL_DIMENTION_LIST = "AVDIL";
		public static final String ADD_RECOMMEND_CATEGORY_V2 = "ARCV2";
		public static final String ADD_MORE_VIRTUAL_CHANNEL_LIST = "AMVCL";
		public static final String ADD_CATEGORY_LIST = "ACAL";
		public static final String ADD_CATEGORY = "ACA";
		public static final String ADD_GUIDE_CATEGORY = "AGC";
		public static final String ADD_SUB_CATEGORY_LIST = "ASCL";
		public static final String ADD_SUB_CATEGORY = "ASC";
		public static final String ADD_PROGRAMS_SCHEDULE = "APS";
		public static final String ADD_ALBUM_LIST = "AAL";
		public static final String Add_recommend_for_category="Add_recommend_for_category";
		public static final String ADD_ONDEMAND_CHANNEL = "AOC";
		public static final String ADD_RECOMMEND_PODCAST_LIST = "ARPL";
		public static final String ADD_RECOMMEND_NOVEL_LIST = "ARNL";
		public static final String ADD_RECOMMEND_CHANNEL_LIST = "ARCL";
		public static final String ADD_RECOMMEND_NEWS_LIST = "ARNEL";
		public static final String ADD_RECOMMEND_MUSIC_LIST = "ARML";
		public static final String ADD_RECOMMEND_BUSINESS_LIST = "ARBUL";
		public static final String ADD_RECOMMEND_EDUCATION_LIST = "AREL";
		public static final String ADD_RECOMMEND_TECHNOLOGY_LIST = "ARTL";
		public static final String ADD_RECOMMEND_AMUSEMENT_LIST = "ARAL";
		public static final String ADD_RECOMMEND_BROADCASTER_LIST = "ARBL";
		public static final String ADD_RECOMMEND_FEEL_LIST = "ARFL";
		public static final String ADD_RECOMMEND_LIFE_LIST = "ARLL";
		public static final String ADD_RECOMMEND_OTHER_LIST = "AROL";
		public static final String ADD_LIVE_CHANNEL = "ALC";
		public static final String ADD_CHANNEL_LIST = "ACL";
		public static final String ADD_ONDEMAND_PROGRAMS_LIST = "ADPL";
		public static final String ADD_RADIO_CHANNEL_PROGRAMS_SCHEDULE = "ARCPS";
		public static final String ADD_RADIO_INFO = "ARADIO";
		public static final String ADD_FREQ_CHANNELS = "AFC";
		public static final String ADD_CURRENT_PLAYING_PROGRAMS = "ACPP";
		public static final String ADD_CURRENT_PROGRAM_TOPICS = "ACPT";
		public static final String ADD_CHECK_IN_STATUS = "ACIS";
		public static final String ADD_RINGTONE_LIST = "ARTNL";
		public static final String ADD_ACTIVITY_LIST = "AACTL";
		public static final String ADD_VIRTUAL_CHANNEL = "AVC";
		public static final String ADD_VIRTUAL_CHANNEL_LIST = "AVCL";
		public static final String ADD_VIRTUAL_PROGRAMS_SCHEDULE = "AVPS";
		public static final String ADD_BILLBOARD_CHANNELS = "ABCS";
		public static final String ADD_BILLBOARD_PROGRAMS = "ABPS";

		void onNodeUpdated(Node newData, String type);

		void onNodeUpdated(List<Node> newData, String type);
	}

	/**
	 * Receives only a RECV_* type. RECV_RECOMMEND_CHANNEL_LIST and RECV_RECOMMEND_CONFIGURE_LIST
	 * hold the same string, so they key the same subscriber list.
	 */
	public interface ISubscribeEventListener {
		public static final String RECV_VIRTUAL_CATEGORY_LIST = "RVCAL";
		public static final String RECV_VIRTUAL_DIMENTION_LIST = "RVDL";
		public static final String RECV_BILLBOARD_CHANNELS = "RBCS";
		public static final String RECV_BILLBOARD_PROGRAMS = "RBPS";
		public static final String RECV_RECOMMEND_CATEGORY_V2 = "RRCV";
		public static final String RECV_VIRTUAL_CHANNEL_LIST = "RVCL";
		public static final String Recv_recommend_for_category = "Recv_recommend_for_category";
		public static final String SUBSCRIBE_ALL_EVENTS = "SAE";
		public static final String RECV_SEARCH_RESULT_LIST = "RSRL";
		public static final String RECV_USER_INFO_UPDATE = "RUIU";
		public static final String RECV_ACTIVITY_LIST = "RACTL";
		public static final String RECV_RECOMMEND_CHANNEL_LIST = "RRCL";
		public static final String RECV_RECOMMEND_CONFIGURE_LIST = "RRCL";
		public static final String RECV_CHANNEL_INFO = "recvchannelinfo";
		public static final String RECV_RINGTONE_LIST = "RRTNL";
		public static final String RECV_SUB_CATEGORY = "RSC";
		public static final String RECV_FRONTPAGE_LOADED = "RFL";
		public static final String RECV_CONTENT_CATEGORY = "RCC";
		public static final String RECV_ALBUM_LIST = "RAL";
		public static final String RECV_VIEWTIME_UPDATED = "viewTimeUpdated";
		public static final String RECV_ONDEMAND_PROGRAM_LIST = "ROPL";
		public static final String RECV_GUIDE_CATEGORY_LIST = "RGCL";
		public static final String RECV_NOVEL_CATEGORY = "RNC";
		public static final String RECV_RECOMMEND_NOVEL_LIST = "RRNOL";
		public static final String RECV_PODCAST_CATEGORY = "RPC";
		public static final String RECV_RECOMMEND_NEWS_LIST = "RRNL";
		public static final String RECV_RECOMMEND_MUSIC_LIST = "RRML";
		public static final String RECV_RECOMMEND_BUSINESS_LIST = "RRBUL";
		public static final String RECV_RECOMMEND_EDUCATION_LIST = "RREL";
		public static final String RECV_RECOMMEND_AMUSEMENT_LIST = "RRAL";
		public static final String RECV_RECOMMEND_TECHNOLOGY_LIST = "RRTL";
		public static final String RECV_RECOMMEND_BROADCASTER_LIST = "RRBL";
		public static final String RECV_RECOMMEND_FEEL_LIST = "RRFL";
		public static final String RECV_RECOMMEND_LIFE_LIST = "RRLL";
		public static final String RECV_RECOMMEND_OTHER_LIST = "RROL";
		public static final String RECV_LIVE_CATEGORY = "RLC";
		public static final String RECV_LIVE_CATEGORY_V2 = "RLCV2";
		public static final String RECV_LIVE_CHANNEL_LIST = "RLCL";
		public static final String RECV_PROGRAMS_SCHEDULE = "RPS";
		public static final String RECV_CURRENT_PLAYING_PROGRAMS_LIST = "RCPPL";
		public static final String RECV_CURRENT_PROGRAM_TOPICS = "RCPT";
		public static final String RECV_CHECK_IN_STATUS = "RCIS";

		void onNotification(String type);

		void onRecvDataException(String type,
				DataExceptionStatus exceptionStatus);
	}

	/**
	 * Private, so the only instance comes from getInstance. Both handler threads are already
	 * running from the static blocks. No Context exists yet, so setContext must come before
	 * initInfoTree and before any setting method that checks mContext.
	 */
	private InfoManager() {
		this.dataStoreHandler = new DataStoreHandler(
				mDataStoreThread.getLooper());
		this.mLoadHandler = new LoadDataHandler(mLoadThread.getLooper());
		
		this.PROGRAM_PAGE_SIZE=30;
		this.RECOMMEND_PAGE_SIZE=10;
		this.BILLBOARD_PAGE_SIZE=20;
		this.VIRTUAL_CHANNEL_PAGE_SIZE=10;
		this.SEARCH_PAGE_SIZE=20;
		this.chatServer="http://chat.example/";
		this.mRootNode = new RootNode();
		this.mapNodeEventListeners = new HashMap<String, List<INodeEventListener>>();
		this.mapSubscribeEventListeners = new HashMap<String, List<ISubscribeEventListener>>();
		this.mDataCenter = new DataCenter();
		this.mapChannelSize = new HashMap<String, String>();
		this.mapAlbumSize = new HashMap<String, String>();
		this.autoGenerateDataBase = false;
		this.mEnableChannelPaging = false;
		this.mEnableAlbumPaging = false;
		this.mEnableOriginalSource = true;
		this.mapLoadTask = new HashMap<String, Boolean>();
		this.mUsedOnlyInWifi = false;
		this.mAudioQualitySetting = -1;
		this.mSettingMobileNetwork = false;
		this.mEnableMobileNetwork = false;
		this.mEnableSeek = true;
		this.mEnableSubNotification = true;
		this.mAutoSeek = true;
		this.mMobileAlert = true;
		this.mMobilePlay = true;
		this.mHasInit = false;
		this.viewTimeListener = new ArrayList<WeakReference<ISubscribeEventListener>>();
	}

	/**
	 * Requests one category's album_list, then registers node for ADD_ALBUM_LIST and the listener
	 * for RECV_ALBUM_LIST. onRecvResult stamps every returned album with this id through the
	 * request params.
	 */
	private void _loadAlbumListNodes(String id, Node node,
			ISubscribeEventListener listener) {
		HashMap params = new HashMap();
		params.put("id", id);
		// Only a category or subcategory node that already holds items sends use_time_stamp_cache.
		// An empty node, or a node of any other class, never does.
		if (((node instanceof CategoryNode))
				&& (((CategoryNode) node).mLstChannelNodes != null)
				&& (((CategoryNode) node).mLstChannelNodes.size() > 0))
			params.put("use_time_stamp_cache", true);
		if (((node instanceof SubCategoryNode))
				&& (((SubCategoryNode) node).mLstChannelNodes != null)
				&& (((SubCategoryNode) node).mLstChannelNodes.size() > 0))
			params.put("use_time_stamp_cache", true);

		int page;
		// The per-id counter gives consecutive pages when paging is on. With no entry, the first
		// call asks for page 1 and stores "1"; the next call asks for page 2 with pagesize 2. With
		// paging off, page 1 of 512 is sent every time, but the counter still advances.
		if (this.mapAlbumSize.containsKey(id)) {
			page = 1 + Integer.parseInt(this.mapAlbumSize
					.get(id));
			this.mapAlbumSize.put(id, String.valueOf(page));
		} else {
			this.mapAlbumSize.put(id, String.valueOf(1));
			page = 1;
		}
		if (mEnableAlbumPaging) {
			params.put("pagesize", String.valueOf(ALBUM_PAGE_SIZE));
			params.put("curpage", String.valueOf(page));
		} else {
			params.put("pagesize", String.valueOf(MAX_PAGE_SIZE));
			params.put("curpage", "1");
		}
		this.albumListRT = DataManager.getInstance().getData("album_list",
				this, params);
		registerNodeEventListener(node,
				INodeEventListener.ADD_ALBUM_LIST);
		if (listener != null)
			registerSubscribeEventListener(listener,
					ISubscribeEventListener.RECV_ALBUM_LIST);
	}

	/**
	 * Works like _loadAlbumListNodes but for live_channels, with its own counter map and a page
	 * size of 10. The reply sets parentId and categoryId on each channel to this id.
	 */
	private void _loadChannelNodes(String id,
			Node channelListNode, ISubscribeEventListener listener) {
		HashMap params = new HashMap();
		params.put("id", id);
		if (((channelListNode instanceof CategoryNode))
				&& (((CategoryNode) channelListNode).mLstChannelNodes != null)
				&& (((CategoryNode) channelListNode).mLstChannelNodes
						.size() > 0))
			params.put("use_time_stamp_cache", true);
		if (((channelListNode instanceof SubCategoryNode))
				&& (((SubCategoryNode) channelListNode).mLstChannelNodes != null)
				&& (((SubCategoryNode) channelListNode).mLstChannelNodes
						.size() > 0))
			params.put("use_time_stamp_cache", true);

		int page;
		if (this.mapChannelSize.containsKey(id)) {
			page = 1 + Integer.parseInt(this.mapChannelSize
					.get(id));
			this.mapChannelSize.put(id, String.valueOf(page));
		} else {
			this.mapChannelSize.put(id, String.valueOf(1));
			page = 1;
		}
		if (this.mEnableChannelPaging) {
			params.put("curpage", String.valueOf(page));
			params.put("pagesize", String.valueOf(CHANNEL_PAGE_SIZE));
		} else {
			params.put("curpage", "1");
			params.put("pagesize", String.valueOf(MAX_PAGE_SIZE));
		}
		this.channelRT = DataManager.getInstance().getData("live_channels",
				this, params);
		this.registerNodeEventListener(channelListNode,
				INodeEventListener.ADD_CHANNEL_LIST);
		if (listener != null)
			this.registerSubscribeEventListener(listener,
					ISubscribeEventListener.RECV_LIVE_CHANNEL_LIST);

	}

	/**
	 * The guard keeps one content_category request at a time; a failed reply leaves the guard set.
	 */
	private void _loadContentCategoryNode(ISubscribeEventListener listener) {
		if (this.contentCategoryRT != null)
			return;
		HashMap map = new HashMap();
		map.put("use_time_stamp_cache", true);
		this.contentCategoryRT = DataManager.getInstance().getData(
				"content_category", this, map);
		if (listener != null)
			registerSubscribeEventListener(listener,
					ISubscribeEventListener.RECV_CONTENT_CATEGORY);
	}

	/**
	 * No parameters and no listener. The reply's map replaces mDataCenter.mapDataCenter, and
	 * pkBestDataCenter is run on it.
	 */
	private void _loadDataCenterList() {
		DataManager.getInstance().getData("get_datacenter_list", this, null);
	}

	/**
	 * The reply sets each returned subcategory's parentId from the "id" in these params before
	 * node listeners see the list.
	 */
	private void _loadLiveSubCategoryNode(String id,
			String subType, Node node,
			ISubscribeEventListener listener) {
		HashMap params = new HashMap();
		params.put("id", id);
		params.put("use_time_stamp_cache", true);
		this.subCategoryRT = DataManager.getInstance().getData(
				"live_sub_category", this, params);
		registerNodeEventListener(node,
				INodeEventListener.ADD_SUB_CATEGORY_LIST);
		if (listener != null)
			registerSubscribeEventListener(listener,
					ISubscribeEventListener.RECV_SUB_CATEGORY);
	}

	/**
	 * Fetches one album. The reply reaches node and the RECV_ALBUM_LIST subscribers only if the
	 * returned node is named "album".
	 */
	private void _loadOnDemandChannelNode(String id,
			Node node, ISubscribeEventListener listener) {
		HashMap params = new HashMap();
		params.put("id", id);
		DataManager.getInstance().getData("get_album_info", this, params);
		registerNodeEventListener(node,
				INodeEventListener.ADD_ONDEMAND_CHANNEL);
		if (listener != null)
			registerSubscribeEventListener(listener,
					ISubscribeEventListener.RECV_ALBUM_LIST);
	}

	/**
	 * Unlike most loaders, this one registers the node listener before making the request. It
	 * always asks for page 1 with up to 512 programs.
	 */
	private void _loadOndemandProgramListNode(String id,
			INodeEventListener nodeListener, ISubscribeEventListener listener) {
		HashMap map = new HashMap();
		map.put("id", id);
		map.put("pagesize", String.valueOf(MAX_PAGE_SIZE));
		map.put("curpage", "1");
		registerNodeEventListener(nodeListener,
				INodeEventListener.ADD_ONDEMAND_PROGRAMS_LIST);
		this.onDemandProgramListRT = DataManager.getInstance().getData(
				"ondemand_program", this, map);
		if (listener != null) {
			registerSubscribeEventListener(listener,
					ISubscribeEventListener.RECV_ONDEMAND_PROGRAM_LIST);
		}
	}

	/**
	 * "day" asks for yesterday, today and tomorrow as day-of-week numbers (see
	 * getProgramsScheduleDuration). channelNode must not be null.
	 */
	private void _loadProgramsScheduleNode(ChannelNode channelNode,
			ISubscribeEventListener listener) {
		HashMap params = new HashMap();
		params.put("id", channelNode.channelId);
		params.put("day", getProgramsScheduleDuration());
		this.programsScheduleRT = DataManager.getInstance().getData(
				"programs_schedule_by_day", this, params);
		registerNodeEventListener(channelNode,
				INodeEventListener.ADD_PROGRAMS_SCHEDULE);
		if (listener != null)
			registerSubscribeEventListener(listener,
					ISubscribeEventListener.RECV_PROGRAMS_SCHEDULE);
	}

	private void _loadRecommendConfigureNode(ISubscribeEventListener listener) {
		// Once recommendConfigureRT is set, every later call returns here; the content_configure
		// branch of onRecvResult does not reset it.
		if (this.recommendConfigureRT != null)
			return;
		HashMap params = new HashMap();
		this.recommendConfigureRT = DataManager.getInstance().getData(
				"content_configure", this, null);
		if (listener != null)
			registerSubscribeEventListener(listener,
					ISubscribeEventListener.RECV_RECOMMEND_CONFIGURE_LIST);
	}
	
	/**
	 * The reply is delivered to node under ADD_RECOMMEND_CATEGORY_V2 and to subscribers as
	 * RECV_FRONTPAGE_LOADED, unless its lstRecMain is empty. In that case nothing is delivered.
	 */
	private void _loadRecommendFrontPageV(
			ISubscribeEventListener listener, Node node) {
		DataManager.getInstance().getData("new_recommendv2_frontpage", this,
				null);
		if (listener != null) {
			registerSubscribeEventListener(listener,
					ISubscribeEventListener.RECV_FRONTPAGE_LOADED);
		}
		if (node != null) {
			registerNodeEventListener(node,
					INodeEventListener.ADD_RECOMMEND_CATEGORY_V2);
		}
	}

	private void _loadVirtualCategoryNodes (Node node,ISubscribeEventListener listener){
		if(node !=null){
			registerNodeEventListener(node,INodeEventListener.ADD_VIRTUAL_CATEGORY_LIST);
		}
		if(listener !=null){
			registerSubscribeEventListener(listener,ISubscribeEventListener.RECV_VIRTUAL_CATEGORY_LIST);
		}
		HashMap params=new HashMap();
		params.put("use_time_stamp_cache",true);
		DataManager.getInstance().getData("virtual_category_list",this,params);
	}
	/**
	 * Does nothing without an id, not even registering the listener.
	 */
	private void _loadVirtualDimentionNodes(Node node,String id,ISubscribeEventListener listener){
		if(id!=null){
			android.util.Log.e("infomanager", "_loadvirtualDimentionNodes: "+ id);
			if(node !=null){
				registerNodeEventListener(node,INodeEventListener.ADD_VIRTUAL_DIMENTION_LIST);
			}
			if (listener != null) {
				registerSubscribeEventListener(listener,
						ISubscribeEventListener.RECV_VIRTUAL_DIMENTION_LIST);
			}
			HashMap params=new HashMap();
			params.put("id",id);
			params.put("use_time_stamp_cache", true);
			DataManager.getInstance().getData("virtual_dimension_list",this,params);
		}
	}
	/**
	 * Requests the whole virtual schedule as one 512-item page. onRecvResult copies the "id" from
	 * these params onto the reply's channelId.
	 */
	private void _loadVirtualProgramsScheduleNode (ChannelNode node,ISubscribeEventListener listener){
		HashMap params=new HashMap();
		params.put("id",node.channelId);
		params.put("pagesize", "512");
		params.put("curpage", "1");
		params.put("use_time_stamp_cache", true);
		registerNodeEventListener(node,INodeEventListener.ADD_VIRTUAL_PROGRAMS_SCHEDULE);
		if(listener !=null){
			registerSubscribeEventListener(listener,ISubscribeEventListener.RECV_PROGRAMS_SCHEDULE);
		}
		DataManager.getInstance().getData("virtual_programs_schedule", this, params);
	}
	
	/**
	 * Paged variant, where size is the number of programs the caller already holds. With
	 * PROGRAM_PAGE_SIZE 30: size 60 divides evenly, so page 1+60/30 = 3 is requested; size 45 with
	 * programCnt 100 gives page 2; size 45 with programCnt 45 requests nothing; size 0 gives page
	 * 1.
	 */
	private void _loadVirtualProgramsScheduleNode (ChannelNode node,ISubscribeEventListener listener,int size){
		int i=1;
		// Runs before the page arithmetic, so off Wi-Fi the same size maps to a different page.
		// For example, size 40 with page size 20 asks for page 3.
		if(getNetWorkType()!=ConnectivityManager.TYPE_WIFI){
			this.PROGRAM_PAGE_SIZE=20;
		}
		
		if(size%PROGRAM_PAGE_SIZE==0||size<node.programCnt){
			if(size>0)
				i=1+size/PROGRAM_PAGE_SIZE;
		
		if(i>=1){
			// mPaging is set only once the caller already holds at least one full page.
			if(size>=PROGRAM_PAGE_SIZE)
				node.mPaging=true;
			HashMap params=new HashMap();
			params.put("id", node.channelId);
			params.put("pagesize", String.valueOf(PROGRAM_PAGE_SIZE));
			params.put("curpage",String.valueOf(i));
			params.put("use_time_stamp_cache",true);
			registerNodeEventListener(node,INodeEventListener.ADD_VIRTUAL_PROGRAMS_SCHEDULE);
			if(listener !=null)
				registerSubscribeEventListener(listener,ISubscribeEventListener.RECV_PROGRAMS_SCHEDULE);
			DataManager.getInstance().getData("virtual_programs_schedule",this,params);
		}
		}
	}
	
	/**
	 * Runs CheckMediaServer with the current context; initInfoTree calls it once at startup.
	 */
	private void checkMedia() {
		new CheckMediaServer(this.mContext).start();
	}

	private static void clog(String s) {
	}

	/**
	 * Calls listeners in registration order on the thread that delivered the reply, and leaves
	 * them registered. Being synchronized, it cannot interleave with the register and unregister
	 * methods on another thread.
	 */
	private synchronized void dispatchNodeEvent(final Node node,
			final String type) {
		if (this.mapNodeEventListeners.containsKey(type)) {
			final List<INodeEventListener> listeners = this.mapNodeEventListeners
					.get(type);
			for (int i = 0; i < listeners.size(); i++)
				listeners.get(i).onNodeUpdated(
						node, type);
		}
	}

	/**
	 * This list overload walks the listeners from last to first, the reverse of the single-node
	 * overload.
	 */
	private synchronized void dispatchNodeEvent(final List<Node> nodes, String type) {
		if (this.mapNodeEventListeners.containsKey(type)) {
			List<INodeEventListener> l=this.mapNodeEventListeners.get(type);
			for(int i=-1+l.size();i>=0;i--){
				l.get(i).onNodeUpdated(nodes, type);
			}
		}
	}

	/**
	 * Success path; notifies every subscriber of the type through onNotification.
	 */
	private void dispatchSubscribeEvent(String type) {
		dispatchSubscribeEvent(type, DataExceptionStatus.OK);
	}

	/**
	 * Notifies every subscriber registered for the type, in registration order: through
	 * onNotification, or through onRecvDataException when the status is not OK.
	 */
	private synchronized void dispatchSubscribeEvent(String type, DataExceptionStatus e) {
	    if(this.mapSubscribeEventListeners.containsKey(type)){
	    	List<ISubscribeEventListener> l= this.mapSubscribeEventListeners.get(type);
	    	// size is taken before any callback runs, so subscribers appended during this loop are
	    	// not notified in this pass. The removal below also looks at only size positions.
	    	int size=l.size();
	    	for(int i=0 ;i<size;i++){
	    		if (e == DataExceptionStatus.OK)
	    			l.get(i).onNotification(type);
	    		else
	    			l.get(i).onRecvDataException(type, e);
	    	}
	    	
	    // drop the notified listeners unless they were registered again later in the list
	    if((!type.equalsIgnoreCase("RUIU"))){
	    	// Worked cases: with [A, B] and no re-registration, A and then B are removed, leaving
	    	// []. With [A], where A re-registers itself during its callback, the list becomes [A,
	    	// A]; at x=0 a later copy exists, so nothing is removed.
	    	int x=0;
	    	int y=0;
	    	boolean flag=true;
	    	// y counts passes so the loop runs at most size times, even though removals shift
	    	// later entries left.
	    	while(x<size&&y<size){
	    		y++;
	    		int m=x+1;
	    		flag=true;
	    		try{
	    			if(m<l.size()){
	    				for(;m<l.size();m++){
	    					if(l.get(x)==l.get(m)){
	    						flag=false;
	    						break;
	    					}
	    				}
	    			}else{
	    				flag=true;
	    			}
	    			if(flag){
	    				l.remove(x);
	    				x=x-1;
	    			}
	    			x++;
	    		}catch(Exception e1){
	    			return;
	    		}
	    	}
	    }
	    }
	}

	/**
	 * Sends RECV_VIEWTIME_UPDATED to each listener still reachable; alignTime and updateViewTime
	 * call it after changing a view time.
	 */
	private void dispatchViewTimeEvent(){
		Iterator<WeakReference<ISubscribeEventListener>>iterator=viewTimeListener.iterator();
		while(iterator.hasNext()){
			WeakReference<ISubscribeEventListener> weakReference=iterator.next();
			
			if(weakReference.get()!=null){
				 weakReference.get().onNotification(ISubscribeEventListener.RECV_VIEWTIME_UPDATED);
			}
		}
	}
	/**
	 * Only nodes named "category" or "subcategory" carry a channel list; for any other node the
	 * list stays null and the result is -1.
	 */
	private int findIndexByChannelId(Node node, String channelId) {
		if (node == null || channelId == null)
			return -1;
		List<Node> m=null;
		if(node.nodeName.equalsIgnoreCase("category")){
			m=((CategoryNode) node).mLstChannelNodes;
		}else if(node.nodeName.equalsIgnoreCase("subcategory")){
			m=((SubCategoryNode) node).mLstChannelNodes;
		}
		
		return findIndexByChannelId(m, channelId);
	}

	/**
	 * Casts every entry to ChannelNode and returns the first index whose channelId matches
	 * ignoring case, or -1.
	 */
	private int findIndexByChannelId(List<Node> channelListNode,
			String channelId) {
		if (channelListNode == null || channelId == null)
			return -1;
		int size = channelListNode.size();
		for (int i = 0; i < size; i++) {
			ChannelNode cnode = (ChannelNode) channelListNode.get(i);
			if (cnode.channelId.equalsIgnoreCase(channelId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the current time in epoch seconds truncated to the start of the hour, by subtracting
	 * the minutes and seconds. At 10:25:40 it returns the second for 10:00:00.
	 */
	private long getAbsoluteHourTime() {
		Calendar c = Calendar.getInstance();
		long currTime = System.currentTimeMillis();
		c.setTimeInMillis(currTime);
		int s = c.get(Calendar.MINUTE) * 60;
		s += c.get(Calendar.SECOND);
		currTime = currTime / 1000;
		currTime -= s;
		return currTime;
	}

	/**
	 * Returns true until a context is set, then defers to SharedCfg.
	 */
	private boolean getAddedCollection() {
		if (mContext == null)
			return true;
		return SharedCfg.getInstance().getAddCollection();
	}

	/**
	 * Calendar numbers the days 1 for Sunday through 7 for Saturday.
	 */
	private int getDayOfWeek() {

		Calendar c = Calendar.getInstance();
		int weekDay = c.get(Calendar.DAY_OF_WEEK);
		return weekDay;
	}

	/**
	 * Creates the singleton on first use; later calls return the same object.
	 */
	public static InfoManager getInstance() {
		if (_instance == null) {
			_instance = new InfoManager();
		}
		return _instance;
	}
	/**
	 * Builds "yesterday,today,tomorrow" as day-of-week numbers, wrapping at both ends. Sunday (1)
	 * gives "7,1,2", Wednesday (4) gives "3,4,5", and Saturday (7) gives "6,7,1".
	 */
	private String getProgramsScheduleDuration() {
		int weekDay = getDayOfWeek();

		String tempId = null;

		tempId = weekDay == 1 ? "7" : String.valueOf(weekDay - 1);
		tempId += ",";
		tempId += String.valueOf(weekDay);
		tempId += ",";
		tempId += weekDay == 7 ? "1" : String.valueOf(weekDay + 1);
		return tempId;
	}

	/**
	 * Seconds since local midnight for t. At 14:30:15 that is 14*3600 + 30*60 + 15 = 52215.
	 */
	private int getRelativeTime(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);

		int hour = c.get(Calendar.HOUR_OF_DAY);
		int m = c.get(Calendar.MINUTE);
		int s = c.get(Calendar.SECOND);

		return hour * 3600 + m * 60 + s;
	}

	/**
	 * Returns a non-null string so getChannelNode and updateChannelNode can call string methods on
	 * the cover.
	 */
	private String getSavedCover() {
		String coverString = SharedCfg.getInstance().getSingleChannelCover();
		if (coverString == null || coverString.equalsIgnoreCase("")) {
			return "";
		}
		return coverString;
	}

	/**
	 * Falls back to the app's string resource, so a context must be set.
	 */
	private String getSavedName() {
		String nameString = SharedCfg.getInstance().getSingleChannelName();
		if (nameString == null || nameString.equalsIgnoreCase("")) {
			return getContext().getString(R.string.singlechannelname);
		}

		return nameString;
	}

	private String getSavedOutline() {
		String outline = SharedCfg.getInstance().getSingleChannelOutline();
		if (outline == null || outline.equalsIgnoreCase("")) {
			return "";
		}

		return outline;
	}

	/**
	 * True Monday (2) through Friday (6) in Calendar numbering.
	 */
	private boolean isWorkDayToday() {
		int weekDay = getDayOfWeek();
		if (weekDay >= 2 && weekDay <= 6)
			return true;

		return false;
	}

	private void loadAllLiveSubCategoryNodes(List<CategoryNode> cateList) {
		if (cateList == null)
			return;
		for (int i = 0; i < cateList.size(); i++) {
			if (cateList.get(i).hasChild > 0) {
				loadLiveSubCategoryNode(cateList.get(i).categoryId,
						cateList.get(i).subType, cateList.get(i), null);
			} else if (autoGenerateDataBase) {
				android.util.Log.e("autoGenerate", "222 auto load: "
						+ cateList.get(i).name + " "
						+ cateList.get(i).categoryId);
				loadChannelNodes(cateList.get(i).categoryId,
						cateList.get(i), null);
			}

		}
	}

	/**
	 * Replaces mChannelsTiming with what the database holds, discarding the map it had before.
	 */
	private void loadChannelsTiming() {//实例timedb对象；
		mTimingDB = new ChannelTimingDB(getContext());//将从数据库中读出的信息交给mChannelsTiming处理；
		this.mChannelsTiming = mTimingDB.load();

	}

	/**
	 * Queues message 9, the cache-only live category load, with the given listener.
	 */
	private void loadLiveNode(ISubscribeEventListener listener) {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("listener", listener);
		Message msg = Message.obtain(this.mLoadHandler, 9, hashMap);
		this.mLoadHandler.sendMessage(msg);
	}

	private void loadOndemandProgramListNode(String id, Node node,
			ISubscribeEventListener listener) {
		// The parent node's name is appended, so the same id under two different parents counts as
		// two lists.
		String compareTarget = id;
		if (node.parent != null) {
			compareTarget += node.parent.nodeName;
		}
		// Reloads only when the key differs from the previous call. Asking twice in a row for the
		// same list does nothing the second time. node must not be null.
		if (!lastOnDemandProgramListId.equalsIgnoreCase(compareTarget)) {
			lastOnDemandProgramListId = compareTarget;
			loadOndemandProgramListNodeNew(id, node, listener);
		}
	}

	 /**
	  * Has no id: it requests the complete virtual channel list with use_time_stamp_cache set.
	  */
	 private void loadVirtualChannelsNodes(Node node,ISubscribeEventListener listener){
		  if(node !=null){
				registerNodeEventListener(node,
						INodeEventListener.ADD_VIRTUAL_CHANNEL_LIST);
			}
			if (listener != null)
				registerSubscribeEventListener(listener,ISubscribeEventListener.RECV_VIRTUAL_CHANNEL_LIST);
			HashMap params = new HashMap();
			params.put("use_time_stamp_cache", true);
			DataManager.getInstance().getData("virtual_channels_list", this,params);
	   }
	
	/**
	 * Queues message 18: cached virtual schedule first, then the full 512-item request.
	 */
	private void loadVirtualProgramsScheduleNode(ChannelNode channelNode, ISubscribeEventListener listener){
		
		if(channelNode !=null){
			HashMap params=new HashMap();
			params.put("listener", listener);
			params.put("node", channelNode);
			Message message=Message.obtain(this.mLoadHandler,18,params);
			this.mLoadHandler.sendMessage(message);
		}
	}

	/**
	 * Queues message 22, which picks the cached or paged path from size.
	 */
	private void loadVirtualProgramsScheduleNode(ChannelNode channelNode,ISubscribeEventListener listener,int size){
		if(channelNode!=null){
			HashMap localhashMap=new HashMap();
			localhashMap.put("listener", listener);
			localhashMap.put("node", channelNode);
			localhashMap.put("size", size);
			Message message=Message.obtain(this.mLoadHandler,22,localhashMap);
			this.mLoadHandler.sendMessage(message);
		}
		
	}
		
	/**
	 * Builds a new LocationManageCommon on each call with this object as its handler, so the
	 * result arrives in onEvent as "get_geo_success".
	 */
	private void locationPosition(){
		if(mContext !=null){
			locationManageCommon=new LocationManageCommon(mContext);
			locationManageCommon.setEventHandler(this);
			locationManageCommon.startLocation();
		}
	}
	
	private static void log(String s) {
	}

	/**
	 * Rounds up to whole seconds and then picks a format. 61500 ms becomes 62 s, giving 1 minute 2
	 * seconds; 120000 ms gives minutes only; 3725000 ms gives 1 hour 2 minutes, and the seconds
	 * are dropped once an hour is present.
	 */
	public static String mSecToTime1(long ms) {
		int sec = (int) Math.ceil(((float) ms) / 1000.0f);

		int hour = sec / 3600;
		int min = sec / 60 % 60;
		int secd = sec % 60;

		if (hour == 0) {
			if (secd == 0) {
				return String.format(Locale.CHINA, "%d分", min);
			}

			if (min == 0) {
				return String.format(Locale.CHINA, "%d秒", secd);
			}

			return String.format(Locale.CHINA, "%d分%d秒", min, secd);
		}

		return String.format(Locale.CHINA, "%d小时%d分", hour, min);
	}

	/**
	 * Same rounding up as mSecToTime1. 65000 ms gives "01:05", and 3725000 ms gives "01:02:05".
	 */
	public static String mSecToTime2(long ms) {
		int sec = (int) Math.ceil(((float) ms) / 1000.0f);

		int hour = sec / 3600;
		int min = sec / 60 % 60;
		int secd = sec % 60;

		if (hour == 0) {
			return String.format(Locale.CHINA, "%02d:%02d", min, secd);
		}
		return String.format(Locale.CHINA, "%02d:%02d:%02d", hour, min, secd);
	}

	/**
	 * Each msToDate variant builds a new SimpleDateFormat per call, so no formatter is shared
	 * between threads. Each formats in the default time zone.
	 */
	public static String msToDate(long ms) {
		Date date = new Date(ms);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.US);
		return format.format(date);
	}

	public static String msToDate2(long ms) {
		Date date = new Date(ms);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return format.format(date);
	}

	public static String msToDate3(long ms) {
		Date date = new Date(ms);
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		return format.format(date);
	}

	public static String msToDate4(long ms) {
		Date date = new Date(ms);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.US);
		return format.format(date);
	}

	public static String msToDate5(long ms) {
		Date date = new Date(ms);
		SimpleDateFormat format = new SimpleDateFormat("MM月dd日",
				Locale.CHINA);
		return format.format(date);
	}

	public static String msToDate6(long ms) {
		Date date = new Date(ms);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.US);
		return format.format(date);
	}

	public static String msToDate7(long ms) {
		Date date = new Date(ms);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		return format.format(date);
	}

	/**
	 * Increments the shared counter and returns it.
	 */
	public static long randomItem() {
		mRandomSeed++;
		return mRandomSeed;
	}

	/**
	 * uid % 4 picks one of the first four coefficients, and a random 0..29 is added. uid 10
	 * selects 47, so the result is between 47 and 76. A negative uid returns 0.
	 */
	public static int randomListeners(int uid) {
		if (uid < 0)
			return 0;
		int seed = uid % 4;
		final int mCoeffcientList[] = { 23, 37, 47, 67, 79 };
		int co = mCoeffcientList[seed];
		int offset = (int) (Math.random() * 30);
		return co + offset;
	}

	/**
	 * Requires both city and region. It stores them in SharedCfg, sends the city as the
	 * "lastlocation" profile value with no reply handler, and copies both into GlobalCfg. An
	 * exception skips the remaining steps silently.
	 */
	private void saveLastAvailableLocation(QTLocation location) {
		if (location == null || mContext == null) {
			return;
		}
		if (location.city == null || location.region == null) {
			return;
		}
		try {
			SharedCfg.getInstance().setCurrentPosition(location.city,
					location.region);
			Map<String, Object> p = new HashMap<String, Object>();
			p.put("key", "lastlocation");
			p.put("value", location.city);
			DataManager.getInstance().getData("update_profile_value", null, p);
			GlobalCfg.getInstance(mContext).setLocalCity(location.city);
			GlobalCfg.getInstance(mContext).setLocalRegion(location.region);
		} catch (Exception e) {

		}

	}

	private void setServiceControl(INotificationServiceControl control) {
	}

	private void unBindService() {
		if (mContext == null)
			return;
	}

	/**
	 * Copies name, cover and outline into the cached mChannelNode, saving each to SharedCfg only
	 * when it differs ignoring case. mChannelNode must already exist (see getChannelNode), and its
	 * three fields must be non-null.
	 */
	private void updateChannelNode(ChannelNode channelNode) {
		if (!this.mChannelNode.name.equalsIgnoreCase(channelNode.name)) {
			this.mChannelNode.name = channelNode.name;
			SharedCfg.getInstance().setSingleChannelName(
					this.mChannelNode.name);
		}
		if (!this.mChannelNode.mCover
				.equalsIgnoreCase(channelNode.mCover)) {
			this.mChannelNode.mCover = channelNode.mCover;
			SharedCfg.getInstance().setSingleChannelCover(
					this.mChannelNode.mCover);
		}
		if (!this.mChannelNode.mOutline
				.equalsIgnoreCase(channelNode.mOutline)) {
			this.mChannelNode.mOutline = channelNode.mOutline;
			SharedCfg.getInstance().setSingleChannelOutline(
					this.mChannelNode.mOutline);
		}
	}

	/**
	 * Registers the listener and node for the chosen board before sending the request. A type
	 * other than 1 or 2 registers nothing and sends nothing.
	 */
	public void _loadBillboard(Node node, int type, int size, ISubscribeEventListener listener){
		HashMap params=new HashMap();
		params.put("type",String.valueOf(type));
		if(type==1){
			if(listener !=null)
			   registerSubscribeEventListener( listener,ISubscribeEventListener.RECV_BILLBOARD_CHANNELS );
			if(node !=null)
			   registerNodeEventListener(node,INodeEventListener.ADD_BILLBOARD_CHANNELS);
			DataManager.getInstance().getData("billboard_channel", this, params);
			
		}
		else if(type==2){
			if (listener != null)
				registerSubscribeEventListener(listener,
						ISubscribeEventListener.RECV_BILLBOARD_PROGRAMS);
			if (node != null)
				registerNodeEventListener(node,
						INodeEventListener.ADD_BILLBOARD_PROGRAMS);
			DataManager.getInstance().getData("billboard_program", this,
					params);
		}
		
	}
	
	
	/**
	 * Fetches one live channel. The reply reaches listeners only if the returned node is named
	 * "channel".
	 */
	public void _loadLiveChannelNode(String id, Node node,
			ISubscribeEventListener listener) {
		HashMap params = new HashMap();
		params.put("id", id);
		DataManager.getInstance()
				.getData("get_livechannel_info", this, params);
		registerNodeEventListener(node,
				INodeEventListener.ADD_LIVE_CHANNEL);
		if (listener != null)
			registerSubscribeEventListener(listener,
					ISubscribeEventListener.RECV_LIVE_CHANNEL_LIST);
	}

	/**
	 * Works synchronously on the caller's thread: adds the channel to a category or subcategory
	 * parent and notifies the listener directly, with no request involved.
	 */
	public void addLiveChannelNode(Node parent, Node channel,
			ISubscribeEventListener listener) {
		if ((parent == null) || (channel == null))
			return;
		if (parent.nodeName.equalsIgnoreCase("category"))
			((CategoryNode) parent).addNode(channel);
		else if (parent.nodeName.equalsIgnoreCase("subcategory"))
			((SubCategoryNode) parent).addNode(channel);

		if (listener != null)
			listener.onNotification(ISubscribeEventListener.RECV_LIVE_CHANNEL_LIST);
	}

	/**
	 * Asks the program's TimeBean to align its view time, marks the map dirty and notifies
	 * view-time listeners. An unknown program is ignored.
	 */
	public void alignTime(String program) {
		TimeBean timeBean = this.mChannelsTiming.get(program);
		if (timeBean == null) {
			return;
		}
		timeBean.alignViewTime();
		this.mNeedWrite = true;
		dispatchViewTimeEvent();
	}

	/**
	 * Returns false only when Wi-Fi-only is on and the network is not Wi-Fi, which includes having
	 * no network (-1).
	 */
	public boolean applyRules() {
		if (this.mUsedOnlyInWifi) {
			int m = getNetWorkType();
			if (m == ConnectivityManager.TYPE_WIFI)
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Moves the push checkpoint to now, then writes the timing map if it has pending changes.
	 */
	public void clearAllChannelUpdates() {

		GlobalCfg.getInstance(this.getContext()).setPushCheckPoint(
				System.currentTimeMillis());
		this.saveChannelsTime();

	}

	/**
	 * One iterator variable serves both maps. The first loop empties every node-listener list and
	 * then clears that map; the iterator is then pointed at the subscriber map, and the second
	 * loop does the same there.
	 */
	public synchronized void clearAllRegisterListeners() {
		Iterator iterator = this.mapNodeEventListeners.entrySet().iterator();
		while (true) {
			if (!iterator.hasNext()) {
				this.mapNodeEventListeners.clear();
				iterator = this.mapSubscribeEventListeners.entrySet().iterator();
				break;
			}
			((List) ((Map.Entry) iterator.next()).getValue()).clear();
		}
		while (true) {
			if (!iterator.hasNext()) {
				this.mapSubscribeEventListeners.clear();
				return;
			}
			((List) ((Map.Entry) iterator.next()).getValue()).clear();
		}
	}

	/**
	 * True only for the exact value "close", ignoring case.
	 */
	public boolean disableAudioTips() {
		if ((this.mEnableAudioTips != null)
				&& (this.mEnableAudioTips.equalsIgnoreCase("close"))) {
			return true;
		}
		return false;
	}

	public boolean enableALbumPaging() {
		return this.mEnableAlbumPaging;
	}

	public boolean enableBillboard() {
		return true;
	}

	public boolean enableChannelPaging() {
		return this.mEnableChannelPaging;
	}

	public boolean enableClockSearch() {

		if (this.mContext == null)
			return false;
		return SharedCfg.getInstance().getEnableClockSearch();
	}

	public boolean enableDelChannelCache() {
		if (this.mContext == null)
			return false;
		return SharedCfg.getInstance().getEnableDelChannelCache();
	}

	public boolean enableEasterEgg() {

		if (this.mContext == null)
			return false;
		return SharedCfg.getInstance().getEnableEasterEgg();
	}

	public boolean enableForeignChannels() {

		if (this.mContext == null)
			return false;
		return SharedCfg.getInstance().getEnableForeignChannels();
	}

	public boolean enableGenerateDB() {
		return this.autoGenerateDataBase;
	}

	public boolean enableLocateAlbum() {
		return this.enableLocateAlbum;
	}

	public boolean enableLocateChannel() {

		return this.enableLocateChannel;
	}

	public boolean enableNavigation() {
		return this.mEnableNavigation;
	}

	public boolean enableNewCDN() {
		return this.mEnableNewCDN;
	}

	public boolean enableOriginalSource() {

		if (this.mContext == null)
			return false;
		this.mEnableOriginalSource = SharedCfg.getInstance()
				.getEnableOriginalSource();
		return this.mEnableOriginalSource;
	}

	public boolean enableRecPage() {
		return this.mEnableRecPage;
	}

	/**
	 * Matches a node whose parent is named "recommenditem" and whose next sibling's parent is
	 * named "channel"; that parent is returned as the channel. Any other shape gives null.
	 */
	public ChannelNode findChannelNodeByRecommendDetail(Node node) {
		if ((node != null) && (node.parent != null)
				&& (node.parent.nodeName.equalsIgnoreCase("recommenditem"))
				&& (node.nextSibling != null)
				&& (node.nextSibling.parent != null)
				&& (node.nextSibling.parent.nodeName
						.equalsIgnoreCase("channel")))
			return (ChannelNode) node.nextSibling.parent;
		return null;
	}

	/**
	 * Same node-name dispatch as findIndexByChannelId, but entries are cast to AlbumNode and
	 * matched on albumId.
	 */
	public int findIndexByAlbumId(Node node, String albumId) {
		if ((node == null) || (albumId == null))
			return -1;
		List<Node> list = null;
		if (node.nodeName.equalsIgnoreCase("category")) {
			list = ((CategoryNode) node).mLstChannelNodes;
		} else if (node.nodeName.equalsIgnoreCase("subcategory")) {
			list = ((SubCategoryNode) node).mLstChannelNodes;
		}

		return findIndexByAlbumId(list, albumId);
	}

	public int findIndexByAlbumId(List<Node> list, String albumId) {
		if ((list == null) || ((albumId == null)))
			return -1;
		for (int i = 0; i < list.size(); i++) {
			if (((AlbumNode) list.get(i)).albumId
					.equalsIgnoreCase(albumId)) {
				return i;
			}
		}
		return -1;
	}

	// 音质设置
	public int getAudioQualitySetting() {
		// -1 means not yet loaded. It is read from SharedCfg the first time a context is
		// available; without a context, -1 is returned.
		boolean tag = mAudioQualitySetting == -1 && mContext != null;
		if (tag) {
			mAudioQualitySetting = SharedCfg.getInstance()
					.getAudioQualitySetting();
		}
		return mAudioQualitySetting;

	}

	public boolean getAutoPlayAfterStart() {
		boolean isAutoPlayAfterStart = SharedCfg.getInstance()
				.getAutoPlayAfterStart();
		return isAutoPlayAfterStart;
	}

	// 自动SEEK
	public boolean getAutoSeek() {
		return mAutoSeek;
	}

	/**
	 * Returns null if any argument or the data center is missing; otherwise DataCenter chooses the
	 * list.
	 */
	public List<String> getBestDataCenterByName(String domain, String dataType) {
		if (mDataCenter == null || dataType == null || domain == null)
			return null;

		List<String> rt = mDataCenter.getBestDataCenterByName(domain, dataType);
		return rt;

	}

	/**
	 * Built once from the saved name and cover. The outline comes from a string resource rather
	 * than from the saved outline. channelType 1 makes loadProgramsScheduleNode treat this channel
	 * as virtual. A context is required.
	 */
	public ChannelNode getChannelNode() {
		if (mChannelNode == null) {
			mChannelNode = new ChannelNode();
			mChannelNode.name = this.getSavedName();
			mChannelNode.channelId = getContext().getString(
					R.string.singlechannelid);
			mChannelNode.mCover = this.getSavedCover();
			mChannelNode.mOutline = getContext().getString(
					R.string.desc);
			mChannelNode.channelType = 1;
		}
		return mChannelNode;
	}

	public Context getContext() {
		return mContext;
	}

	public QTLocation getCurrentLocation() {
		return currentLocation;
	}

	public Handler getDataStoreHandler() {
		return this.dataStoreHandler;
	}

	/**
	 * Falls back to "notification" until setDeviceId is called.
	 */
	public String getDeviceId() {
		if (mDeviceId == null) {
			return "notification";
		}
		return mDeviceId;
	}

	/**
	 * "all" enables tips for any program. Otherwise the setting is searched for the program as a
	 * substring, so a setting of "a,b" enables "b". An empty program or setting gives false.
	 */
	public boolean getEnableAudioTips(String program) {
		if ((program == null) || (program.equalsIgnoreCase(""))
				|| (this.mEnableAudioTips == null)
				|| (this.mEnableAudioTips.equalsIgnoreCase("")))
			return false;
		if (this.mEnableAudioTips.equalsIgnoreCase("all"))
			return true;
		if (this.mEnableAudioTips.contains(program))
			return true;
		return false;
	}

	public boolean getEnableAutoSeek() {
		return this.mEnableSeek;
	}

	public boolean getEnableMediaControll() {
		if (this.mContext == null)
			return false;
		return SharedCfg.getInstance().getEnableMediaControll();
	}

	public boolean getEnableMobileNetwork() {
		return this.mEnableMobileNetwork;
	}

	public boolean getEnableSubNotification() {
		return this.mEnableSubNotification;
	}

	/**
	 * Midnight is now minus the seconds since midnight; adding 86399 gives the last second of
	 * today, in epoch seconds.
	 */
	public long getEndDayTime() {
		long curTime = System.currentTimeMillis();
		curTime /= 1000;
		int rt = getRelativeTime(curTime * 1000);
		long zeroT = curTime - rt;
		return zeroT + 24 * 60 * 60 - 1;
	}

	public int getMaxWordsInLiveRoom() {
		return mMaxWordsInLiveRoom;
	}

	public boolean getMobileAlert() {
		return mMobileAlert;
	}

	public boolean getMobilePlay() {
		return mMobilePlay;
	}

	public boolean getMutiRate() {
		if (mContext == null)
			return false;
		return SharedCfg.getInstance().getMutiRate();
	}

	/**
	 * Returns -1 without a context; callers compare the value with ConnectivityManager.TYPE_WIFI.
	 */
	public int getNetWorkType() {
		if (mContext == null) {
			return -1;
		}
		return MobileState.getNetWorkType(mContext);
	}

	public String getNewCDN() {
		if (mContext == null) {
			return "";
		}
		return mNewCDN;
	}

	public boolean getPushSwitch() {
		return GlobalCfg.getInstance(this.getContext())
				.isPushSwitchEnabled();
	}

	// 是否一打开显示内容首页
	public boolean getShowContentPage() {
		// Caches the A/B-test decision: -1 means unset, 2 means OptionB was chosen and 1 means any
		// other option. It is fixed for the rest of the instance's life.
		if (this.mOpenContentPage < 0) {
			if (ABTestConfig.homePage.OptionB.equalsIgnoreCase(ABTest
					.getInstance().getOption(ABTestConfig.homePage.OptionName)))
				this.mOpenContentPage = 2;
			else
				this.mOpenContentPage = 1;
		}
		if (this.mOpenContentPage == 2)
			return true;
		return false;
	}

	// 是否提醒2G/3G 网络
	public boolean getShowMobileNetworkSetting() {
		return this.mSettingMobileNetwork;
	}

	public TimeBean getTime(String program) {
		return mChannelsTiming.get(program);
	}

	public boolean getUseIpMedia() {
		return mUseIpInMedia;
	}

	public boolean getUsedOnlyInWifi() {
		return this.mUsedOnlyInWifi;
	}

	public boolean hasConnectedNetwork() {
		if (this.getNetWorkType() != -1)
			return true;
		return false;
	}

	public boolean hasMobileNetwork() {
		int networkType = this.getNetWorkType();
		// 1 is the value of ConnectivityManager.TYPE_WIFI, so any connected network other than
		// Wi-Fi counts as mobile.
		if ((networkType != 1) && (networkType != -1))
			return true;
		return false;
	}

	public boolean hasWifi() {
		if (this.getNetWorkType() == ConnectivityManager.TYPE_WIFI)
			return true;
		return false;
	}

	public void init() {
		loadDataCenterList();
	}

	public void initDataCenter() {

		mDataCenter.restoreFromDB();

	}

	/**
	 * The order is: mark as initialised, load the timing map, initialise the root tree, restore
	 * data centers from the database and start the media check. The cached settings are read from
	 * SharedCfg only when a context has already been set.
	 */
	public void initInfoTree() {

		this.mHasInit = true;
		loadChannelsTiming();
		mRootNode.init();
		mDataCenter.restoreFromDB();
		checkMedia();
		if (mContext != null) {

			// 是否仅限于wifi可用
			mUsedOnlyInWifi = SharedCfg.getInstance().getOnlyUsedInWifi();
			// 是否开启自动seek
			mAutoSeek = SharedCfg.getInstance().getAutoSeek();
			mEnableSeek = SharedCfg.getInstance().getEnableAutoSeek();
			// 检测是否可以使用非Wifi网络
			mEnableMobileNetwork = SharedCfg.getInstance()
					.getEnableMobileNetwork();
			// 是否开启网络检测功能
			mMobileAlert = SharedCfg.getInstance().getMobileAlert();
			mMobilePlay = SharedCfg.getInstance().getMobilePlayOrStop();
			// 音质设置
			mAudioQualitySetting = SharedCfg.getInstance()
					.getAudioQualitySetting();
			mEnableAudioTips = SharedCfg.getInstance().getEnableAudioTips();
			mNewCDN = SharedCfg.getInstance().getNewCDN();
			// 设置新的导航栏是否打开
			mEnableNavigation = SharedCfg.getInstance().getEnableNavigation();
			// 设置是否显示新的首页
			mEnableRecPage = SharedCfg.getInstance().getEnableRecPage();
		}

	}

	/**
	 * Adds an entry only for a new program, with update and view time both set to time. An
	 * existing entry is left untouched.
	 */
	public void insertTime(String program, long time) {
		TimeBean timeBean = mChannelsTiming.get(program);
		if (timeBean != null) {
			return;
		}
		timeBean = new TimeBean(time, time);
		log("insert:" + program + "," + timeBean);
		mChannelsTiming.put(program, timeBean);
		this.mNeedWrite = true;
	}

	// 是否有网络
	public boolean isNetworkAvailable() {
		if (mContext == null) {
			return false;
		}
		return MobileState.isNetWorkEnable(mContext);
	}

	/**
	 * Does nothing without a node. The request carries no parameters, and the reply is delivered
	 * to the node and to RECV_ACTIVITY_LIST subscribers.
	 */
	public void loadActivityListNodes(Node node,
			ISubscribeEventListener listener) {
		if (node != null) {
			Map<String, Object> params = null;
			activityInfoRT = DataManager.getInstance().getData("activity_list",
					this, params);
			this.registerNodeEventListener(node,
					INodeEventListener.ADD_ACTIVITY_LIST);
			if (listener != null)
				this.registerSubscribeEventListener(listener,
						ISubscribeEventListener.RECV_ACTIVITY_LIST);
		}
	}

	/**
	 * Deduplicates loads by id plus the parent's node name. For example, id "a1" under a
	 * "category" parent uses the key "a1category". Once a key is marked it stays marked, so later
	 * calls are skipped unless album locating is on. node must not be null.
	 */
	public void loadAlbumListNodes(String id, Node node,
			ISubscribeEventListener listener) {
		boolean needload = true;
		String compareTarget = id;

		if (node.parent != null) {
			compareTarget += node.parent.nodeName;
		}
		if (this.mapLoadTask.containsKey(compareTarget)) {
			needload = !this.mapLoadTask.get(compareTarget);
		}
		// With locating on, the load is queued even for a marked key, so a jump to a specific
		// album always reaches case 4's locate step.
		if ((needload) || (this.enableLocateAlbum())) {
			this.mapLoadTask.put(compareTarget, true);
			HashMap params = new HashMap();
			params.put("listener", listener);
			params.put("id", id);
			params.put("node", node);
			Message msg = Message.obtain(this.mLoadHandler, 4,
					params);
			this.mLoadHandler.sendMessage(msg);
		}
	}

	/**
	 * Reads the album list from the database synchronously on the caller's thread, without a
	 * network request or any listener.
	 */
	public boolean loadAlbumListNodesInDB(String id, Node node) {
		boolean rt = false;
		if ((node == null) || (id == null)) {
			return false;
		} else {
			HashMap params = new HashMap();
			params.put("id", id);
			params.put("node", node);
			rt = this.mRootNode.loadDataFromDB(
					RootNode.LoadDataType.ALBUM_LIST, params);
		}
		return rt;
	}

	/**
	 * Queues message 25; the node is required, and type chooses the channel or program board.
	 */
	public void loadBillboard(Node node,int type,int size,ISubscribeEventListener listener){
	   if(node !=null){
		  HashMap params=new HashMap();
		  params.put("listener",listener);
		  params.put("size",size);
		  params.put("type",type);
		  params.put("node",node);
		  Message message=Message.obtain(this.mLoadHandler,25,params);
		  this.mLoadHandler.sendMessage(message);
	   }
	}
	/**
	 * Queues message 8: cached live channels, then the paged live_channels request.
	 */
	public void loadChannelNodes(String pString, Node tempNode,
			ISubscribeEventListener mListener) {
		if ((tempNode == null) || (pString == null)) {
			return;
		}
		HashMap hashMap = new HashMap();
		hashMap.put("listener", mListener);
		hashMap.put("id", pString);
		hashMap.put("node", tempNode);
		Message msg = Message.obtain(this.mLoadHandler, 8, hashMap);
		this.mLoadHandler.sendMessage(msg);
	}

	/**
	 * Queues message 12.
	 */
	public void loadContentCategoryNode(ISubscribeEventListener listener) {
		HashMap hashMap = new HashMap();
		hashMap.put("listener", listener);
		Message msg = Message.obtain(this.mLoadHandler, 12, hashMap);
		this.mLoadHandler.sendMessage(msg);
	}

	/**
	 * current_time is the start of the current hour in epoch seconds. The root's
	 * mPlayingProgramInfo is registered as the node listener for the reply.
	 */
	public void loadCurrentPlayingPrograms(String ids,
			ISubscribeEventListener listener) {
		if (ids == null)
			return;
		HashMap params = new HashMap();
		params.put("ids", ids);
		params.put("current_time", String.valueOf(getAbsoluteHourTime()));
		DataManager.getInstance().getData(
				"get_current_playing_programs", this, params);
		registerNodeEventListener(mRootNode.mPlayingProgramInfo,
				INodeEventListener.ADD_CURRENT_PLAYING_PROGRAMS);
		if (listener != null) {
			registerSubscribeEventListener(listener,
					ISubscribeEventListener.RECV_CURRENT_PLAYING_PROGRAMS_LIST);
		}
	}

	public void loadDJFlowersByUserId(String userId) {
		if (userId == null)
			return;
		HashMap restParams = new HashMap();
		restParams.put("id", userId);
		DataManager.getInstance().getData("get_dj_flowers", this, restParams);
		return;

	}

	public void loadDataCenterList() {
		Message msg = Message.obtain(this.mLoadHandler, 1,
				null);
		this.mLoadHandler.sendMessage(msg);
	}

	public void loadFreqChannelsInfo() {

	}

	public void loadGuidFavNodes(ISubscribeEventListener listener) {
		HashMap params = new HashMap();
		params.put("use_time_stamp_cache", true);
		DataManager.getInstance().getData("guide_favorite", this, params);
	}

	/**
	 * Rejects a null or empty id and a null node, then queues message 6.
	 */
	public void loadLiveChannelNode(String id, Node node,
			ISubscribeEventListener listener) {
		if ((id == null) || (id.equalsIgnoreCase("")) || (node == null)) {
			return;
		}

		HashMap hashMap = new HashMap();
		hashMap.put("listener", listener);
		hashMap.put("id", id);
		hashMap.put("node", node);
		Message msg = Message.obtain(this.mLoadHandler, 6, hashMap);
		this.mLoadHandler.sendMessage(msg);
	}

	/**
	 * Queues message 14. type is the subcategory type that case 14 requires.
	 */
	public void loadLiveSubCategoryNode(String id, String type,
			Node node, ISubscribeEventListener listener) {
		HashMap hashMap = new HashMap();
		hashMap.put("listener", listener);
		hashMap.put("id", id);
		hashMap.put("type", type);
		hashMap.put("node", node);
		Message msg = Message.obtain(this.mLoadHandler, 14, hashMap);
		this.mLoadHandler.sendMessage(msg);
	}

	/**
	 * Works only for a "subcategory" node that has not finished loading. total is how many
	 * channels it already holds: total 25 with page size 10 gives page 1+25/10 = 3, and total 0
	 * gives page 1 with mPaging cleared.
	 */
	public void loadMoreVirtualChannels(Node node,String id,ISubscribeEventListener listener,int total){
		if(node !=null&&id !=null&&((node.nodeName.equalsIgnoreCase("subcategory")&&(!(((SubCategoryNode)node).hasFinished()))))){
		int page=1;
		if(total==0){
			((SubCategoryNode)node).mPaging=false;
		}else{
			((SubCategoryNode)node).mPaging=true;
		}
		if(total>0){
			page+=total/VIRTUAL_CHANNEL_PAGE_SIZE;
		}
		if(page>=1){
			HashMap params=new HashMap();
			params.put("pagesize",String.valueOf(VIRTUAL_CHANNEL_PAGE_SIZE));
			params.put("curpage", String.valueOf(page));
			params.put("id",id);
			DataManager.getInstance().getData("more_virtual_channels",this,params);
			if(node !=null)
				registerNodeEventListener(node,INodeEventListener.ADD_MORE_VIRTUAL_CHANNEL_LIST);
			if(listener !=null)
				registerSubscribeEventListener(listener,ISubscribeEventListener.RECV_VIRTUAL_CHANNEL_LIST);
		}
		}
		
	}
	
	/**
	 * Queues message 7: cached albums, or the single album by id on a cache miss.
	 */
	public void loadOnDemandChannelNode(String id, Node node,
			ISubscribeEventListener listener) {
		HashMap hashMap = new HashMap();
		hashMap.put("listener", listener);
		hashMap.put("id", id);
		hashMap.put("node", node);
		Message msg = Message.obtain(this.mLoadHandler, 7, hashMap);
		this.mLoadHandler.sendMessage(msg);
	}

	/**
	 * Queues message 5, which goes straight to the network.
	 */
	public void loadOndemandProgramListNodeNew(String id,
			INodeEventListener nodeListener, ISubscribeEventListener listener) {
		HashMap params = new HashMap();
		params.put("listener", listener);
		params.put("id", id);
		params.put("node", nodeListener);
		Message msg = Message.obtain(this.mLoadHandler, 5,
				params);
		this.mLoadHandler.sendMessage(msg);
	}

	/**
	 * Only a "radiochannel" node puts id and day into the request; for any other node it is sent
	 * without them. A null day defaults to the three-day window.
	 */
	public void loadProgramsSchedulNode(Node node, String day,
			ISubscribeEventListener listener) {
		if (node == null)
			return;
		if (day == null) {
			day = getProgramsScheduleDuration();
		}
		HashMap localhashMap = new HashMap();
		if (node.nodeName.equalsIgnoreCase("radiochannel")) {
			localhashMap.put("id", ((RadioChannelNode) node).channelId);
			localhashMap.put("day", day);
		}
		DataManager.getInstance().getData(
				"programs_schedule_by_day", this, localhashMap);

		registerNodeEventListener(node, INodeEventListener.ADD_PROGRAMS_SCHEDULE);
		if (listener != null)
			registerSubscribeEventListener(listener, ISubscribeEventListener.RECV_PROGRAMS_SCHEDULE);
	}

	/**
	 * channelType 1 means virtual; those schedules go through message 18, and others through
	 * programs_schedule_by_day directly.
	 */
	public void loadProgramsScheduleNode(ChannelNode node,
			ISubscribeEventListener listener) {
		if(node==null){
			return;
		}
		if(node.channelType==1){
			loadVirtualProgramsScheduleNode(node,listener);	
		}else{
			this._loadProgramsScheduleNode(node, listener);
		}
	}

	public void loadProgramsScheduleNode(ChannelNode channelNode,
			ISubscribeEventListener listener, int size) {
		if (channelNode == null) {
			return;
		}
		if(channelNode.channelType==1){
			this.loadVirtualProgramsScheduleNode(channelNode,listener,size);
		}else{
			this._loadProgramsScheduleNode(channelNode, listener);
		}
	}

	/**
	 * Needs a resolved location with city and region, and returns quietly without one. Any
	 * previous radio-info request is cancelled first, so only the latest frequency gets an answer.
	 */
	public void loadRadioInfo(String freq) {
		if (freq == null)
			return;
		if ((currentLocation == null) || (currentLocation.city == null)
				|| (currentLocation.region == null))
			return;
		if (iRadioInfoRT != null)
			iRadioInfoRT.cancel();
		HashMap params = new HashMap();
		params.put("freq", freq);
		params.put("country", "china");
		params.put("city", currentLocation.city);
		params.put("region", currentLocation.region);
		iRadioInfoRT = DataManager.getInstance().getData("get_radio_info",
				this, params);
	}

	/**
	 * Queues message 13.
	 */
	public void loadRecommendConfigureNode(ISubscribeEventListener listener) {
		HashMap hashMap = new HashMap();
		hashMap.put("listener", listener);
		Message msg = Message.obtain(this.mLoadHandler, 13, hashMap);
		this.mLoadHandler.sendMessage(msg);
	}

	public void loadRecommendForCategory(String id,
			ISubscribeEventListener listener) {
		HashMap map = new HashMap();
		map.put("listener", listener);
		map.put("id", id);
		Message msg = Message.obtain(this.mLoadHandler, 21, map);
		this.mLoadHandler.sendMessage(msg);
	}

	/**
	 * Queues message 2; size 0 lets it read the front page from the cache.
	 */
	public void loadRecommendFrontPage(ISubscribeEventListener listener,
			int size) {
		HashMap map = new HashMap();
		map.put("listener", listener);
		map.put("size", size);
		Message msg = Message.obtain(mLoadHandler, 2, map);
		mLoadHandler.sendMessage(msg);
	}
	
	/**
	 * Queues message 26 with the fixed front-page id "507".
	 */
	public void loadRecommendFrontPageV(ISubscribeEventListener listener,Node node){
		HashMap map=new HashMap();
		map.put("listener",listener);
		map.put("id", "507");
		map.put("node",node);
		Message msg=Message.obtain(this.mLoadHandler,26,map);
		this.mLoadHandler.sendMessage(msg);
	}

	/**
	 * Subscribers hear RECV_RINGTONE_LIST only through the failure path, because the success
	 * branch returns without dispatching.
	 */
	public void loadRingToneList(ISubscribeEventListener listener) {

		DataManager.getInstance().getData("get_ringtone_list", this, null);

		if (listener != null)
			registerSubscribeEventListener(listener,
					ISubscribeEventListener.RECV_RINGTONE_LIST);
		return;

	}

	/**
	 * Cancels an unfinished search so that only the latest query gets a reply. It always asks for
	 * page 1, with 20 results on Wi-Fi or 10 otherwise.
	 */
	public void loadSearch(String editString, String gropupString,
			ISubscribeEventListener listener) {
		if (searchRT != null) {
			searchRT.cancel();
		}
		if(getNetWorkType()!=ConnectivityManager.TYPE_WIFI){
			this.SEARCH_PAGE_SIZE=10;
		}
		HashMap map = new HashMap();
		map.put("k", editString);
		map.put("groups", gropupString);
		map.put("curpage", "1");
		map.put("pagesize", String.valueOf(this.SEARCH_PAGE_SIZE));
		searchRT = DataManager.getInstance().getData("search_virtual", this,
				map);
		if (listener != null)
			registerSubscribeEventListener(listener, ISubscribeEventListener.RECV_SEARCH_RESULT_LIST);
	}

	public void loadVirtualCategoryNodes(Node node, ISubscribeEventListener listener) {
		HashMap params=new HashMap();
		params.put("listener",listener);
		params.put("node", node);
		Message msg=Message.obtain(this.mLoadHandler,19,params);
		this.mLoadHandler.sendMessage(msg);
		
	}

	/**
	 * Subscribers are registered under RECV_CHANNEL_INFO, which the success branch for
	 * get_virtualchannel_info_b does not dispatch.
	 */
	public void loadVirtualChannelNode(String id,
			ISubscribeEventListener listener) {
		if (id == null || id.equalsIgnoreCase(""))
			return;
		HashMap params=new HashMap();
		params.put("id", id);
		DataManager.getInstance().getData("get_virtualchannel_info_b", this, params);
		if(listener !=null)
			registerSubscribeEventListener(listener,ISubscribeEventListener.RECV_CHANNEL_INFO);
	}

	public void loadVirtualDimentionNodes(Node node,String id,ISubscribeEventListener listener){
		HashMap params=new HashMap();
		params.put("listener",listener);
		params.put("node",node);
		params.put("id",id);
		Message msg=Message.obtain(this.mLoadHandler,20,params);
		this.mLoadHandler.sendMessage(msg);
	}

	@Override
	public void onEvent(Object sender, String type,
			Object arg) {
		// A better device fix is turned into a city and region; once resolved, that location is
		// kept.
		if (type.equalsIgnoreCase("betterlocation")) {
			locationPosition();
		} else if (type.equalsIgnoreCase("get_geo_success") && (arg != null)) {
			// arg must be a QTLocation. It becomes currentLocation, which loadRadioInfo requires
			// before it sends anything.
			currentLocation = (QTLocation) arg;
			saveLastAvailableLocation(currentLocation);
		}
	}

	/**
	 * A branch is chosen by the token's data type or request type. Failures are reported with
	 * Status304 or Timeout under the type that the request's listeners subscribe to. param
	 * holds the request parameters, which lets results be stamped with the id they were requested
	 * for.
	 */
	@Override
	public void onRecvResult(Result result, Object sender,
			IResultToken token, Object param) {
		// Some branches test the data type and others the request type. The else-if chain is
		// ordered, so the first matching test wins.
		String dataType = token.getDataType();
		String type = token.getType();

		if (result.getSuccess()) {
			// A front page with no shows returns before frontPageRT is cleared, and subscribers
			// are not notified.
			if ((dataType.equalsIgnoreCase("recommend_frontpage"))) {
				FrontPageNode node = (FrontPageNode) result.getData();
				if (node != null
						&& (node.getShowList() == null || node.getShowList()
								.size() == 0)) {
					return;
				}
				if (node != null) {
					dispatchSubscribeEvent(ISubscribeEventListener.RECV_FRONTPAGE_LOADED);
				}
				frontPageRT = null;
			} else if (type.equalsIgnoreCase("new_recommendv2_main")) {
				// the main recommend page result is not dispatched
			} else if (type.equalsIgnoreCase("new_recommendv2_frontpage")) {
				RecommendCategoryNode node = (RecommendCategoryNode) result
						.getData();
				if (node != null && node.lstRecMain.size() == 0) {
					return;
				}
				if (node != null) {
					dispatchNodeEvent(node,
							INodeEventListener.ADD_RECOMMEND_CATEGORY_V2);
					dispatchSubscribeEvent(ISubscribeEventListener.RECV_FRONTPAGE_LOADED);
				}
				frontPageRT = null;
			} else if (dataType.equalsIgnoreCase("content_configure")) {
				List<Node> configureList = (List<Node>) result
						.getData();
			} else if (dataType.equalsIgnoreCase("content_category")) {
				// Clearing the guard lets loadContentCategoryNode request again.
				contentCategoryRT = null;
				dispatchSubscribeEvent(ISubscribeEventListener.RECV_CONTENT_CATEGORY);
			} else if (dataType.equalsIgnoreCase("programs_schedule_by_day")) {
				ProgramsScheduleListNode node = (ProgramsScheduleListNode) result
						.getData();
				if (node != null) {
					// The channel id is copied from the reply's meta so listeners can match the
					// schedule to its channel.
					if (node.meta != null) {
						node.channelId = node.meta.channelId;
					}
					dispatchNodeEvent(node, INodeEventListener.ADD_PROGRAMS_SCHEDULE);
					dispatchSubscribeEvent(ISubscribeEventListener.RECV_PROGRAMS_SCHEDULE);
				}
				programsScheduleRT = null;
			}else if (type.equalsIgnoreCase("virtual_programs_schedule")) {
				ProgramsScheduleListNode node = (ProgramsScheduleListNode) result.getData();
				if(node !=null){
					// param is the params map that was sent, so the requested channel id is
					// stamped onto the reply.
					HashMap map=(HashMap)param;
					if(map !=null){
					node.channelId=(String)map.get("id");
					}
					dispatchNodeEvent(node,INodeEventListener.ADD_VIRTUAL_PROGRAMS_SCHEDULE);
					dispatchSubscribeEvent(ISubscribeEventListener.RECV_PROGRAMS_SCHEDULE);
				}
			}
			else if (type.equalsIgnoreCase("billboard_channel")) {
				List<Node> list = (List<Node>) result.getData();
				// An empty board returns without notifying anyone, so its subscribers stay
				// registered for a later reply.
				if ((list == null) || (list.size() == 0))
					return;
				dispatchNodeEvent(list,
						INodeEventListener.ADD_BILLBOARD_CHANNELS);
				dispatchSubscribeEvent(ISubscribeEventListener.RECV_BILLBOARD_CHANNELS);
			} else if (type.equalsIgnoreCase("billboard_program")) {
				List<Node> list = (List<Node>) result.getData();
				if ((list == null) || (list.size() == 0))
					return;
				dispatchNodeEvent(list,
						INodeEventListener.ADD_BILLBOARD_PROGRAMS);
				dispatchSubscribeEvent(ISubscribeEventListener.RECV_BILLBOARD_PROGRAMS);
			} else if ((dataType.equalsIgnoreCase("live_category"))) {
				List<CategoryNode> list = (List<CategoryNode>) result
						.getData();
				Log.e("infomanager", "recv live_category");
				// Each category queues its own child load before subscribers hear about the
				// categories.
				loadAllLiveSubCategoryNodes(list);
				dispatchSubscribeEvent(ISubscribeEventListener.RECV_LIVE_CATEGORY);
			} else if ((dataType.equalsIgnoreCase("live_sub_category"))) {
				List<Node> list = (List<Node>) result.getData();

				HashMap params = (HashMap) param;
				if (list != null) {
					if (params != null) {
						String categoryId = (String) params.get("id");
						for (int i = 0; i < list.size(); i++) {
							SubCategoryNode subNode = (SubCategoryNode) list
									.get(i);
							// Subcategories are stamped with the category id that was requested,
							// taken from the request params.
							subNode.parentId = categoryId;
						}
					}
					dispatchNodeEvent(list,
							INodeEventListener.ADD_SUB_CATEGORY_LIST);
					if (autoGenerateDataBase) {
						for (int j = 0; j < list.size(); j++) {
							SubCategoryNode subNode = (SubCategoryNode) list
									.get(j);
							android.util.Log.e("autoGenerate", "auto load: "
									+ subNode.name + " " + subNode.categoryId);
							// In auto-generate mode each new subcategory immediately queues its
							// own channel load.
							this.loadChannelNodes(subNode.categoryId, subNode,
									(ISubscribeEventListener) null);
						}
					}

					dispatchSubscribeEvent(ISubscribeEventListener.RECV_SUB_CATEGORY);
				}
			} else if ((dataType.equalsIgnoreCase("get_album_info"))) {
				Node albumNode = (Node) result.getData();

				if ((albumNode != null)
						&& (albumNode.nodeName.equalsIgnoreCase("album"))) {
					dispatchNodeEvent(albumNode,
							INodeEventListener.ADD_ONDEMAND_CHANNEL);
					dispatchSubscribeEvent(ISubscribeEventListener.RECV_ALBUM_LIST);
				}
			} else if ((dataType.equalsIgnoreCase("get_livechannel_info"))) {
				Node channelNode = (Node) result.getData();

				if ((channelNode != null)
						&& (channelNode.nodeName.equalsIgnoreCase("channel"))) {
					dispatchNodeEvent(channelNode,
							INodeEventListener.ADD_LIVE_CHANNEL);
					dispatchSubscribeEvent(ISubscribeEventListener.RECV_LIVE_CHANNEL_LIST);
				}
			} else if ((type.equalsIgnoreCase("v2_live_category"))) {
				dispatchSubscribeEvent(ISubscribeEventListener.RECV_LIVE_CATEGORY_V2);
			} else if ((type.equalsIgnoreCase("get_virtualchannel_info"))) {
				dispatchSubscribeEvent(ISubscribeEventListener.RECV_VIRTUAL_CHANNEL_LIST);
			}
			else if((type.equalsIgnoreCase("get_virtualchannel_info_b"))){
				// the channel info is fetched but not kept
			}
			else if (dataType.equalsIgnoreCase("live_channels")) {
				List<Node> lstCahnnelNodes = (List<Node>) result.getData();
				// Both branches notify RECV_LIVE_CHANNEL_LIST subscribers; an empty reply skips
				// only the node dispatch, so subscribers must handle finding no new channels.
				if (lstCahnnelNodes != null && lstCahnnelNodes.size() != 0) {
					HashMap params = (HashMap) param;
					if (params != null) {
						String categoryId = (String) params.get("id");
						for (int j = 0; j < lstCahnnelNodes.size(); j++) {
							ChannelNode cNode = (ChannelNode) lstCahnnelNodes
									.get(j);
							cNode.parentId = categoryId;
							cNode.categoryId = categoryId;
						}
					}
					android.util.Log.e("autoGenerate",
							"recv category of channels: "
									+ ((ChannelNode) lstCahnnelNodes.get(0)).categoryId);
					dispatchNodeEvent(lstCahnnelNodes,
							INodeEventListener.ADD_CHANNEL_LIST);
					dispatchSubscribeEvent(ISubscribeEventListener.RECV_LIVE_CHANNEL_LIST);
					// channelRT is cleared only after a non-empty reply.
					channelRT = null;
				} else {
					android.util.Log
							.e("tt", "lstCahnnelNodes ==null??: " + sender);
					dispatchSubscribeEvent(ISubscribeEventListener.RECV_LIVE_CHANNEL_LIST);
				}
			} else if (type.equalsIgnoreCase("guide_favorite")) {
				// the guide favourites are fetched but not kept
			} else if (type.equalsIgnoreCase("virtual_category_list")) {
				    List<Node> list=(List<Node>)result.getData();
				    if(list !=null && list.size()!=0){
				    	if(autoGenerateDataBase){
				    		for(Node node:list){
				    			this.loadVirtualDimentionNodes(node, ((CategoryNode)node).categoryId, (ISubscribeEventListener)null);
				    		}
				    	}
					dispatchNodeEvent(list,INodeEventListener.ADD_VIRTUAL_CATEGORY_LIST);
					dispatchSubscribeEvent(ISubscribeEventListener.RECV_VIRTUAL_CATEGORY_LIST);
				    }
				      
			}else if (type.equalsIgnoreCase("virtual_dimension_list")) {
				   List<Node> list=(List<Node>)result.getData();
				   if(list !=null && list.size()!=0){
				    dispatchNodeEvent(list,INodeEventListener.ADD_VIRTUAL_DIMENTION_LIST);
				    dispatchSubscribeEvent(ISubscribeEventListener.RECV_VIRTUAL_DIMENTION_LIST);
				   }
				      
			}else if (type.equalsIgnoreCase("virtual_channels_list")) {
				 List<Node> list=(List<Node>)result.getData();
				 if(list !=null && list.size()!=0){
					 dispatchNodeEvent(list,INodeEventListener.ADD_VIRTUAL_CHANNEL_LIST);
					 dispatchSubscribeEvent(ISubscribeEventListener.RECV_VIRTUAL_CHANNEL_LIST);
				 }else{
					 dispatchSubscribeEvent(ISubscribeEventListener.RECV_VIRTUAL_CHANNEL_LIST);
				 }
				   
			   }else if (type.equalsIgnoreCase("more_virtual_channels")) {
			   List<Node> list=(List<Node>)result.getData();
			  if(list !=null && list.size()!=0){
				  dispatchNodeEvent(list,INodeEventListener.ADD_MORE_VIRTUAL_CHANNEL_LIST);
				  dispatchSubscribeEvent(ISubscribeEventListener.RECV_VIRTUAL_CHANNEL_LIST);
			  }
				   
			}
			else if ((dataType.equalsIgnoreCase("album_list"))) {
				List<Node> list = (List<Node>) result.getData();

				HashMap params = (HashMap) param;

				if (params != null) {
					// Every album gets the requested category id as both parentId and categoryId.
					String categoryId = (String) params.get("id");
					for (int j = 0; j < list.size(); j++) {
						AlbumNode album = (AlbumNode) list.get(j);
						album.parentId = categoryId;
						album.categoryId = categoryId;
					}
				}
				if (autoGenerateDataBase) {
					android.util.Log.e(
							"autoGenerate",
							"recv album_list: "
									+ ((AlbumNode) list.get(0)).categoryId);
				}
				dispatchNodeEvent(list,
						INodeEventListener.ADD_ALBUM_LIST);
				dispatchSubscribeEvent(ISubscribeEventListener.RECV_ALBUM_LIST);
			} else if ((dataType.equalsIgnoreCase("ondemand_program"))) {
				List<Node> list = (List<Node>) result.getData();
				dispatchNodeEvent(list,
						INodeEventListener.ADD_ONDEMAND_PROGRAMS_LIST);
				dispatchSubscribeEvent(ISubscribeEventListener.RECV_ONDEMAND_PROGRAM_LIST);

			} else if ((type.equalsIgnoreCase("get_ringtone_list"))) {
				List<Node> list = (List<Node>) result.getData();
				if (list == null)
					return;

			} else if ((type.equalsIgnoreCase("get_freq_channels"))) {
				Node node = (Node) result.getData();
				if ((node == null)
						|| (!node.nodeName
								.equalsIgnoreCase("freqchannelinfo")))
					return;
				dispatchNodeEvent(node,
						INodeEventListener.ADD_FREQ_CHANNELS);
			} else if ((type.equalsIgnoreCase("get_datacenter_list"))) {

				DataCenter cList = (DataCenter) result.getData();

				if (cList != null) {
					// The freshly received map replaces the old one, and pkBestDataCenter picks
					// from it.
					this.mDataCenter.mapDataCenter = cList.mapDataCenter;
					mDataCenter.pkBestDataCenter();
					loadDataCenterRT = null;
				}

			} else if ((type.equalsIgnoreCase("recommend_channel"))) {

				List<Node> list = (List<Node>) result.getData();

				if (list.size() != 0) {

					dispatchNodeEvent(list,
							INodeEventListener.ADD_RECOMMEND_CHANNEL_LIST);

					dispatchSubscribeEvent(ISubscribeEventListener.RECV_RECOMMEND_CHANNEL_LIST);
					recommendItemRT = null;
				}
			} else if ((dataType.equalsIgnoreCase("recommend_novel"))) {

				List<Node> list = (List<Node>) result.getData();

				if (list.size() != 0) {
					dispatchNodeEvent(list,
							INodeEventListener.ADD_RECOMMEND_NOVEL_LIST);
					dispatchSubscribeEvent(ISubscribeEventListener.RECV_RECOMMEND_NOVEL_LIST);
					recommendItemRT = null;

				}
			} else if ((dataType.equalsIgnoreCase("get_current_playing_programs"))) {
				List<Node> lsList = (List<Node>) result.getData();
				if (lsList.size() == 0)
					return;
				dispatchNodeEvent(lsList,
						INodeEventListener.ADD_CURRENT_PLAYING_PROGRAMS);
				dispatchSubscribeEvent(ISubscribeEventListener.RECV_CURRENT_PLAYING_PROGRAMS_LIST);
			} else if (token.getType().equalsIgnoreCase("get_ip_location")) {

				QTLocation location = null;
				if ((result.getData() == null)) {

				} else {
					// A resolved IP location is saved, and then a finer device fix is started
					// through locationPosition.
					location = (QTLocation) result.getData();
					currentLocation = location;
					saveLastAvailableLocation(location);
					locationPosition() ;
				}

			} else if ((dataType.equalsIgnoreCase("current_program_topics"))) {
				List<Node> lsList = (List<Node>) result.getData();
				if ((lsList == null) || ((lsList.size() == 0)))
					return;
				dispatchNodeEvent(lsList,
						INodeEventListener.ADD_CURRENT_PROGRAM_TOPICS);
				dispatchSubscribeEvent(ISubscribeEventListener.RECV_CURRENT_PROGRAM_TOPICS);
			} else if ((dataType.equalsIgnoreCase("get_radio_info"))) {
				List<Node> lsList = (List<Node>) result.getData();
				if (lsList == null)
					return;

			} else if ((dataType.equalsIgnoreCase("get_checkin_status"))) {
				CheckInNode locationNode = (CheckInNode) result.getData();
				if (locationNode == null)
					return;
				dispatchNodeEvent(locationNode,
						INodeEventListener.ADD_CHECK_IN_STATUS);
				dispatchSubscribeEvent(ISubscribeEventListener.RECV_CHECK_IN_STATUS);
			} else if ((dataType.equalsIgnoreCase("activity_list"))) {
				List<Node> lsList = (List<Node>) result.getData();
				if (lsList == null)
					return;
				dispatchNodeEvent(lsList,
						INodeEventListener.ADD_ACTIVITY_LIST);
				dispatchSubscribeEvent(ISubscribeEventListener.RECV_ACTIVITY_LIST);
				activityInfoRT = null;
			}

			else if ((dataType.equalsIgnoreCase("recommend_podcast"))) {

				List<Node> list = (List<Node>) result.getData();

				if (list.size() != 0) {
					HashMap map = (HashMap) param;
					// For example, id "221" equals RECOMMEND_MUSIC and selects the music pair. An
					// id outside the ten listed leaves both types null; the register methods never
					// store a null type, so nothing is delivered.
					String listenerType = null;
					String nodeType = null;
					if (map != null) {
						String id = (String) map.get("id");
						if (id != null) {
							if (id.equalsIgnoreCase(String.valueOf(RECOMMEND_NEWS))) {
								listenerType = ISubscribeEventListener.RECV_RECOMMEND_NEWS_LIST;
								nodeType = INodeEventListener.ADD_RECOMMEND_NEWS_LIST;
							} else if (id.equalsIgnoreCase(String
									.valueOf(RECOMMEND_BROADCASTER))) {
								listenerType = ISubscribeEventListener.RECV_RECOMMEND_BROADCASTER_LIST;
								nodeType = INodeEventListener.ADD_RECOMMEND_BROADCASTER_LIST;
							} else if (id.equalsIgnoreCase(String
									.valueOf(RECOMMEND_BUSINESS))) {
								listenerType = ISubscribeEventListener.RECV_RECOMMEND_BUSINESS_LIST;
								nodeType = INodeEventListener.ADD_RECOMMEND_BUSINESS_LIST;
							} else if (id.equalsIgnoreCase(String
									.valueOf(RECOMMEND_MUSIC))) {
								listenerType = ISubscribeEventListener.RECV_RECOMMEND_MUSIC_LIST;
								nodeType = INodeEventListener.ADD_RECOMMEND_MUSIC_LIST;
							} else if (id.equalsIgnoreCase(String
									.valueOf(RECOMMEND_FEEL))) {
								listenerType = ISubscribeEventListener.RECV_RECOMMEND_FEEL_LIST;
								nodeType = INodeEventListener.ADD_RECOMMEND_FEEL_LIST;
							} else if (id.equalsIgnoreCase(String
									.valueOf(RECOMMEND_AMUSEMENT))) {
								listenerType = ISubscribeEventListener.RECV_RECOMMEND_AMUSEMENT_LIST;
								nodeType = INodeEventListener.ADD_RECOMMEND_AMUSEMENT_LIST;
							} else if (id.equalsIgnoreCase(String
									.valueOf(RECOMMEND_LIFE))) {
								listenerType = ISubscribeEventListener.RECV_RECOMMEND_LIFE_LIST;
								nodeType = INodeEventListener.ADD_RECOMMEND_LIFE_LIST;
							} else if (id.equalsIgnoreCase(String
									.valueOf(RECOMMEND_EDUCATION))) {
								listenerType = ISubscribeEventListener.RECV_RECOMMEND_EDUCATION_LIST;
								nodeType = INodeEventListener.ADD_RECOMMEND_EDUCATION_LIST;
							} else if (id.equalsIgnoreCase(String
									.valueOf(RECOMMEND_TECHNOLOGY))) {
								listenerType = ISubscribeEventListener.RECV_RECOMMEND_TECHNOLOGY_LIST;
								nodeType = INodeEventListener.ADD_RECOMMEND_TECHNOLOGY_LIST;
							} else if (id.equalsIgnoreCase(String
									.valueOf(RECOMMEND_OTHER))) {
								listenerType = ISubscribeEventListener.RECV_RECOMMEND_OTHER_LIST;
								nodeType = INodeEventListener.ADD_RECOMMEND_OTHER_LIST;
							}

						}
					}
					dispatchNodeEvent(list, nodeType);
					dispatchSubscribeEvent(listenerType);
					recommendItemRT = null;

				}
				return;
			} else if (type.equalsIgnoreCase("recommend_for_specific_category")) {
				List<Node> list = (List<Node>) result.getData();
				if (list != null) {
					dispatchNodeEvent(list,
					      INodeEventListener.Add_recommend_for_category);
					dispatchSubscribeEvent(ISubscribeEventListener.Recv_recommend_for_category);
				}
			} else if (type.equalsIgnoreCase("search_virtual")) {
				searchRT = null;
				dispatchSubscribeEvent(ISubscribeEventListener.RECV_SEARCH_RESULT_LIST);
			}else if (type.equalsIgnoreCase("get_new_version_collection")) {
				
				List<Node> list = (List<Node>) result.getData();
				clog("received get_new_version_collection");
				if (list != null) {
					dispatchNodeEvent(list, "get_new_version_collection");
					dispatchSubscribeEvent("get_new_version_collection");
				}
			}

		} else if (result.getCode().equalsIgnoreCase(
				DataError.DATA_304.getCode()))
			this.dispatchSubscribeEvent(recvType(type),
					DataExceptionStatus.Status304);
		else
			this.dispatchSubscribeEvent(recvType(type),
					DataExceptionStatus.Timeout);

	}

	/**
	 * The subscriber type that listeners of a request type register under; a type not listed here
	 * is its own.
	 */
	private static String recvType(String type) {
		// Converts a request type into the key its subscribers registered under. For example,
		// "album_list" gives RECV_ALBUM_LIST, and an unlisted type such as "get_dj_flowers" is
		// returned unchanged.
		switch (type) {
		case "recommend_frontpage": case "new_recommendv2_frontpage":
			return ISubscribeEventListener.RECV_FRONTPAGE_LOADED;
		case "content_category": return ISubscribeEventListener.RECV_CONTENT_CATEGORY;
		case "content_configure": return ISubscribeEventListener.RECV_RECOMMEND_CONFIGURE_LIST;
		case "programs_schedule_by_day": case "virtual_programs_schedule":
			return ISubscribeEventListener.RECV_PROGRAMS_SCHEDULE;
		case "billboard_channel": return ISubscribeEventListener.RECV_BILLBOARD_CHANNELS;
		case "billboard_program": return ISubscribeEventListener.RECV_BILLBOARD_PROGRAMS;
		case "live_category": return ISubscribeEventListener.RECV_LIVE_CATEGORY;
		case "v2_live_category": return ISubscribeEventListener.RECV_LIVE_CATEGORY_V2;
		case "live_sub_category": return ISubscribeEventListener.RECV_SUB_CATEGORY;
		case "get_album_info": case "album_list": return ISubscribeEventListener.RECV_ALBUM_LIST;
		case "get_livechannel_info": case "live_channels":
			return ISubscribeEventListener.RECV_LIVE_CHANNEL_LIST;
		case "get_virtualchannel_info": case "virtual_channels_list": case "more_virtual_channels":
			return ISubscribeEventListener.RECV_VIRTUAL_CHANNEL_LIST;
		case "get_virtualchannel_info_b": return ISubscribeEventListener.RECV_CHANNEL_INFO;
		case "virtual_category_list": return ISubscribeEventListener.RECV_VIRTUAL_CATEGORY_LIST;
		case "virtual_dimension_list": return ISubscribeEventListener.RECV_VIRTUAL_DIMENTION_LIST;
		case "ondemand_program": return ISubscribeEventListener.RECV_ONDEMAND_PROGRAM_LIST;
		case "get_ringtone_list": return ISubscribeEventListener.RECV_RINGTONE_LIST;
		case "recommend_channel": return ISubscribeEventListener.RECV_RECOMMEND_CHANNEL_LIST;
		case "recommend_novel": return ISubscribeEventListener.RECV_RECOMMEND_NOVEL_LIST;
		case "get_current_playing_programs":
			return ISubscribeEventListener.RECV_CURRENT_PLAYING_PROGRAMS_LIST;
		case "current_program_topics": return ISubscribeEventListener.RECV_CURRENT_PROGRAM_TOPICS;
		case "get_checkin_status": return ISubscribeEventListener.RECV_CHECK_IN_STATUS;
		case "activity_list": return ISubscribeEventListener.RECV_ACTIVITY_LIST;
		case "recommend_for_specific_category":
			return ISubscribeEventListener.Recv_recommend_for_category;
		case "search_virtual": return ISubscribeEventListener.RECV_SEARCH_RESULT_LIST;
		default: return type;
		}
	}

	/**
	 * Only moves the update time forward. With a stored 100, a time of 150 is saved and marks the
	 * map dirty, while 90 is ignored.
	 */
	public void putUpdateTime(String program, long time) {
		TimeBean timeBean = mChannelsTiming.get(program);
		if (timeBean == null) {
			log("time bean does not exist. don't put update time");
			return;
		}
		if (timeBean.getUpdateTime() < time) {
			timeBean.setUpdateTime(time);
			log("update latest:" + program + "," + timeBean);
			this.mNeedWrite = true;
		} else {
			log("small time. dont' put update time");
		}
	}

	/**
	 * Duplicates are detected by identity, so registering the same object twice for a type has no
	 * effect.
	 */
	public synchronized void registerNodeEventListener(INodeEventListener listener,
			String type) {
		if ((listener == null) || (type == null))
			return;
		if (this.mapNodeEventListeners.containsKey(type)) {
			List<INodeEventListener> listeners = this.mapNodeEventListeners
					.get(type);
			for (int i = 0; i < listeners.size(); i++)
				if (listeners.get(i) == listener)
					return;
			this.mapNodeEventListeners.get(type).add(listener);
		} else {
			List<INodeEventListener> listNodeListener = new ArrayList<INodeEventListener>();
			listNodeListener.add(listener);
			this.mapNodeEventListeners.put(type, listNodeListener);
		}

	}

	/**
	 * Duplicates are allowed. Entries are removed after the next dispatch of the type (except
	 * "RUIU"), so callers register again with each request.
	 */
	public synchronized void registerSubscribeEventListener(
			ISubscribeEventListener listener, String type) {
		if ((listener == null) || (type == null)) {
			return;
		}
		if (this.mapSubscribeEventListeners.containsKey(type)) {
			this.mapSubscribeEventListeners.get(type)
					.add(listener);
		} else {
			List<ISubscribeEventListener> listSubListener = new ArrayList<ISubscribeEventListener>();
			listSubListener.add(listener);
			this.mapSubscribeEventListeners.put(type, listSubListener);
		}
	}


	/**
	 * Held through a WeakReference; dispatchViewTimeEvent calls the listener on every view-time
	 * change.
	 */
	public void registerViewTime(ISubscribeEventListener listener){
		viewTimeListener.add((new WeakReference<InfoManager.ISubscribeEventListener>(listener)));
	}
	/**
	 * Marks the map dirty only if the program had an entry.
	 */
	public void removeTime(String program) {

		TimeBean timeBean = mChannelsTiming.remove(program);
		if (timeBean != null) {
			this.mNeedWrite = true;
			log("remove:" + program + "," + timeBean);
		}
	}

	/**
	 * Saves the data centers to the database, then drops every registered listener.
	 */
	public void reset() {
		if (mRootNode != null) {
		}
		mDataCenter.saveToDB();
		this.clearAllRegisterListeners();
		this.unBindService();
	}

	public RootNode root() {
		return mRootNode;
	}
	public boolean saveBattery(){
		if(mContext==null)
			return false;
		return SharedCfg.getInstance().getSaveBattery();
	}

	/**
	 * mTimingDB is created in initInfoTree, which must have run before a write is attempted.
	 */
	public void saveChannelsTime() {
		if (this.mNeedWrite) {
			mTimingDB.save(mChannelsTiming);
			this.mNeedWrite = false;
		}
	}

	/**
	 * Broadcasts one key/value extra under the UPDATE_PLAY_INFO_ action; it needs a context and a
	 * key.
	 */
	public void sendPlayList(String key, String value) {

		if ((mContext != null) && (key != null)) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.UPDATE_PLAY_INFO_");
			intent.putExtra(key, value);
			this.mContext.sendBroadcast(intent);
		}
	}

	/**
	 * A change restarts playback except between two modes the current network treats alike: SMART
	 * and HIGH_QUALITY on Wi-Fi, SMART and LOW_QUALITY otherwise. For example, switching
	 * LOW_QUALITY to SMART on Wi-Fi restarts playback. The setting is saved and a toast shown even
	 * when nothing changed.
	 */
	public void setAudioQualitySetting(
			InfoManager.AUDIO_QUALITY_MODE qualityMode) {
		boolean hasSwitched = false;
		if (mAudioQualitySetting != qualityMode.ordinal()) {
			hasSwitched = true;
			if (hasWifi()) {
				if ((mAudioQualitySetting == AUDIO_QUALITY_MODE.HIGH_QUALITY
						.ordinal() && qualityMode == AUDIO_QUALITY_MODE.SMART)
						|| (mAudioQualitySetting == AUDIO_QUALITY_MODE.SMART
								.ordinal() && qualityMode == AUDIO_QUALITY_MODE.HIGH_QUALITY)) {
					hasSwitched = false;
				}
			} else if ((mAudioQualitySetting == AUDIO_QUALITY_MODE.LOW_QUALITY
					.ordinal() && qualityMode == AUDIO_QUALITY_MODE.SMART)
					|| (mAudioQualitySetting == AUDIO_QUALITY_MODE.SMART
							.ordinal() && qualityMode == AUDIO_QUALITY_MODE.LOW_QUALITY)) {
				hasSwitched = false;
			}
		}

		this.mAudioQualitySetting = qualityMode.ordinal();
		SharedCfg.getInstance().setAudioQualitySetting(
				this.mAudioQualitySetting);

		String displayMsg = null;
		if (qualityMode == AUDIO_QUALITY_MODE.SMART) {
			displayMsg = "己切换至智能模式";
		} else if (qualityMode == AUDIO_QUALITY_MODE.HIGH_QUALITY) {
			displayMsg = "己切换至高音质模式";
		} else if (qualityMode == AUDIO_QUALITY_MODE.LOW_QUALITY) {
			displayMsg = "己切换至流畅模式";
		}
		if (displayMsg != null) {
			Toast.makeText(mContext, displayMsg, Toast.LENGTH_LONG).show();

		}
		if (hasSwitched) {
			// Playback restarts on the current node so the new quality takes effect.
			if (PlayerAgent.getInstance().isPlaying()) {
				Node n = InfoManager.getInstance().root()
						.getCurrentPlayingNode();
				PlayerAgent.getInstance().stop();
				PlayerAgent.getInstance().play(n);
			}
		}
	}

	/**
	 * Saved every time; an analytics event is recorded only when the option is turned on.
	 */
	public void setAutoPlayAfterStart(boolean autoPlayfter) {
		SharedCfg.getInstance().setAutoPlayAfterStart(autoPlayfter);
		if (autoPlayfter)
			MobclickAgent.onEvent(mContext, "setAutoPlayAfterStart", "true");
	}

	public void setAutoSeek(boolean autoSeek) {
		// Ignored until setContext has been called, like most of the setters below that persist to
		// SharedCfg.
		if (this.mContext == null)
			return;
		this.mAutoSeek = autoSeek;
		SharedCfg.getInstance().setAutoSeek(mAutoSeek);
	}

	public void setContext(Context context) {
		this.mContext = context;

	}

	public void setCurrLiveRoomId(String roomId) {
		this.currLiveRoomId = roomId;
	}

	public void setDJFlowersByUserId(String userId, int number) {
		if ((userId == null) || (number <= 0))
			return;
		HashMap headers = new HashMap();
		headers.put("id", userId);
		headers.put("diggcount", number);
		DataManager.getInstance().getData("set_dj_flowers", this, headers);
		return;

	}

	public void setDeviceId(String string) {
		this.mDeviceId = string;
	}

	public void setEnableAudioTips(String audioTips) {
		if (this.mContext == null)
			return;
		this.mEnableAudioTips = audioTips;
		SharedCfg.getInstance().setEnableAudioTips(mEnableAudioTips);
	}

	public void setEnableAutoSeek(boolean enable) {
		if (this.mContext == null)
			return;
		this.mEnableSeek = enable;
		SharedCfg.getInstance().setEnableAutoSeek(mEnableSeek);
	}

	public void setEnableBillboard(boolean enable) {
	}

	public void setEnableMediaControll(boolean enable) {
		if (this.mContext == null)
			return;
		SharedCfg.getInstance().setEnableMediaControll(enable);
		GlobalCfg.getInstance(this.mContext).setMediaControll(enable);
	}

	/**
	 * Enabling mobile network also turns on the mobile alert; disabling it leaves the alert
	 * setting alone.
	 */
	public void setEnableMobileNetwork(boolean enable) {
		if (this.mContext == null)
			return;
		this.mEnableMobileNetwork = enable;

		SharedCfg.getInstance().setEnableMobileNetwork(mEnableMobileNetwork);
		if (enable)
			setMobileAlert(mEnableMobileNetwork);
	}

	public void setEnableNewCDN(boolean enable) {
		this.mEnableNewCDN = enable;
	}

	public void setEnableSubNotification(boolean mEnableSubNotification) {
		if (this.mContext == null)
			return;
		this.mEnableSubNotification = mEnableSubNotification;
		SharedCfg.getInstance().setEnableSubNotification(
				this.mEnableSubNotification);
	}

	public void setFirstPageIsPlayView(boolean mFirstPagetIsPlayView) {
		this.mFirstPagetIsPlayView = mFirstPagetIsPlayView;
	}

	/**
	 * Turning locating off also clears the target id; turning it on keeps any id set earlier.
	 */
	public void setLocateAlbum(boolean setLocate) {
		enableLocateAlbum = setLocate;
		if (!setLocate) {
			locateAlbumId = null;
		}
	}

	public void setLocateAlbumId(String albumId) {
		locateAlbumId = albumId;
	}

	public void setLocateChannel(boolean setLocate) {
		this.enableLocateChannel = setLocate;
		if (!setLocate)
			locateChannelId = null;
	}

	public void setLocateChannelId(String channelId) {
		this.locateChannelId = channelId;
	}

	public void setMaxWordsInLiveRoom(int mMaxWordsInLiveRoom) {
		this.mMaxWordsInLiveRoom = mMaxWordsInLiveRoom;
	}

	// 设置是否自动检测网络
	public void setMobileAlert(boolean alert) {
		if (this.mContext == null)
			return;
		this.mMobileAlert = alert;
		SharedCfg.getInstance().setMobileAlert(mMobileAlert);
	}

	public void setMobilePlay(boolean mobilePlay) {
		if (this.mContext == null)
			return;
		this.mMobilePlay = mobilePlay;
		SharedCfg.getInstance().setMobilePlayOrStop(this.mMobilePlay);
	}

	public void setNavigation(boolean enable) {
		if (this.mContext == null)
			return;
		this.mEnableNavigation = enable;
		SharedCfg.getInstance().setEnableNavigation(mEnableNavigation);
	}

	public void setNewCDN(String newCDN) {
		// Without a context, or when the value matches ignoring case, nothing is saved.
		if ((this.mContext == null)
				|| (this.mNewCDN.equalsIgnoreCase(newCDN))) {
			return;
		} else {
			this.mNewCDN = newCDN;
			SharedCfg.getInstance().setNewCDN(mNewCDN);
		}
	}

	public void setPushSwitch(boolean enable) {
		GlobalCfg.getInstance(this.getContext()).setPushSwitch(enable);
	}

	public void setRecPage(boolean enable) {
		if (this.mContext == null)
			return;
		this.mEnableRecPage = enable;
		SharedCfg.getInstance().setEnableRecPage(mEnableRecPage);
	}

	// 是否显示2G/3G 网络
	public void setShowMobileNetworkSetting(
			boolean show) {
		// The setting is inverted: showing it disables mobile network use, and hiding it enables
		// it. mSettingMobileNetwork is set even when setEnableMobileNetwork ignores the call for
		// lack of a context.
		this.mSettingMobileNetwork = show;
		if (!mSettingMobileNetwork) {
			setEnableMobileNetwork(true);
			return;
		} else {
			setEnableMobileNetwork(false);
		}

	}

	public void setUseIpInMedia(boolean useIpInMedia) {
		this.mUseIpInMedia = useIpInMedia;
	}

	public void setUsedOnlyInWifi(boolean onlyInWifi) {
		SharedCfg.getInstance().setOnlyUsedInWifi(onlyInWifi);
		this.mUsedOnlyInWifi = onlyInWifi;
	}

	/**
	 * Starts a device fix and an IP lookup together; both report back through onEvent and
	 * onRecvResult.
	 */
	public void startLocate() {
		if (mContext != null) {
			myLocation = new MyLocation(mContext);
			myLocation.setEventHandler(this);
			myLocation.startLocate();
			
			cLocationRT = DataManager.getInstance().getData(
					"get_ip_location", this, null);
			
		}
	}

	/**
	 * Only loads the ringtone list, with no subscriber.
	 */
	public void startMain(Context context) {
		loadRingToneList(null);
	}

	public void startNotificationInQuit() {
		if (mContext != null) {
			mContext.startService(new Intent(mContext, NotificationService.class));
		}
	}

	/**
	 * Detaches the handler before dropping the reference, so a late fix no longer reaches this
	 * object.
	 */
	public void stopLocate() {
		if (myLocation != null) {
			myLocation.stopLocate();
			myLocation.setEventHandler(null);
			myLocation = null;
		}

	}

	/**
	 * Removes only the first identical entry.
	 */
	public synchronized void unRegisterNodeEventListener(String type,
			INodeEventListener listener) {
		if ((listener == null)
				|| (!mapNodeEventListeners.containsKey(type))) {
			return;
		}
		List<INodeEventListener> listeners = mapNodeEventListeners.get(type);
		if (listeners == null)
			return;
		for (int i = 0; i < listeners.size(); i++)
			if (listeners.get(i) == listener) {
				listeners.remove(i);
				break;
			}
	}

	/**
	 * remove is called on the list rather than the iterator, and the break right after it keeps
	 * the iterator from being advanced over the changed list.
	 */
	public void unregisterViewTime(ISubscribeEventListener listener){
		Iterator<WeakReference<ISubscribeEventListener>> iterator=viewTimeListener.iterator();
		while(iterator.hasNext()){
			WeakReference<ISubscribeEventListener> weakReference=iterator.next();
			if(weakReference.get()!=null&&weakReference.get()==listener){
				viewTimeListener.remove(weakReference);
				break;
			}
		}
	}
	
	/**
	 * The view time only moves forward and is capped at the update time. With view 100 and update
	 * 150, a new time of 200 stores 150, while 90 is ignored.
	 */
	public void updateViewTime(String program, long newTime) {
		TimeBean timeBean = mChannelsTiming.get(program);
		if (timeBean == null) {
			log("[updateViewTime]time bean does not exist. don't put view time");
			return;
		}
		if (timeBean.getViewTime() < newTime) {
			timeBean.setViewTime(newTime>timeBean.getUpdateTime()?timeBean.getUpdateTime():newTime);
			log("[updateViewTime]update view:" + program + "," + timeBean);
			this.mNeedWrite = true;
			dispatchViewTimeEvent();
		} else {
			log("[updateViewTime]small time. dont' put view time");
		}
	}

	/**
	 * True only on a connected non-Wi-Fi network while mobile network use is enabled.
	 */
	public boolean useMobileNetwork() {
		boolean rt = true;
		int nt = getNetWorkType();
		if ((nt == ConnectivityManager.TYPE_WIFI) || (nt == -1))
			return false;
		if (!this.getEnableMobileNetwork()) {
			return false;
		}
		return rt;
	}
}
