/*
 * Checks the BVH text the kinematics servlet builds from walk.h5, which holds 64 samples of Left
 * Hip and Left Knee. It also checks the export through the native save dialog. A shell script
 * drives that dialog with xdotool while the blocked request waits on another thread.
 */
package com.zalrito.mobilitylab.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.junit.BeforeClass;
import org.junit.Test;

public class BvhTest {
	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		Host.writeAnalysis("walk.h5", 64, "Left Hip", "Left Knee");
	}

	private static String bvh() throws Exception {
		return new ObjectMapper().readTree(Host.post("protocol", "joint_angles_to_bvh",
				"analysisFile", "walk.h5")).get("bvhData").asText();
	}

	@Test
	public void convertsToBvhText() throws Exception {
		String bvh = bvh();
		// Spaces in joint names become underscores in the JOINT lines, and Frames equals the 64
		// samples written.
		assertTrue(bvh.contains("\tJOINT Left_Hip\n") && bvh.contains("\tJOINT Left_Knee\n"));
		assertTrue(bvh.contains("MOTION\nFrames: 64\n"));
	}

	// Answers the save dialog as a user would: xdotool types the path, then presses the key.
	private static String export(String analysisFile, File path, String key) throws Exception {
		// The export request does not answer until the dialog is dismissed, so it runs on a pool
		// thread while this thread drives the dialog.
		CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
			try {
				return Host.post("protocol", "export_joint_angles_to_bvh", "analysisFile", analysisFile);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// sh -c passes the path as $0 and the key as $1. The loop polls until a second visible SWT
		// window is listed. Then ctrl+a selects the focused field's text so the typed path
		// replaces it, and the sleep lets the typing land before the key is pressed.
		new ProcessBuilder("sh", "-c", "until W=$(xdotool search --onlyvisible --class SWT | sed -n 2p); [ -n \"$W\" ];"
				+ " do sleep 0.2; done; xdotool windowfocus --sync $W key ctrl+a type $0; sleep 1; xdotool key $1", path.getPath(), key).inheritIO().start().waitFor();
		return answer.get();
	}

	@Test
	public void exportsThroughTheSaveDialog() throws Exception {
		File saved = new File(Host.data, "walk.bvh");
		assertEquals("", export("walk.h5", saved, "Return"));
		assertEquals(bvh(), Files.readString(saved.toPath()));
		saved.delete();
		assertEquals("", export("walk.h5", saved, "Escape"));
		assertFalse(saved.exists());
		// The script loops until a second window opens, so this case also needs the dialog to
		// appear before the missing file is reported.
		assertEquals("500 Unable to get data for joint angles for BVH export.", export("missing.h5", saved, "Return"));
	}
}
