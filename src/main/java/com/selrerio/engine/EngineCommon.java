/*
 * Holds the shared static state of the positioning engine: storage folder paths, the cached
 * wifiInfo and mapInfo JSON, the current floorplan index, the route counter and the shared LmCore
 * instance. Initialize has to run first, because every path getter builds on the folders that
 * setFolders stores. The two JSON loaders read their encrypted one-line files and keep the parsed
 * objects until clearCache drops them, so later calls get the cached copy. EngineMode picks detect
 * or record mode by whether the mapInfo file exists. The nested value classes carry scan and
 * position data between callers and the engine.
 */
package com.selrerio.engine;

import android.app.Activity;
import android.os.Environment;

import com.selrerio.utility.cipher.Cryptography;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 定位引擎的公共core，包含双方都需要访问的属性
 * 
 * */
public class EngineCommon {

	/**
	 * Values returned by EngineMode; detect mode is reported whenever the exported mapInfo file
	 * exists.
	 */
	public static final int ENGINE_IN_RECORD = 0;
	public static final int ENGINE_IN_DETECT = 1;

	/** WifiInfo文件名 */
	private static String wifiInfoFileName = "data_"
			+ String.format("%05d", 10000 * 12) + ".txt";
	/** MapInfo文件名 */
	private static String mapInfoFileName = "data_"
			+ String.format("%05d", 10000 * 12 + 1) + ".txt";
	
	/** 仅供detect时使用，为计算特征向量提供依据 */
	static final String detectFileName = "data_" + String.format("%05d", 10000 * 12 + 2) + ".txt";
	/** wifiInfo JSON的一些键名 */
	static final String[] wifiInfoKeys = new String[] { "range_max",
			"range_min", "dots_of_ap_list" };
	
	/** 导出目录 */
	private static String exportFolder = "";
	/** 内部存储目录 */
	private static String appFolder = "";

	/**
	 * Shared position model; EngineDetect builds it on the first detect and reuses it afterwards,
	 * and while it is non-null EngineDetect.IsReady reports true without looking for the detect
	 * file.
	 */
	static LmCore lmCore = null;

	/** wifiInfo JSONObject，格式参考{@link #wifiInfoKeys} */
	private static JSONObject wifiInfo = null;
	/** mapInfo JSONObject */
	private static JSONObject mapInfo = null;

	/**
	 * Index into the mapInfo "floorplan" array; detect and snapToRoute read that entry's size and
	 * routes, and detect returns this value on success.
	 */
	public static int floorplan = 0;
	/** 标记当前路线编号 */
	private static int routeIndex = 0;
	/**
	 * 路线起点(x,y)
	 * */
	private static PointLm pinPoint = new PointLm(-1, -1);

	/**
	 * activity oncreate时需要调用，初始化导出文件夹名字
	 * 
	 * @param activity
	 *            The Activity to get external storage.
	 * @return -1 for error, 0 normally.
	 */
	public static int Initialize(Activity activity) {
		// 内部存储
		File appRemovableStorage = activity.getApplicationContext().getExternalFilesDir(null);

		// getExternalFilesDir returns null when shared storage is unavailable, so initialization
		// fails with -1 and both folders stay empty strings.
		if (appRemovableStorage == null)
			return -1;

		String publicExternalDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		// The app folder gets its trailing slash here, while setFolders adds one to the export
		// root itself.
		setFolders(appRemovableStorage.getAbsolutePath() + "/", publicExternalDir);
		return 0;
	}

	/**
	 * activity oncreate时需要调用，初始化导出文件夹名字
	 * 
	 * @param activity
	 *            The Activity to get external storage.
	 * @param exportFolder
	 *            Not used; the external storage directory is always used.
	 * @return -1 for error, 0 normally.
	 */
	public static int Initialize(Activity activity, String exportFolder) {
		// Assigns the parameter, so the public external storage root is used for both the app
		// folder and the export folder.
		exportFolder = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		setFolders(exportFolder, exportFolder);
		return 0;
	}

	/**
	 * 设置应用和导出路径，保证这些路径相对路径只到目录，以'/'结束 e.g.
	 * "/mnt/sdcard/AcmeLabs/"
	 */
	private static void setFolders(String appFolder, String exportFolder) {
		// Either branch leaves exactly one slash before the fixed subfolder name and one after it,
		// e.g. "/a/" and "/a" both become "/a/" plus the subfolder and a slash.
		EngineCommon.appFolder = (appFolder.endsWith("/")) ? (appFolder + "AcmeLabs/")
				: (appFolder + "/" + "AcmeLabs" + "/");
		// Unlike appFolder, the export root is not checked for a trailing slash before the
		// subfolder is appended.
		EngineCommon.exportFolder = exportFolder + "/" + "AcmeLabs" + "/";
	}

	/**
	 * Internal data and image folders sit under appFolder, while the export getters below build on
	 * exportFolder; clearCache and unlinkSelrerio empty folders on both sides.
	 */
	private static String getInternalDataFolder() {
		return appFolder + "data/";
	}

	private static String getInternalImageFolder() {
		return appFolder + "image/";
	}

	/**
	 * @return 导出文件夹， filepath/AcmeLabs/
	 */
	public static String GetExportFolder() {
		return exportFolder;
	}

	/**
	 * @return 导出data文件夹， filepath/AcmeLabs/data/
	 */
	public static String GetExportDataFolder() {
		return GetExportFolder() + "data/";
	}

	/**
	 * @return 导出image文件夹， filepath/AcmeLabs/image/
	 */
	public static String GetExportImageFolder() {
		return GetExportFolder() + "image/";
	}

	/**
	 * @return 原始图片path， filepath/AcmeLabs/image/floorplan.org.jpg
	 */
	public static String GetOrgPhotoPath() {
		// Creates appFolder and its image subfolder first, so a caller can write the photo
		// straight to the returned path.
		ensureFolders();
		return getInternalImageFolder() + "floorplan.org.jpg";
	}
	
	/**
	 * @return 楼层图片path， filepath/AcmeLabs/image/floorplan_00000.jpg
	 */
	public static String GetPhotoPath(int index) {
		ensureFolders();
		return getInternalImageFolder() + GetPhotoFileName(index);
	}
	
	/**
	 * @return 楼层图片文件名， floorplan_00000.jpg
	 */
	public static String GetPhotoFileName(int index) {
		return GetPhotoName(index) + ".jpg";
	}
	
	/**
	 * @return 楼层图片名字， floorplan_00000
	 */
	public static String GetPhotoName(int index) {
		// %05d pads the index to five digits, e.g. 7 gives floorplan_00007; an index of 100000 or
		// more simply prints wider.
		return String.format("%s_%05d", "floorplan", index);
	}
	
	/**
	 * @return 导出压缩包路径 filepath/AcmeLabs/AcmeLabs.zip
	 * */
	public static String GetExportZipPath() {
		return GetExportFolder() + "AcmeLabs.zip";
	}

	/**
	 * @return wifiInfo path, filepath/AcmeLabs/data/data_120000.txt
	 * */
	public static String GetExportWifiInfoPath() {
		// 10000 * 12 is 120000, which is wider than the %05d width, so no padding is added and the
		// name is data_120000.txt; the mapInfo and detect names follow as 120001 and 120002.
		return GetExportDataFolder() + wifiInfoFileName;
	}

	/**
	 * @return mapInfo path, filepath/AcmeLabs/data/data_120001.txt
	 * */
	public static String GetExportMapInfoPath() {
		return GetExportDataFolder() + mapInfoFileName;
	}

	/** Builds the cipher key from a fixed seed; the argument is not used. */
	static String buildCipherKey(long fp) {
		// The key starts with the characters '0' and 'x'. Characters derived from the seed digits
		// follow, taken from the least significant digit to the most significant.
		String sKey = "";
		sKey += '0';
		sKey += 'x';

		long foolProofSide, nChar;
		long tempFp = 20150416L;
		char cChar;

		do {
			foolProofSide = tempFp;
			tempFp /= 10;
			// Each digit d becomes the character for 9 - d, appended (9 - d + 1) % 3 times, so
			// zero, one or two copies; e.g. digit 3 gives '6' once, since 7 % 3 is 1.
			nChar = 9 - foolProofSide % 10;
			cChar = (char) ('0' + nChar);
			long nRepeatChar = (nChar + 1) % 3;
			for (int i = 0; i < nRepeatChar; i++) {
				sKey += cChar;
			}
		} while (tempFp > 0);

		return sKey;
	}

	/**
	 * Mutable integer pixel point; equals(int, int) is an overload for comparing with raw
	 * coordinates and does not override Object.equals.
	 */
	public static class PointLm {
		public int x;
		public int y;

		public PointLm(PointLm other) {
			this.x = other.x;
			this.y = other.y;
		}

		public PointLm(int ix, int iy) {
			this.x = ix;
			this.y = iy;
		}

		public void set(int ix, int iy) {
			this.x = ix;
			this.y = iy;
		}

		public boolean equals(int ix, int iy) {
			if ((x == ix) && (y == iy))
				return true;
			return false;
		}

	}

    /**
     * Calculate the percentage of level as weight of rssi.
     * @param level Implies the receive signal strength.
     * @return Weight of the level, which is between {@code 0.0} and {@code 1.0}.
     */
    static double levelToWeight(int level) {

        // A level of -70 gives v = 0.7 and a weight of 0.49. A level of -120 clamps to 1.0, and
        // any positive level clamps to 0.0.
        double v = (double)(-level) / 100;

        if (v > 1.0) {
            v = 1.0;
        }
        else if (v < 0.0) {
            v = 0.0;
        }

        return v * v;

    }

	/**
	 * One scan result; detect looks up BSSID among wifiInfo's keys and turns level into a weight
	 * with levelToWeight.
	 */
	public static class WifiAP {
		public String BSSID;
		public String SSID;
		public int level;
		public WifiAP (String bssid, String ssid, int lev) {
			this.BSSID = bssid;
			this.SSID = ssid;
			this.level = lev;
		}
	}

	/**
	 * Pairs a scanned AP with its feature-vector position, taken from the "index" field of its
	 * wifiInfo entry.
	 */
	public static class WifiFeature {
		public int index;
		public WifiAP wifiAP;
		public WifiFeature (int idx, WifiAP ap) {
			this.index = idx;
			this.wifiAP = ap;
		}
	}

	public static class RecordParam {
		public List wifiAPList;
		public PointLm ptrPin;
		public float azimuth;
	}

	public static class BuildMapInfoParam {
		public int floorplan;
		public int route;
		public int line;
		public int linedot;
		public int dot;
		public boolean last_dot_of_the_line;
	}
	
	/**
	 * Input and output of DetectPosition. wifiAPList must hold only WifiAP objects, because detect
	 * casts each element. wifiPtrLm must be non-null, because detect writes the pixel result into
	 * it. qstate receives the smoother fill percentage, 0 to 100.
	 */
	public static class DetectParam {
		public List wifiAPList;
		public float azimuth;

		public String macAddress;
		public double latitude;
		public double longitude;

		public PointLm wifiPtrLm;
		public int qstate;
	}

	/**
	 * 删除旧版本遗留的数据文件
	 * */
	public static void CompatibilityHandler() {
		File filepath0;
		/** 兼容之前版本 */
		filepath0 = new File(getInternalDataFolder() + "data_" + 0);
		// Finding "data_0" clears images and caches and resets route state, but does not return,
		// so the loop below may clear again.
		if (filepath0.exists()) {
			unlinkSelrerio();
			ResetParams();
		}
		// 兼容之前的版本
		for (int i = 0; i < 12; i++) {
			File filepath1, filepath2;
			// i from 0 to 6 checks the four-digit names data_0000 to data_6000, and i from 7 to 11
			// checks the five-digit names data_70000 to data_110000; the first match clears
			// everything and returns.
			if (i >= 0 && i <= 6) {
				filepath1 = new File(getInternalDataFolder()
						+ "data_"
						+ String.format("%04d", 1000 * i));
				if (filepath1.exists()) {
					unlinkSelrerio();
					ResetParams();
					return;
				}
			} else {
				filepath2 = new File(getInternalDataFolder()
						+ "data_"
						+ String.format("%05d", 10000 * i));
				if (filepath2.exists()) {
					unlinkSelrerio();
					ResetParams();
					return;
				}
			}
		}
	}

	/**
	 * Advances to the next route and puts the start point back to (-1, -1), its initial value;
	 * ResetParams does the same but restarts the count at 0.
	 */
	public static void PrepareNextRoute() {
		routeIndex++;
		pinPoint.set(-1, -1);
	}

	public static void ResetParams() {
		routeIndex = 0;
		pinPoint.set(-1, -1);
	}
	
	/**
	 * Delete the files in the image folder, then clear the cache.
	 */
	public static void unlinkSelrerio() {
		// Only plain files directly inside the image folder are deleted; subfolders are kept, and
		// the boolean from delete is not checked.
		try {

			File file = new File(getInternalImageFolder());
			if (file.exists()) {

				File[] files = file.listFiles(); // 声明目录下所有的文件 files[];
				if (files != null) {
					for (int i = 0; i < files.length; i++) { // 遍历目录下所有的文件
						if (files[i].isFile()) { // 判断是否文件
							files[i].delete(); // 删除所有文件
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs even if the image cleanup threw, since the catch above only logs.
		clearCache();
	}

	/**
	 * Delete download cache for auto-reload.
	 * */
	private static void clearCache() {

		// Dropping the cached JSON makes the next loadWifiInfo or loadMapInfo go to disk again;
		// once the files below are gone, those loads return their empty defaults.
		EngineCommon.mapInfo = null;
		EngineCommon.wifiInfo = null;
		File[] deleteFolders = new File[] { new File(getInternalDataFolder()),
				new File(EngineCommon.GetExportDataFolder()),
				new File(EngineCommon.GetExportImageFolder()) };
		for (File folder : deleteFolders) {
			if (folder.exists()) {
				File[] cache = folder.listFiles();
				if (cache != null) {
					for (int i = 0; i < cache.length; i++) {
						if (cache[i].isFile()) {
							cache[i].delete();
						}
					}
				}
			}
		}

	}

	/**
	 * @return JSONObject结构见{@link #wifiInfoKeys}
	 */
	@SuppressWarnings("deprecation")
	static JSONObject loadWifiInfo() {
		// The cached object is returned while present, so the file is not read again until
		// clearCache sets it back to null.
		if (wifiInfo != null)
			return wifiInfo;

		FileReader fr = null;
		try {
			String sFileWifiInfo = EngineCommon.GetExportWifiInfoPath();

			File f = new File(sFileWifiInfo);
			// With no file, the default holds only the three wifiInfoKeys with empty arrays, so
			// detect computes a feature vector of size 0.
			if (!f.exists()) {
				wifiInfo = new JSONObject();
				for (int i = 0; i < wifiInfoKeys.length; i++) {
					wifiInfo.put(wifiInfoKeys[i], new JSONArray());
				}
				return wifiInfo;
			}

			fr = new FileReader(sFileWifiInfo);
			BufferedReader br = new BufferedReader(fr);
			// Only the first line is read, so it must hold the whole encrypted JSON text, which is
			// decrypted with the key from buildCipherKey.
			wifiInfo = new JSONObject(Cryptography.decrypt(
					buildCipherKey(20150416L), br.readLine()));
			br.close();
		} catch (Exception e) {
			System.out.print("Exception in getAPInfo()");
			e.printStackTrace();
			// A read, decrypt or parse failure caches an empty object with no keys at all, so
			// detect then computes a vector size of 0 - 3 = -3 and returns -1.
			wifiInfo = new JSONObject();
		} finally {
			try {
				if (fr != null)
					fr.close();
			} catch (IOException e) {
			}
		}
		return wifiInfo;
	}

	/**
	 * @return mapInfo JSONObject
	 */
	@SuppressWarnings("deprecation")
	static JSONObject loadMapInfo() {

		if (mapInfo != null)
			return mapInfo;
		FileReader fr = null;
		try {
			String sFileMapInfo = GetExportMapInfoPath();

			File f = new File(sFileMapInfo);
			if (f.exists()) {
				fr = new FileReader(sFileMapInfo);
				BufferedReader br = new BufferedReader(fr);
				mapInfo = new JSONObject(Cryptography.decrypt(
						buildCipherKey(20150416L), br.readLine()));
				br.close();
			} else {
				// A missing file gives empty "dot_info" and "floorplan" arrays, so detect's
				// floorplan lookup throws and detect returns -1.
				mapInfo = new JSONObject();
				mapInfo.put("dot_info", new JSONArray());
				mapInfo.put("floorplan", new JSONArray());
			}
		} catch (Exception e) {
			System.out.print("Exception in getMapInfo()");
			e.printStackTrace();
			// The cached object then has no "floorplan" key, so later getJSONArray("floorplan")
			// calls throw until the cache is cleared.
			mapInfo = new JSONObject();
		} finally {
			try {
				if (fr != null)
					fr.close();
			} catch (IOException e) {
			}
		}
		return mapInfo;
	}

	/**
	 * 获取引擎模式，ENGINE_IN_DETECT=定位模式，ENGINE_IN_RECORD=录取模式
	 */
	public static int EngineMode() {
		String sFileMapInfo = GetExportMapInfoPath();
		File f = new File(sFileMapInfo);

		// Only the file's existence is checked, not its content, so an unreadable mapInfo file
		// still selects detect mode.
		if (f.exists()) {
			return ENGINE_IN_DETECT;
		} else {
			return ENGINE_IN_RECORD;
		}
	}

	/**
	 * mkdirs also creates any missing parent folders; the data folder is not created here.
	 */
	private static void ensureFolders() {
		File f = new File(appFolder);
		if (!f.exists()) {
			f.mkdirs();
		}
		f = new File(getInternalImageFolder());
		if (!f.exists()) {
			f.mkdirs();
		}
	}

}
