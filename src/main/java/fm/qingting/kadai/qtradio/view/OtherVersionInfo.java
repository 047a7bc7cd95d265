/*
 * Keeps one shared registry of sibling app versions offered for download: a recommended banner
 * entry, a list of the other entries, and a map from display name to package state (installed, APK
 * downloaded to external storage, or clear). loadOtherVersionList first fills the lists from a
 * comma-separated string cached in SharedCfg, then requests a server list whose successful result
 * replaces them through setOtherVersionInfo(Context, List). setVersionPackageState recomputes the
 * states by querying launcher activities and parsing APK files, and can notify registered
 * listeners. Other methods start a download through the root download node, offer a downloaded APK
 * for install, or launch an installed package, all using the context held by InfoManager.
 */
package fm.qingting.kadai.qtradio.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import fm.qingting.framework.data.DataManager;
import fm.qingting.framework.data.IResultRecvHandler;
import fm.qingting.framework.data.IResultToken;
import fm.qingting.framework.data.Result;
import fm.qingting.kadai.qtradio.AppInstallReceiver;
import fm.qingting.kadai.qtradio.model.InfoManager;
import fm.qingting.kadai.qtradio.model.SharedCfg;
import fm.qingting.zaojiaozimu.qtradio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A single-constant enum, so INSTANCE is the one holder of the lists and the state map that every
 * caller shares.
 */
public enum OtherVersionInfo {
	INSTANCE;

	public static final boolean DOWNLOADINAPP = true;

	/**
	 * getPackageState never returns UNDEF: this class only ever stores INSTALLED, DOWNLOADED or
	 * CLEAR, and unknown keys read as CLEAR.
	 */
	public static final int PACKAGESTATE_UNDEF = -1;
	public static final int PACKAGESTATE_INSTALLED = 0;
	public static final int PACKAGESTATE_DOWNLOADED = 1;
	public static final int PACKAGESTATE_CLEAR = 2;

	/**
	 * The main app is tracked under this display name. setVersionPackageState records its state on
	 * every run, whatever entries the server sent.
	 */
	public static final String MAINVERSIONNAME = "蜻蜓FM";
	public static final String MAINVERSIONSUBNAME = "qingting.fm.apk";
	public static final String MAINVERSIONPACKAGENAME = "fm.qingting.qtradio";

	/**
	 * Combined by getApkDir into <external storage>/Download/QtApkFiles.
	 */
	private static final String APK_FOLDER = "QtApkFiles";
	private static final String APP_FOLDER = "Download";

	/**
	 * Keyed by VersionInfo.name, not by package name, so two entries with the same name share one
	 * state.
	 */
	private HashMap<String, Integer> mPackageState = new HashMap<String, Integer>();
	private List<VersionInfo> mInfos = new ArrayList<VersionInfo>();
	/**
	 * Removed from mInfos when chosen, so it never appears in getOtherVersionInfos.
	 */
	private VersionInfo mRecommendVersionInfo;
	/**
	 * Created on the first addPackageChangeListener and null until then, which is why every use
	 * checks for null.
	 */
	private List<AppInstallReceiver.OnPackageChangeListener> mChangeListeners;

	public void addPackageChangeListener(AppInstallReceiver.OnPackageChangeListener listener) {
		if (mChangeListeners == null) {
			mChangeListeners = new ArrayList<AppInstallReceiver.OnPackageChangeListener>();
		}
		mChangeListeners.add(listener);
	}

	/**
	 * A null url falls back to the banner entry's url. If both are null, no download is started.
	 */
	public void downloadOtherVersion(Context context, String name, String url) {
		if (url == null) {
			if (mRecommendVersionInfo != null) {
				url = mRecommendVersionInfo.url;
			}
		}
		if (url != null) {
			InfoManager.getInstance().root().mOvDownloadNode.startDownload(name, url);
		}
	}

	public VersionInfo getBannerVersionInfo() {
		return mRecommendVersionInfo;
	}

	public List<VersionInfo> getOtherVersionInfos() {
		return mInfos;
	}

	/**
	 * A null key or one never recorded yields CLEAR, so the button shows a download face for
	 * unknown entries.
	 */
	public int getPackageState(String key) {
		if (key != null && mPackageState != null && mPackageState.containsKey(key)) {
			return mPackageState.get(key);
		} else {
			return PACKAGESTATE_CLEAR;
		}
	}

	public boolean isBannerVersion(String subName) {
		if (mRecommendVersionInfo == null) {
			return false;
		}
		return TextUtils.equals(subName, mRecommendVersionInfo.getSubName());
	}

	/**
	 * installApkByPath uses this to accept an archive only when its package matches the banner or
	 * one of the listed entries.
	 */
	public boolean isOurPackage(String packageName) {
		if (mRecommendVersionInfo != null) {
			if (TextUtils.equals(packageName, mRecommendVersionInfo.packageName)) {
				return true;
			}
		}
		if (mInfos != null && mInfos.size() != 0) {
			for (int i = 0; i < mInfos.size(); i++) {
				if (TextUtils.equals(mInfos.get(i).packageName, packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The server key is the text between "fm.qingting." (12 chars) and the last dot. For example,
	 * "fm.qingting.zaojiaozimu.qtradio" has its last dot at index 23, giving substring(12, 23) =
	 * "zaojiaozimu". If the last dot is at index 12 or earlier, "morenxiazai" is used.
	 */
	public void loadOtherVersionList(final Context context) {
		String str = context.getPackageName();
		int prefixLength = "fm.qingting.".length();
		int pos = str.lastIndexOf(".");
		String suffix = null;
		if (pos > prefixLength) {
			suffix = str.substring(prefixLength, pos);
		}
		if (suffix == null) {
			suffix = "morenxiazai";
		}
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("packagename", suffix);
		IResultRecvHandler handler = new IResultRecvHandler() {
			@Override
			public void onRecvResult(Result result, Object sender, IResultToken token, Object param) {
				// A failed or empty result does nothing, so the entries loaded by useDefault stay
				// in place.
				if (token.getType().equalsIgnoreCase("get_otherversion_list_v2")) {
					if (result != null && result.getSuccess()) {
						Object data = result.getData();
						if (data != null) {
							List<VersionInfo> versions = (List<VersionInfo>) data;
							OtherVersionInfo.INSTANCE.setOtherVersionInfo(InfoManager.getInstance().getContext(), versions);
						}
					}
				}
			}
		};
		// The cached entries are applied first, so the lists are filled even if the request fails.
		useDefault();
		DataManager.getInstance().getData("get_otherversion_list_v2", handler, parameters);
	}

	public void removeListener(AppInstallReceiver.OnPackageChangeListener listener) {
		if (mChangeListeners != null) {
			mChangeListeners.remove(listener);
		}
	}

	/**
	 * Reads the string as triples of name, url and banner. A trailing group of one or two fields
	 * is dropped. For example, "A,u1,b1,B,u2,b2,C" keeps A and B. A becomes the banner, and mInfos
	 * becomes [B]. If no entry survives, the previous banner is kept.
	 */
	public void setOtherVersionInfo(Context context, String info) {
		String[] pack = TextUtils.split(info, ",");
		if (pack == null)
			return;
		String appName = context.getString(R.string.app_name);
		String packageName = context.getPackageName();
		// entries come in triples: name, url, banner
		mInfos.clear();
		for (int i = 0; i < pack.length; i += 3) {
			if (i + 2 < pack.length) {
				String name = pack[i];
				String url = pack[i + 1];
				String banner = pack[i + 2];
				// Entries named like this app, or whose packageName (as VersionInfo derives it)
				// equals this app's package, are skipped so the app never offers itself.
				if (!TextUtils.equals(appName, name)) {
					VersionInfo version = new VersionInfo(name, url, banner, null, null);
					if (!TextUtils.equals(packageName, version.packageName))
						mInfos.add(version);
				}
			}
		}
		if (mInfos.size() > 0) {
			mRecommendVersionInfo = mInfos.remove(0);
		}
		// States are computed after the banner is removed from mInfos, so the banner is checked
		// through mRecommendVersionInfo.
		setVersionPackageState(false);
	}

	/**
	 * An empty list leaves the entries, banner and states unchanged.
	 */
	public void setOtherVersionInfo(Context context, List<VersionInfo> infos) {
		if (infos.size() > 0) {
			this.mInfos.clear();
			String appName = context.getString(R.string.app_name);
			String packageName = context.getPackageName();
			for (int i = 0; i < infos.size(); i++) {
				VersionInfo version = infos.get(i);
				if (!TextUtils.equals(appName, version.name) && !TextUtils.equals(packageName, version.packageName)) {
					mInfos.add(version);
				}
			}
			// This must run before pickBanner, which skips entries already marked INSTALLED. The
			// new candidates are still in mInfos at this point, so their states are fresh.
			setVersionPackageState(false);
			pickBanner();
			if (mInfos.size() > 0) {
				mRecommendVersionInfo = mInfos.remove(0);
			}
		}
	}

	/**
	 * For each tracked item the state is INSTALLED if a launcher activity of its package exists,
	 * else DOWNLOADED if a parseable APK named getSubName() is in the APK folder, else CLEAR. Keys
	 * are never removed. Nothing is computed while InfoManager has no context.
	 */
	public void setVersionPackageState(boolean shouldNotify) {
		Context context = InfoManager.getInstance().getContext();
		if (context != null) {
			if (hasInstalled(MAINVERSIONPACKAGENAME)) {
				mPackageState.put(MAINVERSIONNAME, PACKAGESTATE_INSTALLED);
			} else {
				if (existsInFileSystem(MAINVERSIONSUBNAME)) {
					mPackageState.put(MAINVERSIONNAME, PACKAGESTATE_DOWNLOADED);
				} else {
					mPackageState.put(MAINVERSIONNAME, PACKAGESTATE_CLEAR);
				}
			}
			if (mRecommendVersionInfo != null) {
				String pkgName = mRecommendVersionInfo.packageName;
				if (hasInstalled(pkgName)) {
					mPackageState.put(mRecommendVersionInfo.name, PACKAGESTATE_INSTALLED);
				} else {
					String subName = mRecommendVersionInfo.getSubName();
					if (existsInFileSystem(subName)) {
						mPackageState.put(mRecommendVersionInfo.name, PACKAGESTATE_DOWNLOADED);
					} else {
						mPackageState.put(mRecommendVersionInfo.name, PACKAGESTATE_CLEAR);
					}
				}
			}
			if (mInfos != null && mInfos.size() != 0) {
				for (int i = 0; i < mInfos.size(); i++) {
					VersionInfo info = mInfos.get(i);
					String pkgName = info.packageName;
					if (hasInstalled(pkgName)) {
						mPackageState.put(info.name, PACKAGESTATE_INSTALLED);
					} else {
						String subName = info.getSubName();
						if (existsInFileSystem(subName)) {
							mPackageState.put(info.name, PACKAGESTATE_DOWNLOADED);
						} else {
							mPackageState.put(info.name, PACKAGESTATE_CLEAR);
						}
					}
				}
				// Listeners are only notified when asked and when mInfos is non-empty. A change to
				// the banner or main version alone sends no notice.
				if (shouldNotify && mChangeListeners != null) {
					int length = mChangeListeners.size();
					for (int i = 0; i < length; i++) {
						mChangeListeners.get(i).onPackageChanged();
					}
				}
			}
		}
	}

	/**
	 * The file must exist and PackageManager must parse it as an archive. A partial or corrupt
	 * download therefore counts as absent.
	 */
	public static boolean existsInFileSystem(String subName) {
		File fileFolder = getApkDir();
		File desFile = new File(fileFolder, subName);
		if (desFile.exists() && desFile.isFile()) {
			PackageManager pm = InfoManager.getInstance().getContext().getPackageManager();
			String archiveFilePath = desFile.getPath();
			PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
			if (info != null)
				return true;
		}
		return false;
	}

	/**
	 * Only builds the path. The folder is not created here.
	 */
	public static File getApkDir() {
		File folderfile = new File(Environment.getExternalStorageDirectory() + File.separator + APP_FOLDER + File.separator + APK_FOLDER);
		return folderfile;
	}

	/**
	 * Only launcher-visible activities are checked, so a package without a launcher activity
	 * counts as not installed.
	 */
	public static boolean hasInstalled(String packageName) {
		PackageManager pm = InfoManager.getInstance().getContext().getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> ryList = pm.queryIntentActivities(mainIntent, PackageManager.GET_ACTIVITIES);
		for (int i = 0; i < ryList.size(); i++) {
			ResolveInfo info = ryList.get(i);
			String PackageName = info.activityInfo.packageName;
			if (TextUtils.equals(PackageName, packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null or empty name, or a missing APK folder, does nothing.
	 */
	public static void installApkByName(String subName) {
		if (subName != null && !subName.equalsIgnoreCase("")) {
			File fileFolder = getApkDir();
			if (fileFolder.exists() && fileFolder.isDirectory()) {
				File desFile = new File(fileFolder, subName);
				installApkByPath(desFile);
			}
		}
	}

	/** Offers the file for install only if it is the package of one of the apps offered. */
	public static void installApkByPath(File pathName) {
		if (pathName == null)
			return;
		if (pathName.isFile()) {
			PackageInfo archive = InfoManager.getInstance().getContext().getPackageManager()
					.getPackageArchiveInfo(pathName.getPath(), 0);
			// The package name comes from the archive itself, not from the file name, so a renamed
			// file is still recognised.
			if (archive == null || !INSTANCE.isOurPackage(archive.packageName))
				return;
			Intent intent = new Intent();
			// NEW_TASK is needed because the InfoManager context may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(pathName), "application/vnd.android.package-archive");
			InfoManager.getInstance().getContext().startActivity(intent);
		}
	}

	public static boolean isMainVersion(String subName) {
		return TextUtils.equals(subName, MAINVERSIONSUBNAME);
	}

	/**
	 * A package with no launch intent does nothing, and any exception from the lookup or launch is
	 * swallowed.
	 */
	public static void openActivity(String packageName) {
		PackageManager pm = InfoManager.getInstance().getContext().getPackageManager();
		try {
			Intent mainIntent = pm.getLaunchIntentForPackage(packageName);
			if (mainIntent != null) {
				InfoManager.getInstance().getContext().startActivity(mainIntent);
			}
		} catch (Exception e) {

		}
	}

	// Moves the first not-installed entry with a banner (among the first three) to the front.
	private String pickBanner() {
		// Both branches scan the first min(size, 3) entries. For example, given [X installed with
		// banner, Y not installed with banner, Z], Y moves to index 0, and the caller then takes
		// it as the banner. If none qualifies, the order is unchanged and the first entry is used.
		if (mInfos == null || mInfos.size() == 0) {
			return null;
		}
		String banner = null;
		int cap = 3;
		if (mInfos.size() < cap) {
			for (int i = 0; i < mInfos.size(); i++) {
				VersionInfo info = mInfos.get(i);
				if (getPackageState(info.name) != OtherVersionInfo.PACKAGESTATE_INSTALLED) {
					if (info.mBanner != null && info.mBanner.length() > 0) {
						banner = info.url;
						if (i > 0) {
							info = mInfos.remove(i);
							mInfos.add(0, info);
						}
						break;
					}
				}
			}
			if (banner == null) {
				banner = mInfos.get(0).url;
			}
		} else {
			for (int i = 0; i < 3; i++) {
				VersionInfo info = mInfos.get(i);
				if (getPackageState(info.name) != OtherVersionInfo.PACKAGESTATE_INSTALLED) {
					if (info.mBanner != null && info.mBanner.length() > 0) {
						banner = info.url;
						if (i > 0) {
							info = mInfos.remove(i);
							mInfos.add(0, info);
						}
						break;
					}
				}
			}
			if (banner == null) {
				banner = mInfos.get(0).url;
			}
		}
		return banner;
	}

	private void useDefault() {
		// The cached string goes through the string overload, which clears mInfos first.
		String versionInfo = SharedCfg.getInstance().getVersionInfo();
		OtherVersionInfo.INSTANCE.setOtherVersionInfo(InfoManager.getInstance().getContext(), versionInfo);
	}
}
