/*
 * Turns a Wi-Fi scan into a position on the current floorplan. detect weights the signal of each
 * known access point into a feature vector laid out by wifiInfo, passes it to the shared LmCore,
 * and scales the result to picture pixels. It then snaps the point onto the nearest route segment
 * from mapInfo and smooths it with a five-slot history. The smoother is static state shared by all
 * calls and is cleared by ResetParams; its fill percentage comes back as qstate.
 */
package com.selrerio.engine;

import com.selrerio.utility.cipher.Cryptography;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngineDetect {

	/**
	 * Empties the shared smoother, so the next push averages only new points and qstate restarts
	 * at 100 * 1 / 5 = 20.
	 */
	public static void ResetParams() {
		smoother.nextSlot = 0;
		smoother.filled = false;
		for (int i = 0; i < smoother.capacity; i++) {
			Arrays.fill(smoother.history[i], 0);
		}
	}

	/**
	 * Check the detect file exists or not.
	 */
	public static boolean IsReady() {
		// Once LmCore exists the detect file is not consulted, so this stays true even if the file
		// is later removed.
		if (EngineCommon.lmCore == null) {
			String filepath = EngineCommon.GetExportDataFolder() + EngineCommon.detectFileName;
			File file = new File(filepath);

			if (!file.exists()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * @return -1 if no known wifi AP or on error, the floorplan index otherwise.
	 */
	public static int DetectPosition(EngineCommon.DetectParam param) {

		try {
			// Any exception ends as -1, the same value detect gives when no scanned AP is known.
			return detect(param);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Exception: DetectPosition()\n");
		}
		return -1;

	}

	private static int detect(EngineCommon.DetectParam param) {

		try {
			JSONObject wifiInfo = EngineCommon.loadWifiInfo();
			JSONObject mapInfo = EngineCommon.loadMapInfo();

			/** feature 向量的size */
			int nFeatureVector = wifiInfo.length()
					- EngineCommon.wifiInfoKeys.length;

			// The vector has one slot per wifiInfo key beyond the three wifiInfoKeys, e.g. 43 keys
			// give 40 slots; slots with no scanned AP stay 0.
			double[] feature = new double[nFeatureVector];
			Arrays.fill(feature, 0);

			List listWifiFeature = new ArrayList();
			

			for (int i = 0; i < param.wifiAPList.size(); i++) {

				EngineCommon.WifiAP wifiAP = (EngineCommon.WifiAP)param.wifiAPList.get(i);

				// isNull is also true for a BSSID that is absent from wifiInfo, so unknown access
				// points are skipped instead of throwing.
				if (wifiInfo.isNull(wifiAP.BSSID))
					continue;

				int wifi_idx = wifiInfo.getJSONObject(wifiAP.BSSID).getInt(
						"index");

				EngineCommon.WifiFeature wifiFeature = new EngineCommon.WifiFeature(wifi_idx, wifiAP);
				listWifiFeature.add(wifiFeature);
			}

			// 至少要有一个AP符合了特征向量的要求
			if (listWifiFeature.size() == 0) {
				// Returning here leaves wifiPtrLm and qstate untouched and does not push anything
				// to the smoother.
				listWifiFeature.clear();
				return -1;
			}

			// 按index排序，为检测提供依据。
			Collections.sort(listWifiFeature,
					new Comparator() {
						@Override
						public int compare(Object t1, Object t2) {
							EngineCommon.WifiFeature r1 = (EngineCommon.WifiFeature) t1;
							EngineCommon.WifiFeature r2 = (EngineCommon.WifiFeature) t2;
							// Sorts ascending by index. Collections.sort is stable, so when two
							// scans share an index, the one later in wifiAPList is written last
							// below and its weight wins.
							return r1.index > r2.index ? 1
									: (r1.index == r2.index) ? 0 : -1;
						}
					});

			for (int i = 0; i < listWifiFeature.size(); i++) {

				EngineCommon.WifiFeature wifiFeature = (EngineCommon.WifiFeature)listWifiFeature.get(i);
				
				int idx = wifiFeature.index;
				int level = wifiFeature.wifiAP.level;
				double weight = EngineCommon.levelToWeight(level);
				// An index at or beyond the vector size throws ArrayIndexOutOfBoundsException,
				// which the catch below turns into -1.
				feature[idx] = weight;
			}

			listWifiFeature.clear();

			if (EngineCommon.lmCore == null) {
				LmCore.ICryptography cryptography = new LmCore.ICryptography() {
					public @Override String Process(String cipher) throws InvalidKeyException, NoSuchAlgorithmException,
							BadPaddingException,
							IllegalBlockSizeException, NoSuchPaddingException {
						
						return Cryptography.decrypt(EngineCommon
								.buildCipherKey(20150416L), cipher);
						
					}
				};

				String filepath = EngineCommon.GetExportDataFolder()+ EngineCommon.detectFileName;
				// Built only once from the detect file and kept in EngineCommon; its decrypt
				// callback uses the same key as the JSON loaders.
				EngineCommon.lmCore = new LmCore(filepath, cryptography);
			}
			
			//get the pic width and height
			JSONArray f = mapInfo.getJSONArray("floorplan");
			// The floorplan entry must carry integer width and height; a missing entry throws, and
			// detect returns -1.
			JSONObject f1 = f.getJSONObject(EngineCommon.floorplan);
			double pic_width = f1.getInt("width");
			double pic_height = f1.getInt("height");
			double[] res = EngineCommon.lmCore.Detect(feature);
			// correct the pixel coordinates
			int[] qstate = new int[1];

			double[] params = new double[2];
			// Scales the model output by the picture size, e.g. 0.25 on an 800-pixel-wide picture
			// gives x = 200.
			params[0] = res[0] * pic_width; 
			params[1] = res[1] * pic_height; 
			//snap to route
			snapToRoute(pic_width, pic_height, params);
			//smooth
			smoother.push(pic_width, pic_height, params, qstate);
			// The int casts truncate the snapped and smoothed coordinates toward zero.
			param.wifiPtrLm.x = (int) params[0];
			param.wifiPtrLm.y = (int) params[1];
			param.qstate = qstate[0];
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return EngineCommon.floorplan;
	}

    /**
     * Snap the current position to the nearest route.
     * @param width Width of the floor plan in pixels.
     * @param height Height of the floor plan in pixels.
     * @param point Position in pixels, replaced by the snapped position.
     */
	static private void snapToRoute(double width, double height, double[] point) {
		JSONObject mapInfo = EngineCommon.loadMapInfo();
		try {
			// (a, b) is the point to snap. min starts at the squared picture diagonal, which is at
			// least any squared distance between two points inside the picture.
			double a = point[0];
			double b = point[1];
			boolean first = true;
			double min = (width * width + height * height);
			double mx = 0.0;
			double my = 0.0;
			double x, y;
			double k, c;
			boolean vertical;

			JSONArray f = mapInfo.getJSONArray("floorplan");
			JSONObject f1 = f.getJSONObject(EngineCommon.floorplan);
			JSONArray r = f1.getJSONArray("route");

			for (int i = 0; i < r.length(); i++) {
				JSONObject r1 = r.getJSONObject(i);
				JSONArray l = r1.getJSONArray("line");
				for (int j = 0; j < l.length(); j++) {
					JSONObject l1 = l.getJSONObject(j);
					JSONObject pl = l1.getJSONObject("points");
					JSONObject il = l1.getJSONObject("info");

					int s_x = pl.getJSONObject("pointS").getInt("x");
					int s_y = pl.getJSONObject("pointS").getInt("y");
					int e_x = pl.getJSONObject("pointE").getInt("x");
					int e_y = pl.getJSONObject("pointE").getInt("y");
					// "vertial" is the key as stored in mapInfo; a non-vertical line is y = k * x
					// + c.
					vertical = il.getBoolean("vertial");
					k = il.getDouble("k");
					c = il.getDouble("c");

					boolean inRange = false;
					if (vertical) {
						// For a vertical line, the foot of the perpendicular keeps the line's x
						// and the point's y.
						x = s_x;
						y = b;
					} else {
						// Foot of the perpendicular from (a, b) to y = k * x + c; e.g. k = 1, c =
						// 0 and point (2, 0) give x = (2 - 1 * (0 - 0)) / 2 = 1 and y = 1, a
						// squared distance of 2.
						x = (a - k * (c - b)) / (k * k + 1);
						y = k * x + c;
					}
					//check in the interval, along y for a vertical line
					if (vertical ? (y >= Math.min(s_y, e_y)) && (y <= Math.max(s_y, e_y))
							: (x >= Math.min(s_x, e_x)) && (x <= Math.max(s_x, e_x))) {
						// The first in-range projection resets min, so it replaces any endpoint
						// candidate kept so far; after that, lines whose projection falls outside
						// their segment are ignored.
						inRange = true;
						if (first) {
							min = (width * width + height * height);
							first = false;
						}
					} else if (first) {
						// Until an in-range projection is found, an out-of-range line competes
						// through one end. Past the right end that is the end with the larger x,
						// and past the left end the one with the smaller x. For a vertical line it
						// is the end nearer in y.
						inRange = true;
						if (vertical) {
							y = (Math.abs(b - s_y) < Math.abs(b - e_y)) ? s_y : e_y;
						}
						if(x > Math.max(s_x, e_x)) {
							if(s_x > e_x) {
								x = s_x;
								y = s_y;
							} else {
								x = e_x;
								y = e_y;
							}
						}
						if(x < Math.min(s_x, e_x)) {
							if(s_x < e_x) {
								x = s_x;
								y = s_y;
							} else {
								x = e_x;
								y = e_y;
							}
						}
					}
					if(inRange) {
						double d = (a - x) * (a - x) + (b - y) * (b - y);
						if (d < min) {
							min = d;
							mx = x;
							my = y;
						}
					}
				}
			}
			point[0] = mx;
			point[1] = my;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Smoother for positioning.
	 */
	static final class PositionSmoother {
		/**
		 * nextSlot is the ring slot for the next push, and filled turns true once every slot has
		 * been written; ResetParams sets both back.
		 */
		int nextSlot = 0;
		boolean filled = false;
		int capacity = 0;
		double history[][] = null;

		/**
		 * @param size Numbers of points used to smooth.
		 */
		PositionSmoother(int size) {
			capacity = size;
			history = new double [capacity] [2];
			for (int i = 0; i < capacity; i++) {
				Arrays.fill(history[i], 0);
			}
		}

		/**
		 * Fill or override the history array;
		 * Calculate average point;
		 * Select the nearest point;
		 *
		 * @param pic_width Width of map.
		 * @param pic_height Height of map.
		 * @param point Original point, will be replace by output point.
		 * @param qFrame Receives the fill percentage of the history.
		 */
		final void push(double pic_width, double pic_height, double[] point, int[] qFrame) {
			// Raw data.
			double min = pic_width * pic_width + pic_height * pic_height;
			int count;

			// Once the buffer has wrapped, the new point overwrites the oldest slot.
			history[nextSlot][0] = point[0];
			history[nextSlot][1] = point[1];
			// Check capacity.
			if (filled) {
				// Not empty array -- buffer is already filled; 
				count = capacity;
			} else {
				// Before the buffer wraps, only slots 0 to nextSlot hold real points, so the zeros
				// in later slots stay out of the average.
				count = nextSlot + 1;
			}

			// Calculate average.
			double average_X = history[0][0];
			double average_Y = history[0][1];
			for (int i = 1; i < count; i++) {
				average_X += history[i][0];
				average_Y += history[i][1];
			}

			average_X = average_X / count;
			average_Y = average_Y / count;

			// select the average-most one.
			int index = 0;
			// Picks the stored point closest to the mean rather than the mean itself, so the
			// output is one of the stored samples; strict < keeps the earliest slot on ties.
			for(int i = 0; i < count; i++) {
				double d = (history[i][0] - average_X) * (history[i][0] - average_X) + (history[i][1] - average_Y) * (history[i][1] - average_Y);
				if (d < min) {
					min = d;
					index = i;
				}
			}

			point[0] = history[index][0];
			point[1] = history[index][1];
			// e.g. the second push after a reset with capacity 5 gives 100 * 2 / 5 = 40; integer
			// division rounds down.
			qFrame[0] = filled ? 100 : (100 * (nextSlot + 1) / capacity);

			if(++nextSlot >= capacity) {
				nextSlot = 0; 
				filled = true;
			}
		}

	}

	/**
	 * Five-slot smoother shared by every detect call.
	 */
	private static PositionSmoother smoother = new PositionSmoother(5);

}
