/*
 * Checks the engine's static setup in EngineCommon under Robolectric: where Initialize puts the
 * app and export folders, the paths built from them, the switch between record and detect mode,
 * the removal of data when an old-format file is present, and what unlinkSelrerio clears.
 * EngineCommon keeps its state in static fields, so setUp initializes with a fresh activity and
 * then unlinks, which gives each test an empty start. Encrypted wifi and map info are written
 * through EngineExample.writeInfo, the way the recording side writes them.
 */
package com.selrerio.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineCommonTest {

	private Activity activity;
	private String appFolder;
	private String exportFolder;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Photos live under the app's external files folder, while exports, data and the zip go
		// under shared storage (the next line).
		appFolder = activity.getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/AcmeLabs/";
		exportFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AcmeLabs/";
		// Initialize gives 0 on success; the first test shows it gives -1 when there is no
		// external files folder.
		assertEquals(0, EngineCommon.Initialize(activity));
		EngineCommon.unlinkSelrerio();
	}

	@Test
	public void initializeSetsAppAndExportFolders() {
		assertEquals(exportFolder, EngineCommon.GetExportFolder());
		assertEquals(appFolder + "image/floorplan.org.jpg", EngineCommon.GetOrgPhotoPath());

		// The application context of this activity reports no external files folder, which is the
		// case Initialize must reject with -1.
		Activity noExternalFilesDir = new Activity() {
			@Override
			public Context getApplicationContext() {
				return new ContextWrapper(activity) {
					@Override
					public File getExternalFilesDir(String type) {
						return null;
					}
				};
			}
		};
		assertEquals(-1, EngineCommon.Initialize(noExternalFilesDir));
	}

	@Test
	public void initializeOnSharedStoragePutsBothFoldersThere() {
		// With the two-argument form, the original photo path also resolves to the export folder,
		// and the path passed in shows up in neither result.
		assertEquals(0, EngineCommon.Initialize(activity, "/not/used"));
		assertEquals(exportFolder, EngineCommon.GetExportFolder());
		assertEquals(exportFolder + "image/floorplan.org.jpg", EngineCommon.GetOrgPhotoPath());
	}

	@Test
	public void fileLayout() {
		assertEquals(exportFolder + "data/", EngineCommon.GetExportDataFolder());
		assertEquals(exportFolder + "image/", EngineCommon.GetExportImageFolder());
		assertEquals(exportFolder + "AcmeLabs.zip", EngineCommon.GetExportZipPath());
		// Wifi info and map info use fixed numbered names; the photo index is zero-padded to five
		// digits, so 12 becomes floorplan_00012.
		assertEquals(exportFolder + "data/data_120000.txt", EngineCommon.GetExportWifiInfoPath());
		assertEquals(exportFolder + "data/data_120001.txt", EngineCommon.GetExportMapInfoPath());
		assertEquals("floorplan_00012", EngineCommon.GetPhotoName(12));
		assertEquals("floorplan_00012.jpg", EngineCommon.GetPhotoFileName(12));
		assertEquals(appFolder + "image/floorplan_00012.jpg", EngineCommon.GetPhotoPath(12));
		// The app image folder exists once setUp and the path getters above have run.
		assertTrue(new File(appFolder + "image/").isDirectory());
	}

	@Test
	public void engineModeFollowsMapInfo() throws Exception {
		// With no map info written, the engine is in record mode; writing map info switches it to
		// detect mode.
		assertEquals(EngineCommon.ENGINE_IN_RECORD, EngineCommon.EngineMode());
		EngineExample.writeInfo();
		assertEquals(EngineCommon.ENGINE_IN_DETECT, EngineCommon.EngineMode());
	}

	@Test
	public void compatibilityHandlerDeletesDataOnlyWhenAnOldFileIsThere() throws Exception {
		// The app data folder is made here because writeInfo creates only the export data folder.
		new File(appFolder + "data/").mkdirs();
		File image = new File(EngineCommon.GetPhotoPath(0));
		EngineExample.writeInfo();
		EngineExample.write(image.getPath(), "jpg");
		EngineExample.write(appFolder + "data/data_120000.txt", "current");

		// A current-format data file on its own leaves the photo, that file and the map info in
		// place.
		EngineCommon.CompatibilityHandler();
		assertTrue(image.exists());
		assertTrue(new File(appFolder + "data/data_120000.txt").exists());
		assertEquals(EngineCommon.ENGINE_IN_DETECT, EngineCommon.EngineMode());

		// Any one of these old names triggers a wipe of the photo, the old file and the exported
		// map info; each pass writes the info again because the previous pass deleted it.
		for (String old : new String[] { "data_0", "data_6000", "data_110000" }) {
			EngineExample.writeInfo();
			EngineExample.write(image.getPath(), "jpg");
			EngineExample.write(appFolder + "data/" + old, "old");

			EngineCommon.CompatibilityHandler();
			assertFalse(old, image.exists());
			assertFalse(old, new File(appFolder + "data/" + old).exists());
			assertFalse(old, new File(EngineCommon.GetExportMapInfoPath()).exists());
		}
	}

	@Test
	public void unlinkDeletesDataAndDropsLoadedInfo() throws Exception {
		EngineExample.writeInfo();
		File image = new File(EngineCommon.GetPhotoPath(0));
		EngineExample.write(image.getPath(), "jpg");
		// Both loads succeed before the unlink, so the empty results afterwards come from the
		// unlink and not from unreadable files.
		assertTrue(EngineCommon.loadWifiInfo().has(EngineExample.BSSIDS[0]));
		assertEquals(1, EngineCommon.loadMapInfo().getJSONArray("floorplan").length());

		EngineCommon.unlinkSelrerio();
		assertFalse(image.exists());
		assertFalse(new File(EngineCommon.GetExportWifiInfoPath()).exists());
		// After the unlink the loaders give empty info rather than failing: no BSSID keys and a
		// floorplan array of length 0.
		assertFalse(EngineCommon.loadWifiInfo().has(EngineExample.BSSIDS[0]));
		assertEquals(0, EngineCommon.loadMapInfo().getJSONArray("floorplan").length());
	}
}
