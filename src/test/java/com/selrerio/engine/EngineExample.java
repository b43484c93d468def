package com.selrerio.engine;

import android.app.Activity;

import com.selrerio.utility.cipher.Cryptography;

import java.io.File;
import java.io.FileWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library as an app uses it, under Robolectric (the Android host's stand-in); run it with
 * {@code mvn -q test -Dtest=EngineExample}. Its static methods play the app's recording side,
 * which is not part of this library, for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

	static final String[] BSSIDS = { "00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:03" };
	/** Survey points on the route (x, y in pixels of the 1000 x 800 floor plan) and their scans. */
	static final int[][] POINTS = { { 100, 100 }, { 500, 300 }, { 900, 500 }, { 900, 700 } };
	static final int[][] LEVELS = { { -30, -75, -95 }, { -60, -50, -80 }, { -90, -40, -60 }, { -95, -70, -35 } };

	static final LmCore.ICryptography ENCRYPT = new LmCore.ICryptography() {
		public @Override String Process(String text) throws InvalidKeyException, NoSuchAlgorithmException,
				BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
			return Cryptography.encrypt(EngineCommon.buildCipherKey(20150416L), text);
		}
	};

	/** Writes the wifi info of {@link #BSSIDS} and the map info of one floor plan with the given route lines. */
	static void writeInfo(JSONObject... lines) throws Exception {
		String key = EngineCommon.buildCipherKey(20150416L);
		new File(EngineCommon.GetExportDataFolder()).mkdirs();

		JSONObject wifiInfo = new JSONObject();
		for (String name : EngineCommon.wifiInfoKeys) {
			wifiInfo.put(name, new JSONArray());
		}
		for (int i = 0; i < BSSIDS.length; i++) {
			wifiInfo.put(BSSIDS[i], new JSONObject().put("index", i));
		}
		write(EngineCommon.GetExportWifiInfoPath(), Cryptography.encrypt(key, wifiInfo.toString()));

		JSONObject floorplan = new JSONObject().put("width", 1000).put("height", 800)
				.put("route", new JSONArray().put(new JSONObject().put("line", new JSONArray(Arrays.asList(lines)))));
		JSONObject mapInfo = new JSONObject().put("dot_info", new JSONArray()).put("floorplan", new JSONArray().put(floorplan));
		write(EngineCommon.GetExportMapInfoPath(), Cryptography.encrypt(key, mapInfo.toString()));
	}

	static JSONObject line(int sx, int sy, int ex, int ey, boolean vertical, double k, double c) throws Exception {
		JSONObject points = new JSONObject().put("pointS", new JSONObject().put("x", sx).put("y", sy))
				.put("pointE", new JSONObject().put("x", ex).put("y", ey));
		return new JSONObject().put("points", points)
				.put("info", new JSONObject().put("vertial", vertical).put("k", k).put("c", c));
	}

	static void write(String path, String line) throws Exception {
		FileWriter writer = new FileWriter(path);
		writer.write(line + "\n");
		writer.close();
	}

	/** Saves the model where the engine reads it, each line encrypted. */
	static void saveModel(LmCore lmCore) throws Exception {
		lmCore.SaveModel(EngineCommon.GetExportDataFolder() + EngineCommon.detectFileName, ENCRYPT);
	}

	static EngineCommon.DetectParam scan(int[] levels) {
		EngineCommon.DetectParam param = new EngineCommon.DetectParam();
		param.wifiAPList = new ArrayList();
		for (int j = 0; j < levels.length; j++) {
			param.wifiAPList.add(new EngineCommon.WifiAP(BSSIDS[j], "ap" + j, levels[j]));
		}
		param.wifiPtrLm = new EngineCommon.PointLm(-1, -1);
		return param;
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		System.out.println("Initialize: " + EngineCommon.Initialize(activity));
		System.out.println("EngineMode before recording: " + EngineCommon.EngineMode());

		// The recording side: a sloped line from (100,100) to (900,500), then a vertical one to
		// (900,700), and a model trained on the survey.
		writeInfo(line(100, 100, 900, 500, false, 0.5, 50), line(900, 500, 900, 700, true, 0, 0));
		Vector input = new Vector();
		Vector desired = new Vector();
		for (int i = 0; i < POINTS.length; i++) {
			double[] row = new double[BSSIDS.length];
			for (int j = 0; j < BSSIDS.length; j++) {
				row[j] = EngineCommon.levelToWeight(LEVELS[i][j]);
			}
			input.add(row);
			desired.add(new double[] { POINTS[i][0] / 1000.0, POINTS[i][1] / 800.0 });
		}
		// Training starts from random weights and stops where it stalls: train again until it
		// reaches level 50.
		LmCore lmCore;
		int level;
		do {
			lmCore = new LmCore(BSSIDS.length, 2);
			level = lmCore.BuildModel(5000, input, desired);
			System.out.println("model trained to level " + level);
		} while (level < 50);
		saveModel(lmCore);

		System.out.println("EngineMode after recording: " + EngineCommon.EngineMode());
		System.out.println("IsReady: " + EngineDetect.IsReady());
		// A walk along the route, three scans at each survey point.
		for (int i = 0; i < 3 * LEVELS.length; i++) {
			EngineCommon.DetectParam param = scan(LEVELS[i / 3]);
			int floorplan = EngineDetect.DetectPosition(param);
			System.out.println("scan at " + Arrays.toString(POINTS[i / 3]) + ": floorplan " + floorplan + ", position ("
					+ param.wifiPtrLm.x + ", " + param.wifiPtrLm.y + "), qstate " + param.qstate);
		}

		EngineCommon.DetectParam unknown = scan(new int[0]);
		unknown.wifiAPList.add(new EngineCommon.WifiAP("66:77:88:99:aa:bb", "elsewhere", -40));
		System.out.println("scan with no known BSSID: " + EngineDetect.DetectPosition(unknown));
	}
}
