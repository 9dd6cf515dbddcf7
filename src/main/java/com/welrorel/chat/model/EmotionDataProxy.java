/*
 * Keeps the catalog of emotion packages for chat: packages bundled in assets are parsed when the
 * proxy registers, and packages from server JSON are added through setEmotionDetails, skipping any
 * id already present. The paging helpers map the package list onto a ViewPager that shows 12
 * emotions per page, either over every package or only the usable ones. displayApng and
 * downloadPackage fetch missing files on background tasks. They track work in progress in two
 * shared collections and report changes through UI notifications. Installed state is stored per
 * package in SharedPreferences, and startInit copies only the asset items that parseMeta put into
 * emotionItemMap.
 */
package com.welrorel.chat.model;

import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ImageView;

import com.github.lorronix.apngview.ApngDrawable;
import com.github.lorronix.apngview.ApngImageLoader;
import com.github.lorronix.apngview.assist.MyApngHelper;
import com.welrorel.chat.emotion.EmotionItem;
import com.welrorel.chat.emotion.EmotionPackage;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.R;
import com.welrorel.host.model.picture.ImageDownloader;
import com.welrorel.login.model.SettingExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class EmotionDataProxy extends Proxy {

	public static final String NAME = "EmotionDataProxy";

	/**
	 * Ordered list of packages; its order sets both the tab order and the page order used by the
	 * paging helpers.
	 */
	private ArrayList<EmotionPackage> emotionPackages = new ArrayList<>();
	/**
	 * Keyed by "packageName/key". Only parseMeta fills it, so it holds only bundled asset items;
	 * displayApng uses membership here to choose the assets branch.
	 */
	private HashMap<String, EmotionItem> emotionItemMap = new HashMap<>();

	private EmotionPackage selectedEmotionPackage;
	private String emotionDetails;

	/**
	 * Work queue that startInit fills and its three worker tasks drain.
	 */
	private Queue<String> initKeys = new LinkedList<>();
	/**
	 * Static, so startInit's copy work runs at most once per process, no matter how many instances
	 * exist.
	 */
	private static boolean initRunning = false;

	/**
	 * Running maxima filled only by getEmotionPageCount. They only grow and are never reset here.
	 */
	private int maxIndicatorCount = 0;
	private int maxIndicatorCount_downloaded = 0;

	/**
	 * Holds "packageName/key" for each single APNG being downloaded by displayApng, so repeated
	 * calls start only one task.
	 */
	private HashSet<String> downloadingAPNGS = new HashSet<>();
	/**
	 * Maps a package id to its download percentage while downloadPackage runs. The entry is
	 * removed on success or on giving up.
	 */
	private HashMap<String, Integer> downloadingEmotionPackages = new HashMap<>();


	public EmotionDataProxy() {
		super(NAME, null);
	}

	public static void register() {
		MyFacade.get().registerProxy(new EmotionDataProxy());
	}
	/**
	 * Registers the proxy lazily on first use, which triggers onRegister and its asset parsing
	 * before the proxy is returned.
	 */
	public static EmotionDataProxy get() {
		if ( !MyFacade.get().hasProxy(NAME) ) {
			register();
		}
		return (EmotionDataProxy) MyFacade.get().retrieveProxy(NAME);
	}

	/**
	 * 先解析assets中自带的表情包，再在后台线程从服务器拉取表情包数据
	 */
	@Override
	public void onRegister() {
		parseMeta("afs_a_boy_apng/meta.json");
		parseMeta("afs_a_girl_apng/meta.json");

		// Runs the server pull off the calling thread; the bundled packages parsed above are
		// already in the list before it starts.
		x.task().run(new Runnable() {
			@Override
			public void run() {
				SettingExtractor.register();
				SettingExtractor.get().pullEmotionDetailsFromServer();
			}
		});

		super.onRegister();
	}

	public String getEmotionDetails() {
		return emotionDetails;
	}

	/**
	 * 解析服务器返回的数据，并生成相对应的EmotionPackage和EmotionItem对象
	 *
	 * @param emotionDetails
	 */
	public void setEmotionDetails(String emotionDetails) {
		// The raw string is kept even if parsing below fails partway; packages added before a
		// JSONException stay in the list.
		this.emotionDetails = emotionDetails;

		try {
			JSONArray srcArray = new JSONArray(emotionDetails);
			int scrLength = srcArray.length();
			for ( int i=0; i<scrLength; i++ ) {
				JSONObject packageObject = srcArray.getJSONObject(i);
				String packageNameZH = packageObject.getString("name_zh");
				String packageName = packageObject.getString("name");
				String packageDescZH = packageObject.getString("description_zh");
				String packageDesc = packageObject.getString("description");
				String packageID = packageObject.getString("id");
				// Ids, package names and keys become path segments in the download and storage
				// paths, so entries that fail the check are skipped.
				if ( !isPlainFileName(packageID) ) {
					continue;
				}
				JSONArray imagesArray = packageObject.getJSONArray("images");
				int imagesLength = imagesArray.length();
				EmotionPackage emotionPackage = null;

				// An id already in the list, including a bundled one from parseMeta, keeps its
				// existing entry, and the server data for it is ignored.
				boolean alreadyInMap = false;
				for ( int j=0; j < emotionPackages.size(); j++ ) {
					if ( emotionPackages.get(j).id.equals(packageID) ) {
						alreadyInMap = true;
						break;
					}
				}
				if ( !alreadyInMap ) {
					emotionPackage = new EmotionPackage();
					emotionPackage.name = packageName;
					emotionPackage.name_zh = packageNameZH;
					emotionPackage.description = packageDesc;
					emotionPackage.description_zh = packageDescZH;
					emotionPackage.id = packageID;
					emotionPackage.inAssets = false;
					emotionPackage.previewPath =
							MyApngHelper.getInstance().getApngPackagePreviewFile(packageID).getAbsolutePath();
					for ( int j=0; j<imagesLength; j++ ) {
						JSONObject imageObject = imagesArray.getJSONObject(j);
						String imagePackageName= imageObject.getString("package");
						String imageType = imageObject.getString("type");
						String imageName = imageObject.getString("name");
						String imageNameZH = imageObject.getString("name_zh");
						String imageKey = imageObject.getString("key");
						// Only this single image is dropped, and the package is still added with
						// the remaining items.
						if ( !isPlainFileName(imagePackageName) || !isPlainFileName(imageKey) ) {
							continue;
						}
						EmotionItem emotionItem = new EmotionItem();
						emotionItem.key = imageKey;
						emotionItem.name = imageName;
						emotionItem.name_zh = imageNameZH;
						emotionItem.packageName = imagePackageName;
						emotionItem.type = imageType;
						emotionItem.inAssets = false;
						emotionItem.previewPath = MyApngHelper.getInstance().getApngPreviewFile(imagePackageName, imageKey).getAbsolutePath();
						emotionItem.path = MyApngHelper.getInstance().getApngFile(imagePackageName, imageKey).getAbsolutePath();
						// Server items are not put into emotionItemMap, so startInit never copies
						// them and displayApng looks them up on disk instead.
						emotionPackage.items.add(emotionItem);
					}
					emotionPackage.emotionCount = emotionPackage.items.size();
					// Ceiling division by 12 emotions per page: for example, 25 items gives 25/12
					// = 2, plus 1 for the remainder, so 3 pages.
					emotionPackage.pageCount = emotionPackage.emotionCount / 12 + (emotionPackage.emotionCount % 12 == 0 ? 0 : 1);
					emotionPackages.add(emotionPackage);
				}
			}
		} catch ( JSONException e ) {
			LogUtil.e(e.getMessage(), e);
		}
	}

	/**
	 * Rejects null, empty, "." and ".." as well as any slash, backslash or NUL, so a value used in
	 * a path stays a single segment.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	/**
	 * Synchronized so each queued key goes to exactly one worker. It returns null once another
	 * worker has taken the last key.
	 */
	private synchronized String getInitKey() {
		String key = initKeys.poll();
		return key;
	}

	/**
	 * 遍历initKeys，从assets把所有表情都复制到安卓磁盘中
	 */
	public void startInit() {
		// The loader setup runs on every call, even when the guard below returns early.
		MyApngHelper.setContext(MyFacade.getContext());
		ApngImageLoader apngImageLoader = ApngImageLoader.getInstance();
		apngImageLoader.setEnableDebugLog(false);
		apngImageLoader.setEnableVerboseLog(false);
		apngImageLoader.init(MyFacade.getContext().getApplicationContext());

		if ( initRunning ) {
			return;
		} else {
			initRunning = true;
		}

		// Only bundled asset items are queued, because emotionItemMap holds no server items.
		initKeys.addAll(emotionItemMap.keySet());
		for ( int i=0; i<3; i++ ) {
			x.task().run(new Runnable() {
				@Override
				public void run() {
					// The isEmpty check and the poll are separate steps, so a worker can still get
					// null here; the null branch below just loops again.
					while (!initKeys.isEmpty()) {
						String key = getInitKey();
						if ( key == null ) {
							// 其他线程已取走最后一个key
						} else {
							EmotionItem emotionItem = emotionItemMap.get(key);
							// replaceAll strips each "assets/" occurrence, turning the stored
							// "assets/pkg/key.type" into the relative asset path that
							// copyApngToDisk expects.
							File targetFile =
									MyApngHelper.getInstance().copyApngToDisk(emotionItem.packageName,
											emotionItem.path.replaceAll("assets/", ""), emotionItem.key);
							ApngDrawable apngDrawable =
									new ApngDrawable(MyFacade.getContext(), null, Uri.fromFile(targetFile),
											emotionItem.key, emotionItem.packageName);
							apngDrawable.startInit();
						}
					}
				}
			});
		}
	}

	@Override
	public void onRemove() {
		super.onRemove();
	}

	/**
	 * @param useDownloaded boolean, true表示返回已下载可使用的表情包
	 *                         false表示返回所有表情包
	 * @return 表情包列表
	 */
	public ArrayList<EmotionPackage> getEmotionPackages(boolean useDownloaded) {
		// Builds a new filtered list on every call by checking files and preferences. The false
		// branch returns the live field itself, not a copy.
		if ( useDownloaded ) {
			ArrayList<EmotionPackage> emotionPackages_downloaded = new ArrayList<>();
			for ( EmotionPackage emotionPackage : emotionPackages ) {
				if ( checkIfAlreadyDownloaded(emotionPackage) ) {
					emotionPackages_downloaded.add(emotionPackage);
				}
			}
			return emotionPackages_downloaded;
		} else {
			return emotionPackages;
		}
	}

	/**
	 * 返回EmotionPackage列表所需要的ViewPager的页数（一页最多显示12个表情）
	 *
	 * @param useDownloaded boolean, true表示返回已下载可使用的表情包
	 *                         false表示返回所有表情包
	 * @return ViewPager页数
	 */
	public int getEmotionPageCount(boolean useDownloaded) {
		int result = 0;
		if ( useDownloaded ) {
			// Only this call updates maxIndicatorCount_downloaded, so getMaxIndicatorCount(true)
			// is meaningful only after it has run.
			ArrayList<EmotionPackage> emotionPackages_downloaded = getEmotionPackages(true);
			for ( EmotionPackage emotionPackage : emotionPackages_downloaded) {
				int thisPageCount = emotionPackage.pageCount;
				result += thisPageCount;
				maxIndicatorCount_downloaded = thisPageCount > maxIndicatorCount_downloaded ? thisPageCount : maxIndicatorCount_downloaded;
			}
		} else {
			for ( EmotionPackage emotionPackage : emotionPackages) {
				int thisPageCount = emotionPackage.pageCount;
				result += thisPageCount;
				maxIndicatorCount = thisPageCount > maxIndicatorCount ? thisPageCount : maxIndicatorCount;
			}
		}
		return result;
	}

	/**
	 * 给定一个ViewPager页码，返回对应的TabIndex
	 *
	 * @param pageIndex ViewPager页码
	 * @param useDownloaded boolean, 是否获取已下载可使用的表情
	 * @return pageIndex对应的TabIndex
	 */
	public int getTabIndex(int pageIndex, boolean useDownloaded) {
		// Walks the running page total until it passes pageIndex. For example, with page counts
		// [2, 3], pageIndex 3 fails at 2 and passes at 5, so it returns tab 1. An index past the
		// end falls through to 0.
		if ( useDownloaded ) {
			ArrayList<EmotionPackage> emotionPackages_downloaded = getEmotionPackages(true);
			int index = 0;
			for ( int i=0; i<emotionPackages_downloaded.size(); i++ ) {
				EmotionPackage emotionPackage = emotionPackages_downloaded.get(i);
				index += emotionPackage.pageCount;
				if ( pageIndex < index ) {
					return i;
				}
			}
		} else {
			int index = 0;
			for ( int i=0; i<emotionPackages.size(); i++ ) {
				EmotionPackage emotionPackage = emotionPackages.get(i);
				index += emotionPackage.pageCount;
				if ( pageIndex < index ) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 *
	 * @param tabIndex 对应的tabIndex
	 * @param useDownloaded 是否获取已下载可使用的表情包
	 * @return 相对应的tab开始页码
	 */
	public int getTabStartPageIndex(int tabIndex, boolean useDownloaded) {
		// Sums the page counts of all tabs before tabIndex. With [2, 3], tab 1 starts at page 2;
		// an index that is out of range returns 0.
		if ( useDownloaded ) {
			ArrayList<EmotionPackage> emotionPackages_downloaded = getEmotionPackages(true);
			int index = 0;
			for ( int i=0; i<emotionPackages_downloaded.size(); i++ ) {
				if ( tabIndex == i ) {
					return index;
				}
				EmotionPackage emotionPackage = emotionPackages_downloaded.get(i);
				index += emotionPackage.pageCount;
			}
		} else {
			int index = 0;
			for ( int i=0; i<emotionPackages.size(); i++ ) {
				if ( tabIndex == i ) {
					return index;
				}
				EmotionPackage emotionPackage = emotionPackages.get(i);
				index += emotionPackage.pageCount;
			}
		}
		return 0;
	}

	/**
	 * 返回当前表情包列表中不同表情包的最大页数
	 *
	 * @param useDownloaded boolean, 是否获取已下载可使用的表情包
	 * @return 最大页数
	 */
	public int getMaxIndicatorCount(boolean useDownloaded) {
		// Returns whatever getEmotionPageCount last accumulated for that mode, or 0 if it has not
		// been called.
		return useDownloaded? maxIndicatorCount_downloaded : maxIndicatorCount;
	}

	/**
	 * 解析assets中的表情包数据
	 * 生成表情包，表情对象
	 * assets表情的url(path)为 assets/xxxx/xx
	 * previewPath:当前EmotionPackage对象所对应的preview图片地址，也是assets地址
	 *
	 * @param filepath xxx/meta.json
	 *
	 */
	private void parseMeta(String filepath) {
		// If reading fails, the error is logged inside getFromAssets and the parse below fails and
		// logs too, so no package is added.
		String content = getFromAssets(filepath);
		EmotionPackage emotionPackage = new EmotionPackage();

		try {
			JSONObject json = new JSONObject(content);
			JSONArray array = json.getJSONArray("images"); // 获得表情实例

			emotionPackage.name = json.getString("name");
			emotionPackage.name_zh = json.getString("name_zh");
			emotionPackage.description = json.getString("description");
			emotionPackage.description_zh = json.getString("description_zh");
			emotionPackage.id = json.getString("id");
			emotionPackage.emotionCount = array.length();
			emotionPackage.pageCount = emotionPackage.emotionCount / 12 + (emotionPackage.emotionCount % 12 == 0 ? 0 : 1);
			emotionPackage.inAssets = true;
			emotionPackage.previewPath = "assets/" + emotionPackage.id + "/preview.png";

			// Merge case: when a server entry with this id already exists, it is switched to the
			// bundled preview and item paths instead of adding a second package.
			boolean alreadyInMap = false;
			for ( int j=0; j<emotionPackages.size(); j++ ) {
				if ( emotionPackages.get(j).id.equals(emotionPackage.id) ) {
					alreadyInMap = true;
				} else {
					continue;
				}
				if ( !emotionPackages.get(j).inAssets ) {
					emotionPackages.get(j).inAssets = true;
					emotionPackages.get(j).previewPath = emotionPackage.previewPath;
					for ( int k=0; k<emotionPackages.get(j).items.size(); k++ ) {
						EmotionItem emotionItem = emotionPackages.get(j).items.get(k);
						emotionItem.inAssets = false;
						emotionItem.previewPath = "assets/" + emotionItem.packageName + "/"
								+ emotionItem.key + "_preview.png";
						emotionItem.path = "assets/" + emotionItem.packageName + "/"
								+ emotionItem.key + "." + emotionItem.type;
					}

				}
				break;
			}

			// Neither the merge path nor the duplicate path adds items to emotionItemMap.
			if ( alreadyInMap ) {
				return;
			}

			for ( int i = 0; i < array.length(); i++ ) {
				EmotionItem emotionItem = new EmotionItem();
				JSONObject jsonItem = array.getJSONObject(i);
				emotionItem.key = jsonItem.getString("key");
				emotionItem.name = jsonItem.getString("name");
				emotionItem.name_zh = jsonItem.getString("name_zh");
				emotionItem.packageName = jsonItem.getString("package");
				emotionItem.type = jsonItem.getString("type");
				emotionItem.inAssets = true;
				emotionItem.previewPath = "assets/" + emotionItem.packageName + "/"
						+ emotionItem.key + "_preview.png";
				emotionItem.path = "assets/" + emotionItem.packageName + "/"
						+ emotionItem.key + "." + emotionItem.type;

				emotionPackage.items.add(emotionItem);
				// The same "packageName/key" format is rebuilt in displayApng to look items up.
				emotionItemMap.put(emotionItem.packageName + "/" + emotionItem.key, emotionItem);
			}
			emotionPackages.add(emotionPackage);
		} catch ( JSONException e ) {
			LogUtil.e(e.toString());
		}
	}

	/**
	 * 从assets读取文件内容
	 *
	 * @param fileName xxx/meta.json
	 *
	 * @return 文件内容字符串，读取失败时为空字符串
	 */
	private String getFromAssets(String fileName){
		// Lines are joined without their line breaks, which is enough for single JSON documents
		// like meta.json.
		String result = "";
		try {
			InputStreamReader inputReader = new InputStreamReader(MyFacade.getContext().getResources().getAssets().open(fileName) );
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			while ( (line = bufReader.readLine() ) != null ) {
				result += line;
			}
		} catch (Exception e) {
			LogUtil.e(e.toString());
			result = "";
		}
		return result;
	}

	/**
	 * 显示表情apng：assets中有则直接显示，磁盘上已有则从文件显示，
	 * 否则先显示占位图并在后台下载
	 *
	 * @param imageView 显示Apng用的ImageView实例
	 * @param key apng的名字
	 * @param packageName 包的名字
	 */
	public void displayApng(ImageView imageView, String key, final String packageName) {
		// Invalid names return without touching the view, so the ImageView keeps its previous
		// image.
		if ( !isPlainFileName(packageName) || !isPlainFileName(key) ) {
			return;
		}
		final String myKey = packageName + "/" + key;
		File apngFile = MyApngHelper.getInstance().getApngFile(packageName, key);
		if ( emotionItemMap.containsKey(myKey) ) {
			String uri = emotionItemMap.get(myKey).path.replaceAll("assets/", "assets://");
			// These static maps let the loader recover the key and package from the URI it is
			// given.
			MyApngHelper.imageUriKeyMap.put(uri, key);
			MyApngHelper.imageUriPackageNameMap.put(uri, packageName);
			ApngImageLoader.getInstance().displayApng(uri,
					imageView, new ApngImageLoader.ApngConfig(-1, true), key);
		} else if ( apngFile.exists() && !downloadingAPNGS.contains(myKey) ) {
			String uri = "file:///" + apngFile.getAbsolutePath();
			MyApngHelper.imageUriKeyMap.put(uri, key);
			MyApngHelper.imageUriPackageNameMap.put(uri, packageName);
			ApngImageLoader.getInstance().displayApng(uri,
					imageView, new ApngImageLoader.ApngConfig(-1, true), key);
		} else {
			imageView.setImageResource(R.drawable.ic_downloading_emotion_preview);
			// Adding to the set before starting the task keeps later calls from starting a second
			// download for the same key.
			if ( !downloadingAPNGS.contains(myKey) ) {
				downloadingAPNGS.add(myKey);
				x.task().run(new Runnable() {
					@Override
					public void run() {
						// Checks again on the worker thread because the file may have arrived
						// since the UI call.
						File file = MyApngHelper.getInstance().getApngFile(packageName, key);
						if ( !file.exists() ) {
							ImageDownloader.register();
							ImageDownloader.get().download(
									SettingProxy.get().getEmoticonBaseUrl() + packageName + "/" + key + ".apng", file);
						}
						if ( file.exists() ) {
							ApngDrawable apngDrawable =
									new ApngDrawable(MyFacade.getContext(), null, Uri.fromFile(file), key, packageName);
							// forceInit makes the drawable build its frames even if an earlier
							// init exists for this key.
							apngDrawable.forceInit = true;
							apngDrawable.startInit();
						}
						// The notification is sent whether or not the file now exists, so the UI
						// redraws and calls displayApng again. The key is removed from the set
						// only after that.
						MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
						downloadingAPNGS.remove(myKey);
					}
				});
			}
		}
	}

	/**
	 * 判断某个表情包，当前是否处于可使用状态
	 *
	 * @param emotionPackage 需要判断的表情包
	 * @return true表示已下载可使用，false表示还需要下载或者已经在下载中
	 */
	public boolean checkIfAlreadyDownloaded(EmotionPackage emotionPackage) {
		// Bundled packages count as usable once installed. Server packages also need no active
		// download, plus the package preview and every item's preview and APNG on disk; one
		// missing file returns false.
		boolean result = false;
		if ( hasInstalledEmotion(emotionPackage) ) {
			if ( emotionPackage.inAssets ) { result = true; }
			else if ( !checkIfDownloading(emotionPackage) && new File(emotionPackage.previewPath).exists()) {
				for ( EmotionItem item : emotionPackage.items ) {
					if ( !new File(item.previewPath).exists() || !new File(item.path).exists() ) {
						return result;
					}
				}
				result = true;
			}
		}
		return result;
	}

	public boolean checkIfDownloading(EmotionPackage emotionPackage) {
		return downloadingEmotionPackages.containsKey(emotionPackage.id);
	}

	/**
	 * Returns 0 both before a download starts and after it ends, because the entry is removed in
	 * both cases.
	 */
	public int getDownloadProgressPercentage(EmotionPackage emotionPackage) {
		int result = 0;
		if ( downloadingEmotionPackages.containsKey(emotionPackage.id) ) {
			result = downloadingEmotionPackages.get(emotionPackage.id);
		}
		return result;
	}

	/**
	 * @param emotionPackage 表情包
	 * @return 后台表情包所对应的预览图地址
	 */
	public String getEmotionPackagePreviewUrl(EmotionPackage emotionPackage) {
		return SettingProxy.get().getEmoticonBaseUrl() + emotionPackage.id + "/preview.png";
	}

	/**
	 * @param emotionItem 表情
	 * @return 后台表情所对应的预览图地址
	 */
	public String getEmotionPreviewUrl(EmotionItem emotionItem) {
		return SettingProxy.get().getEmoticonBaseUrl()
				+ emotionItem.packageName + "/" + emotionItem.key + "_preview.png";
	}

	/**
	 * 开启线程下载表情包
	 *
	 * @param emotionPackage 需要下载的表情包
	 */
	public void downloadPackage(final EmotionPackage emotionPackage) {
		// The package is marked installed before any file arrives and stays marked if the download
		// later gives up.
		ImageDownloader.register();
		addEmotion(emotionPackage);
		// The map entry doubles as a lock, so a second call for the same id starts no new task.
		if ( !downloadingEmotionPackages.containsKey(emotionPackage.id) ) {
			downloadingEmotionPackages.put(emotionPackage.id, 0);
			x.task().run(new Runnable() {
				@Override
				public void run() {
					// Integer share per item; for example, 7 items give 14 each, so progress
					// reaches 98 before the entry is removed on success.
					final int percentageOneImage = 100 / (emotionPackage.items.size());
					File packagePreviewFile = new File(emotionPackage.previewPath);
					// One failure budget is shared by the package preview and every item. After 10
					// counted failures, the next one ends the whole download.
					int downloadFailureCount = 0, percentageAll = 0;
					while (!packagePreviewFile.exists()) {
						ImageDownloader.get().download(getEmotionPackagePreviewUrl(emotionPackage), packagePreviewFile);
						if ( !packagePreviewFile.exists() ) {
							if (downloadFailureCount < 10) {
								downloadFailureCount++;
							} else {
								break;
							}
						}
					}
					if ( !packagePreviewFile.exists() ) {
						downloadingEmotionPackages.remove(emotionPackage.id);
						MyFacade.get().sendUINotification("UiEmotionDownloadRefresh");
						return;
					}

					for (int i=0; i < emotionPackage.items.size(); i++) {
						EmotionItem emotionItem = emotionPackage.items.get(i);
						File previewFile = new File(emotionItem.previewPath);
						if (!previewFile.exists()) {
							ImageDownloader.get().download(getEmotionPreviewUrl(emotionItem), previewFile);
							if ( !previewFile.exists() ) {
								if ( downloadFailureCount < 10 ) {
									downloadFailureCount++;
									// Decrementing i retries the same item on the next loop pass
									// instead of skipping it.
									i--;
									continue;
								} else {
									downloadingEmotionPackages.remove(emotionPackage.id);
									MyFacade.get().sendUINotification("UiEmotionDownloadRefresh");
									return;
								}
							}
						}

						final int finalPercentageAll = percentageAll;
						File apngFile = new File(emotionItem.path);
						if ( !apngFile.exists() ) {
							ImageDownloader.get().download(
									SettingProxy.get().getEmoticonBaseUrl() + emotionItem.packageName + "/"
											+ emotionItem.key + "." + emotionItem.type, apngFile, new ImageDownloader.OnProgressChangeListener() {
										@Override
										public void onProgressChange(int percentage) {
											// Partial progress is the completed share plus this
											// item's fraction. With 7 items and two done, 50% of
											// the third gives 28 + 14 * 50 / 100 = 35.
											downloadingEmotionPackages.put(emotionPackage.id,
													finalPercentageAll + percentageOneImage * percentage / 100);
											MyFacade.get().sendUINotification("UiEmotionDownloadRefresh");
										}
									});
							if ( !apngFile.exists() ) {
								if ( downloadFailureCount < 10 ) {
									downloadFailureCount++;
									i--;
									continue;
								} else {
									downloadingEmotionPackages.remove(emotionPackage.id);
									MyFacade.get().sendUINotification("UiEmotionDownloadRefresh");
									return;
								}
							}
						}
						percentageAll += percentageOneImage;
						downloadingEmotionPackages.put(emotionPackage.id, percentageAll);
						MyFacade.get().sendUINotification("UiEmotionDownloadRefresh");
					}
					// Only a full pass over all items reaches here, which is the one path that
					// also sends "UiEmotionMineRefresh".
					downloadingEmotionPackages.remove(emotionPackage.id);
					MyFacade.get().sendUINotification("UiEmotionDownloadRefresh");
					MyFacade.get().sendUINotification("UiEmotionMineRefresh");
				}
			});
		}
	}

	public EmotionPackage getSelectedEmotionPackage() {
		return selectedEmotionPackage;
	}

	public void setSelectedEmotionPackage(EmotionPackage selectedEmotionPackage) {
		this.selectedEmotionPackage = selectedEmotionPackage;
	}

	public void addEmotion(EmotionPackage emotionPackage) {
		SharedPreferences sharedPreferences = CommonUtils.getEmotionSharedPreferences(emotionPackage.id);
		sharedPreferences.edit()
				.putBoolean("installed", true).apply();
	}

	public void removeEmotion(EmotionPackage emotionPackage) {
		SharedPreferences sharedPreferences = CommonUtils.getEmotionSharedPreferences(emotionPackage.id);
		sharedPreferences.edit()
				.putBoolean("installed", false).apply();
	}

	public boolean hasInstalledEmotion(EmotionPackage emotionPackage) {
		SharedPreferences sharedPreferences = CommonUtils.getEmotionSharedPreferences(emotionPackage.id);
		// A bundled package with no stored flag counts as installed. Once addEmotion or
		// removeEmotion has written the flag, the stored value decides.
		if ( !sharedPreferences.contains("installed") && emotionPackage.inAssets ) {
			return true;
		} else {
			return sharedPreferences.getBoolean("installed", false);
		}
	}
}
