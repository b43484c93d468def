/*
 * Drives EngineDetect.DetectPosition from a scan to a position on the floor plan. Each test writes
 * a 1000 x 800 plan with one route line, supplies a model either as a saved file or set directly
 * in EngineCommon.lmCore, then checks the returned plan index, the position snapped onto the line
 * and qstate. Expected coordinates come from raw(), which runs the same model on the same levels
 * without snapping. setUp clears the files, the static model and the detector's smoothing, so no
 * test sees an earlier result.
 */
package com.selrerio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineDetectTest {

	/**
	 * One scan's signal levels for the three BSSIDs, in EngineExample.BSSIDS order.
	 */
	private static final int[] LEVELS = { -40, -70, -90 };

	@Before
	public void setUp() {
		EngineCommon.Initialize(Robolectric.buildActivity(Activity.class).setup().get());
		EngineCommon.unlinkSelrerio();
		// The model is a static field; clearing it means readiness has to come from a saved file
		// or from setting the field again.
		EngineCommon.lmCore = null;
		// Clears the smoothing history, so the first scan of each test reports qstate 20.
		EngineDetect.ResetParams();
	}

	/** The position that the model gives for {@link #LEVELS}, in pixels. */
	private static double[] raw() {
		double[] feature = new double[LEVELS.length];
		for (int i = 0; i < LEVELS.length; i++) {
			feature[i] = EngineCommon.levelToWeight(LEVELS[i]);
		}
		double[] res = EngineCommon.lmCore.Detect(feature);
		// The model output is a fraction of the plan, scaled here by the width 1000 and the height
		// 800 that writeInfo writes.
		return new double[] { res[0] * 1000, res[1] * 800 };
	}

	@Test
	public void isReadyOnceTheModelIsSavedOrLoaded() throws Exception {
		assertFalse(EngineDetect.IsReady());
		EngineExample.writeInfo();
		EngineExample.saveModel(new LmCore(3, 2));
		assertTrue(EngineDetect.IsReady());

		EngineCommon.unlinkSelrerio();
		EngineCommon.lmCore = new LmCore(3, 2);
		assertTrue(EngineDetect.IsReady());
	}

	@Test
	public void detectPositionPlacesAScanOnTheRoute() throws Exception {
		EngineExample.writeInfo(EngineExample.line(0, 400, 1000, 400, false, 0, 400));
		EngineExample.saveModel(new LmCore(3, 2));

		EngineCommon.DetectParam param = new EngineCommon.DetectParam();
		param.wifiPtrLm = new EngineCommon.PointLm(-1, -1);
		// The APs are out of order and include an unknown BSSID; detection has to place each known
		// one at its index and skip the unknown one to match raw().
		param.wifiAPList = Arrays.asList(new EngineCommon.WifiAP(EngineExample.BSSIDS[2], "c", LEVELS[2]),
				new EngineCommon.WifiAP("66:77:88:99:aa:bb", "unknown", -20),
				new EngineCommon.WifiAP(EngineExample.BSSIDS[0], "a", LEVELS[0]),
				new EngineCommon.WifiAP(EngineExample.BSSIDS[1], "b", LEVELS[1]));

		assertEquals(EngineCommon.floorplan, EngineDetect.DetectPosition(param));
		assertEquals((int) raw()[0], param.wifiPtrLm.x);
		// The route is the horizontal line y = 400, so snapping keeps the raw x and sets y to 400.
		assertEquals(400, param.wifiPtrLm.y);
		assertEquals(20, param.qstate);
	}

	@Test
	public void detectPositionGivesMinusOneWithoutAKnownAPOrOnError() throws Exception {
		EngineExample.writeInfo(EngineExample.line(0, 400, 1000, 400, false, 0, 400));
		EngineCommon.lmCore = new LmCore(3, 2);

		// A scan with no APs, and then one with only an unknown BSSID, both give -1 and leave the
		// position at -1.
		EngineCommon.DetectParam param = EngineExample.scan(new int[0]);
		assertEquals(-1, EngineDetect.DetectPosition(param));
		param.wifiAPList.add(new EngineCommon.WifiAP("66:77:88:99:aa:bb", "unknown", -20));
		assertEquals(-1, EngineDetect.DetectPosition(param));
		assertEquals(-1, param.wifiPtrLm.x);

		// No model to load.
		EngineCommon.lmCore = null;
		param = EngineExample.scan(LEVELS);
		assertEquals(-1, EngineDetect.DetectPosition(param));
		assertEquals(-1, param.wifiPtrLm.x);
	}

	@Test
	public void aPointOffTheRouteIsSnappedOntoIt() throws Exception {
		EngineCommon.lmCore = new LmCore(3, 2);
		// The model stays the same across the three cases, so its raw output is computed once.
		double[] raw = raw();

		// A vertical line at x = 500 spanning the full height: x becomes 500 and the raw y is
		// kept.
		EngineExample.writeInfo(EngineExample.line(500, 0, 500, 800, true, 0, 0));
		EngineCommon.DetectParam param = EngineExample.scan(LEVELS);
		EngineDetect.DetectPosition(param);
		assertEquals(500, param.wifiPtrLm.x);
		assertEquals((int) raw[1], param.wifiPtrLm.y);

		// A sloped line through the whole plan: the point lands on it, straight across from the raw point.
		EngineCommon.unlinkSelrerio();
		EngineDetect.ResetParams();
		EngineExample.writeInfo(EngineExample.line(0, 100, 1000, 600, false, 0.5, 100));
		param = EngineExample.scan(LEVELS);
		EngineDetect.DetectPosition(param);
		double x = param.wifiPtrLm.x;
		double y = param.wifiPtrLm.y;
		// The first check puts the point on y = 0.5x + 100; the second makes the offset from the
		// raw point perpendicular to the line's direction (1, 0.5); the 1.5 tolerance absorbs the
		// truncation to int pixels.
		assertEquals(0.5 * x + 100, y, 1.5);
		assertEquals(0, (raw[0] - x) + 0.5 * (raw[1] - y), 1.5);

		// Beyond the end of a vertical line (the raw y is above 38), the point is snapped to that end.
		EngineCommon.unlinkSelrerio();
		EngineDetect.ResetParams();
		EngineExample.writeInfo(EngineExample.line(500, 0, 500, 20, true, 0, 0));
		param = EngineExample.scan(LEVELS);
		EngineDetect.DetectPosition(param);
		assertEquals(500, param.wifiPtrLm.x);
		assertEquals(20, param.wifiPtrLm.y);
	}

	@Test
	public void qstateRisesAsTheSmootherFillsAndRestartsAfterReset() throws Exception {
		EngineExample.writeInfo(EngineExample.line(0, 400, 1000, 400, false, 0, 400));
		EngineCommon.lmCore = new LmCore(3, 2);

		// qstate rises by 20 with each scan and stays at 100 from the fifth scan on.
		int[] expected = { 20, 40, 60, 80, 100, 100 };
		for (int q : expected) {
			EngineCommon.DetectParam param = EngineExample.scan(LEVELS);
			EngineDetect.DetectPosition(param);
			assertEquals(q, param.qstate);
		}
		EngineDetect.ResetParams();
		EngineCommon.DetectParam param = EngineExample.scan(LEVELS);
		EngineDetect.DetectPosition(param);
		assertEquals(20, param.qstate);
	}
}
