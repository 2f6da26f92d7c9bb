/*
 * Drives the kinematics servlet's joint angle protocols end to end through the shared Host, and
 * calls its static cycle helpers directly. The class setup writes two.h5 with 512 samples for Left
 * Knee and Right Knee, where sample i holds X = i, Y = 2i and Z = 3i, so the expected numbers
 * follow from sample positions. A trial file in trials/ supplies the contact events that cut the
 * series into cycles. One test also reads the analysis file back through HDFUtils.
 */
package com.zalrito.mobilitykinematics.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrito.common.hdf.util.HDFUtils;
import com.zalrito.mobilitykinematics.servlet.MobilityKinematicsServlet.GaitCycleData;
import com.zalrito.mobilitylab.views.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.IntStream;

import ncsa.hdf.object.h5.H5File;

import org.junit.BeforeClass;
import org.junit.Test;

public class JointAngleTest {
	private static final ObjectMapper mapper = new ObjectMapper();

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		Host.writeAnalysis("two.h5", 512, "Left Knee", "Right Knee");
	}

	private static JsonNode json(String... parameters) throws Exception {
		return mapper.readTree(Host.post(parameters));
	}

	@Test
	public void listsTheJoints() throws Exception {
		assertEquals("[\"Left Knee\",\"Right Knee\"]",
				json("protocol", "get_joint_angle_list", "analysisFile", "two.h5").get("jointList").toString());
		assertEquals("500 Analysis file for test does not exist.",
				Host.post("protocol", "get_joint_angle_list", "analysisFile", "none.h5"));
		// x.h5 is copied one folder above analysis, so ../x.h5 names a file that exists; the
		// expected answer is then the retrieval failure, not the missing-file message above.
		Files.copy(new File(Host.data, "analysis/two.h5").toPath(), new File(Host.data, "x.h5").toPath());
		assertEquals("500 Failed to retrieve list of joint angles.",
				Host.post("protocol", "get_joint_angle_list", "analysisFile", "../x.h5"));
	}

	@Test
	public void readsTheJointAngleData() throws Exception {
		JsonNode all = json("protocol", "get_joint_angle_data", "analysisFile", "two.h5").get("jointAngleGroup");
		assertEquals(2, all.size());
		assertEquals(512, all.get("Right Knee").get("X").size());
		// Z is 3i, so sample 5 holds 15.
		assertEquals(15, all.get("Left Knee").get("Z").get(5).asDouble(), 0);
		JsonNode one = json("protocol", "get_joint_angle_data", "analysisFile", "two.h5", "options", "{joints:[\"Right Knee\"]}");
		assertEquals("[Right Knee]", Arrays.toString(mapper.convertValue(one.get("jointAngleGroup"), Map.class).keySet().toArray()));
	}

	@Test
	public void computesTheVariability() throws Exception {
		// Initial Contact L events at 0.5, 1.5 and 2.5 s; the request reads this file as id 1 and
		// localId 2.
		Files.writeString(new File(Host.data, "trials/1-2.json").toPath(), "{\"metrics\":[{\"metricFullName\":"
				+ "\"GAIT_LOWER_BI/Initial Contact L\",\"values\":[1,1,1],\"timings\":[0.5,1.5,2.5]}]}");
		// Name, value pairs: index 9 holds the localId and index 11 the returnCycles flag, and
		// later steps overwrite both.
		String[] request = { "protocol", "get_joint_angle_variability_plot_data", "analysisFile", "two.h5", "joint",
				"Left Knee", "id", "1", "localId", "2", "returnCycles", "true" };
		JsonNode answer = json(request);
		for (String axis : new String[] { "X", "Y", "Z" }) {
			// Three events give three cycles here, and each series is resampled to 200 points.
			assertEquals(3, answer.get(axis).get("cycles").size());
			for (String series : new String[] { "meanCycle", "percentile95", "percentile5" }) {
				assertEquals(200, answer.get(axis).get(series).size());
			}
		}
		// Cycles of X start on samples 65, 193 and 321.
		assertEquals(193, answer.get("X").get("meanCycle").get(0).asDouble(), 1e-9);
		// With returnCycles false, the cycles array is left out of each axis.
		request[11] = "false";
		assertFalse(json(request).get("X").has("cycles"));
		// A trial with no metrics has no contact events to cut cycles from, so the request pointed
		// at it by localId 3 must fail.
		Files.writeString(new File(Host.data, "trials/1-3.json").toPath(), "{\"metrics\":[]}");
		request[9] = "3";
		assertEquals("500 Unable to get joint angle variability data.", Host.post(request));
	}

	@Test
	public void computations() throws Exception {
		// Sample i holds i, so each resampled point equals its own fractional sample position.
		double[] samples = IntStream.range(0, 512).asDoubleStream().toArray();
		// Samples 64 (0.5 s) and 128 (1 s) lie on the bounds and are left out.
		ArrayList<GaitCycleData> cycles = MobilityKinematicsServlet.getCycleData(new double[] { 0.5, 1.5, 2.5 },
				new double[] { 1, 2, 3 }, samples);
		// The first cycle covers samples 65 to 127, which is 63 points stretched over 200. Point k
		// sits at 65 + 62k/199, so point 100 is about 96.16.
		double[] first = cycles.get(0).getY();
		assertEquals(200, first.length);
		assertEquals(65, first[0], 1e-9);
		assertEquals(65 + 62 * 100 / 199.0, first[100], 1e-9);
		assertEquals(127, first[199], 1e-9);
		// The mean of the three cycles' first points is (65 + 193 + 321) / 3 = 193.
		assertEquals(193, MobilityKinematicsServlet.getMeanForCycles(cycles)[0], 1e-9);
		// 95 * 3 / 100 is rank 2 in integer arithmetic; rounding 2.85 + 0.5 would overrun.
		assertEquals(321, MobilityKinematicsServlet.getPercentile(cycles, 95)[0], 0);
		// 5 * 3 / 100 is 0 in integer arithmetic, so the 5th percentile takes the lowest of 65,
		// 193 and 321.
		assertEquals(65, MobilityKinematicsServlet.getPercentile(cycles, 5)[0], 0);

		H5File file = HDFUtils.openFileReadOnly(new File(Host.data, "analysis/two.h5").getPath());
		Map<?, ?> joints = (Map<?, ?>) MobilityKinematicsServlet.getGroupMap(file.get("Processed")).get("Joint Angles");
		// Right Knee Y was written as 2i, for i from 0 to 511.
		assertArrayEquals(Arrays.stream(samples).map(v -> 2 * v).toArray(),
				(double[]) ((Map<?, ?>) joints.get("Right Knee")).get("Y"), 0);
		file.close();
	}
}
