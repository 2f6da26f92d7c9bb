/*
 * Serves bundle content over HTTP and answers model-protocol requests about joint angles stored in
 * HDF5 analysis files under the working data directory's "analysis" folder. Each registered
 * handler resolves its file through analysisFilePath, opens it read-only and closes it in a
 * finally block. Handlers reply with Jackson-built JSON holding joint names, a joint angle group,
 * BVH text or per-axis gait-cycle statistics. For the variability data, getCycleData cuts an angle
 * series into time windows and resamples each to STD_ARRAY_LEN points, which getMeanForCycles and
 * getPercentile then summarize point by point. The BVH export handler instead runs a save dialog
 * on the SWT display thread.
 */
package com.zalrito.mobilitykinematics.servlet;

import cc.alcina.framework.common.client.logic.reflection.Registration;
import cc.alcina.framework.common.client.logic.reflection.reachability.Reflected;

import com.zalrito.common.hdf.util.ApdmHDFJointAnglesGroup;
import com.zalrito.common.hdf.util.HDFUtils;
import com.zalrito.common.jvm.util.ArrayUtil;
import com.zalrito.common.jvm.util.HdfExportOptions;
import com.zalrito.mobilitykinematics.Activator;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocol;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocolException;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocolHandler;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProvider;
import com.zalrito.mobilitylab.cs.persistent.Metric;
import com.zalrito.mobilitylab.cs.persistent.Trial;
import com.zalrito.mobilitylab.servlets.MobilityLabServlet;
import com.zalrito.mobilitylab.util.BvhExport;
import com.zalrito.mobilitylab.views.ViewBase;
import com.zalrito.motionstudio.util.WorkspaceUtil;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ncsa.hdf.hdf5lib.exceptions.HDF5Exception;
import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Group;
import ncsa.hdf.object.HObject;
import ncsa.hdf.object.h5.H5File;
import ncsa.hdf.object.h5.H5ScalarDS;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.osgi.framework.Bundle;

public class MobilityKinematicsServlet extends MobilityLabServlet {

	/**
	 * One resampled gait cycle: its start and end times in seconds and its interpolated y values;
	 * the getters let Jackson serialize it in the "cycles" output.
	 */
	static class GaitCycleData {
		private double startTime;
		private double endTime;
		private double[] y;

		public GaitCycleData() {
		}

		public GaitCycleData(double startTime, double endTime, double[] y) {
			this.startTime = startTime;
			this.endTime = endTime;
			this.y = y;
		}

		public double getEndTime() {
			return endTime;
		}

		public double getStartTime() {
			return startTime;
		}

		public double[] getY() {
			return y;
		}

		/**
		 * Takes an int, so only whole-second values can be stored through this setter; the same
		 * holds for setStartTime.
		 */
		public void setEndTime(int endTime) {
			this.endTime = endTime;
		}

		public void setStartTime(int startTime) {
			this.startTime = startTime;
		}

		public void setY(double[] y) {
			this.y = y;
		}
	}

	/**
	 * Number of points each cycle is resampled to; getMeanForCycles reads this many values from
	 * every cycle.
	 */
	public static int STD_ARRAY_LEN = 200;

	/**
	 * Samples per second used to turn a data index into a time: index 256 maps to 2.0 s.
	 */
	public static int SAMPLE_RATE = 128;

	/**
	 * Walks dataY once with one index shared by all cycles, so a later cycle only sees samples
	 * after where the previous one stopped and cycles are expected in ascending time order. A
	 * sample joins cycle i when start < t < end; the sample that reaches the end is not consumed,
	 * so it can begin the next cycle.
	 */
	public static ArrayList<GaitCycleData> getCycleData(double[] startTimes, double[] endTimes, double[] dataY) {
		ArrayList<GaitCycleData> cycles = new ArrayList<>();
		double sampleTime = 0;
		int dataIdx = 0;
		for (int i = 0; i < startTimes.length; i++) {
			ArrayList<Double> values = new ArrayList<Double>();
			ArrayList<Double> times = new ArrayList<Double>();
			while (dataIdx < dataY.length) {
			  // At 128 Hz index 64 is 0.5 s; with start 0.5 and end 1.5 the cycle keeps indices 65
			  // to 191, because both bounds are excluded.
			  sampleTime = (double) dataIdx /SAMPLE_RATE;
  			if (sampleTime > startTimes[i]) {
          if (sampleTime >= endTimes[i]) {
            break;
          }
          values.add(dataY[dataIdx]);
          times.add(sampleTime);
        }
        dataIdx++;
			}
			double[] x = new double[values.size()];
			double[] y = new double[values.size()];
			int idx;
			double[] xInterp =  new double[STD_ARRAY_LEN];
			for (idx = 0; idx < values.size(); idx++) {
				x[idx] = times.get(idx);
				y[idx] = values.get(idx);
			}
			// Spacing for STD_ARRAY_LEN points covering 0 to 1 inclusive: with 200 points the step
			// is 1/199, so the last point is 1.
			double step = 1 / (STD_ARRAY_LEN -1.0); 
			for (idx = 0; idx < xInterp.length; idx++) {
				xInterp[idx] = step * idx;
			}
			// xInterp spans 0 to 1, so the sample times are first normalized onto that range
			// before interpolating the cycle's values onto the common grid.
			double[] normalizedX = ArrayUtil.arrayNormalizeZeroToOne(x);
			double[] yInterp = ArrayUtil.interpLinear(normalizedX, y, xInterp);
			cycles.add(new GaitCycleData(startTimes[i], endTimes[i], yInterp));
		}
		return cycles;
	}

	/**
	 * Recursively turns an HDF5 group into nested maps keyed by member name: members whose class
	 * is exactly H5ScalarDS become double arrays read through HDFUtils, and every other member is
	 * treated as a group and mapped the same way. A dataset that fails to read is logged and left
	 * out of the map.
	 */
	public static Map<String, Object> getGroupMap(HObject h5Obj) {
		HashMap<String, Object> groupMap = new HashMap<String, Object>();
		List<HObject> groupMembers = ((Group) h5Obj).getMemberList();
		if (groupMembers != null) {
			groupMembers.stream().forEach(d -> {
				if (d.getClass().equals(H5ScalarDS.class)) {
					Dataset dataset = (Dataset)d;
					try {
						groupMap.put(dataset.getName(), HDFUtils.getDoubleArrayFromOrderedTable(dataset,0));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					groupMap.put(d.getName(), getGroupMap(d));
				}
			});
		}
		return groupMap;
	}

	/**
	 * Sums each of the STD_ARRAY_LEN positions over all cycles, then divides by the cycle count:
	 * values 10 and 20 at a position give 15. An empty list divides 0 by 0.0, so every entry is
	 * NaN.
	 */
	public static double[] getMeanForCycles(ArrayList<GaitCycleData> allCycles) {
		double[] meanCycle = new double[STD_ARRAY_LEN];
		int i;
		for (i = 0; i < meanCycle.length; i++) {
			for (GaitCycleData cycle : allCycles) {
				meanCycle[i] += cycle.getY()[i];
			}
		}
		double numCycles = allCycles.size();
		for (i = 0; i < meanCycle.length; i++) {
			meanCycle[i] = meanCycle[i] / numCycles;
		}
		return meanCycle;
	}

	/**
	 * For each position, sorts that position's values across all cycles and picks the one at a
	 * rank derived from the percentile. The product is integer-divided before 0.5 is added, so the
	 * rank truncates: with 10 cycles the 95th percentile uses index 9 and the 5th index 0. An
	 * empty list throws on get(0).
	 */
	public static double[] getPercentile(ArrayList<GaitCycleData> allCycles, int percentile) {
		int numCycles = allCycles.size();
		int numValues = allCycles.get(0).getY().length;
		int idx = (int) (percentile * (numCycles) / 100 + 0.5);
		double[] percentileValues = new double[numValues];
		for (int i = 0; i < numValues; i++) {
			final int k = i;
			ArrayList<Double> stepVals = allCycles.stream().map(d -> d.getY()).map(d -> d[k])
					.collect(Collectors.toCollection(ArrayList<Double>::new));
			Collections.sort(stepVals);
			percentileValues[k] = stepVals.get(idx);
		}
		return percentileValues;
	}

	/**
	 * Builds workingDirectory/analysis/analysisFile, canonicalizes it and the analysis folder, and
	 * throws IOException when the file does not resolve inside that folder, so a name such as
	 * "../x" is rejected. The returned path is the uncanonicalized one.
	 */
	private static String analysisFilePath(File workingDirectory, String analysisFile) throws IOException {
		String filePath = new StringBuilder(workingDirectory.getPath()).append(File.separator).append("analysis")
				.append(File.separator).append(analysisFile).toString();
		File analysisDirectory = new File(workingDirectory, "analysis").getCanonicalFile();
		if (!new File(filePath).getCanonicalFile().toPath().startsWith(analysisDirectory.toPath())) {
			throw new IOException(new StringBuilder("Analysis file is outside the analysis directory: ")
					.append(analysisFile).toString());
		}
		return filePath;
	}

	/*
	 * Serves the bundle resource found under "content" at the request path, or
	 * sends a 404 error if there is none.
	 */
	protected void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		// Path info starts with a slash, so "/index.html" becomes the bundle entry
		// "content/index.html"; getEntry returns null when no such entry exists.
		String urlPath = new StringBuilder("content").append(aRequest.getPathInfo()).toString();
		Bundle bundle = Activator.getContext().getBundle();
		URL url = bundle.getEntry(urlPath);
		if (url == null) {
			System.out.println(
					new StringBuilder("MobilityKinematicsServlet: Could not find file at URL ").append(urlPath).toString());
			sendErrorResponse(aResponse, null, HttpServletResponse.SC_NOT_FOUND,
					new StringBuilder("Could not find file at: ").append(urlPath).toString());
			return;
		}
		serveUrl(aResponse, url);
	}

	/**
	 * Handler for export_joint_angles_to_bvh: asks the user for a .bvh save location, writes the
	 * analysis file's joint angles there and returns null.
	 */
	@Registration(ModelProtocolHandler.class)
	@Reflected
	public static class ExportJointAngleDataAsBvhProtocolHandler implements ModelProtocolHandler {

		@Override
		public ModelProtocol handlesRequest() {
			return ModelProtocol.export_joint_angles_to_bvh;
		}

		@Override
		public String processRequest(Map<String, String[]> parameterMap) throws ModelProtocolException {
			try {
				String analysisFile = parameterMap.get("analysisFile")[0];
				String filePath = analysisFilePath(WorkspaceUtil.getWorkingDataDirectoryAsFile(), analysisFile);
				ViewBase view = MobilityKinematicsServlet.getView();
				// A one-element array carries an exception out of the runnable, whose run method
				// cannot throw checked exceptions.
				Exception[] failure = new Exception[1];
				// syncExec runs the dialog on the SWT display thread and blocks this thread until
				// it finishes, so the failure check below sees the outcome.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						FileDialog fileDialog = new FileDialog(view.parent.getShell(), SWT.SAVE);
						String[] extensions = { "*.bvh" };
						fileDialog.setFilterExtensions(extensions);
						fileDialog.setFileName(new StringBuilder(analysisFile).append(".bvh").toString());
						String saveFile = fileDialog.open();
						// A cancelled dialog returns null; the request then completes with null
						// and nothing is exported.
						if (saveFile == null) {
							return;
						}
						H5File file = null;
						try {
							file = HDFUtils.openFileReadOnly(filePath);
							BvhExport bvhExport = new BvhExport(file, saveFile, false);
							bvhExport.export();
						} catch (Exception ex) {
							failure[0] = ex;
						} finally {
							if (file != null) {
								try {
									file.close();
								} catch (HDF5Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
				// Rethrown so the outer catch wraps it in a ModelProtocolException.
				if (failure[0] != null) {
					throw failure[0];
				}
				return null;
			} catch (Exception ex) {
				throw new ModelProtocolException("Unable to get data for joint angles for BVH export.", ex);
			}
		}
	}

	/**
	 * Handler for joint_angles_to_bvh: returns the analysis file's joint angles as BVH text in the
	 * JSON field bvhData.
	 */
	@Registration(ModelProtocolHandler.class)
	@Reflected
	public static class GetJointAngleDataAsBvhProtocolHandler implements ModelProtocolHandler {
		@Override
		public ModelProtocol handlesRequest() {
			return ModelProtocol.joint_angles_to_bvh;
		}

		@Override
		public String processRequest(Map<String, String[]> parameterMap) throws ModelProtocolException {
			H5File file = null;
			try {
				// A missing analysisFile parameter throws NullPointerException here, which the
				// catch reports as a ModelProtocolException; the other handlers behave the same
				// way.
				String analysisFile = parameterMap.get("analysisFile")[0];
				String filePath = analysisFilePath(WorkspaceUtil.getWorkingDataDirectoryAsFile(), analysisFile);
				file = HDFUtils.openFileReadOnly(filePath);
				BvhExport bvhExport = new BvhExport(file, "", true);
				Map<String, Object> jsonMap = new HashMap<String, Object>();
				jsonMap.put("bvhData", bvhExport.exportAsString());
				ObjectMapper mapper = new ObjectMapper();
				return mapper.writeValueAsString(jsonMap);
			} catch (Exception ex) {
				throw new ModelProtocolException("Unable to get joint angle data in BVH format", ex);
			} finally {
				if (file != null) {
					try {
						file.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Handler for get_joint_angle_data: returns the file's joint angle group as JSON, shaped by
	 * optional HdfExportOptions from the options parameter.
	 */
	@Registration(ModelProtocolHandler.class)
	@Reflected
	public static class GetJointAngleDataProtocolHandler implements ModelProtocolHandler {
		@Override
		public ModelProtocol handlesRequest() {
			return ModelProtocol.get_joint_angle_data;
		}

		@Override
		public String processRequest(Map<String, String[]> parameterMap) throws ModelProtocolException {
			H5File file = null;
			try {
				String analysisFile = parameterMap.get("analysisFile")[0];
				ObjectMapper mapper = new ObjectMapper();
				// Lets the options JSON use unquoted field names, such as {a:1}.
				mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
				// Stays null when no options parameter is sent, and toJsonMap then receives null.
				HdfExportOptions options = null;
				if (parameterMap.get("options") != null) {
					options = mapper.readValue(parameterMap.get("options")[0], HdfExportOptions.class);
				}
				String filePath = analysisFilePath(WorkspaceUtil.getWorkingDataDirectoryAsFile(), analysisFile);
				Map<String, Object> jsonMap = new HashMap<String, Object>();
				// Checked before opening so the caller gets this message; the first catch rethrows
				// it unchanged instead of wrapping it again.
				if(!new File(filePath).exists()) {
					throw new ModelProtocolException("Analysis file for test does not exist. Joint angles will not be avalible.");
				}
				file = HDFUtils.openFileReadOnly(filePath);
				ApdmHDFJointAnglesGroup jointAngleGroup = new ApdmHDFJointAnglesGroup(file);
				jsonMap.put("jointAngleGroup", jointAngleGroup.toJsonMap(options));
				return mapper.writeValueAsString(jsonMap);
			} catch (ModelProtocolException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new ModelProtocolException("Unable to get data for joint angles.", ex);
			} finally {
				// Here a close failure is thrown as a ModelProtocolException, which replaces any
				// exception already leaving the try block.
				try {
					if (file != null) {
						file.close();
					}
				} catch (HDF5Exception ex) {
					throw new ModelProtocolException("Error handlling HDF analysis file.", ex);
				}
			}
		}
	}

	/**
	 * Handler for get_joint_angle_list: returns the joint names in the analysis file as JSON under
	 * jointList.
	 */
	@Registration(ModelProtocolHandler.class)
	@Reflected
	public static class GetJointAngleListProtocolHandler implements ModelProtocolHandler {
		@Override
		public ModelProtocol handlesRequest() {
			return ModelProtocol.get_joint_angle_list;
		}

		@Override
		public String processRequest(Map<String, String[]> parameterMap) throws ModelProtocolException {
			H5File file = null;
			try {
				String analysisFile = parameterMap.get("analysisFile")[0];
				String filePath = analysisFilePath(WorkspaceUtil.getWorkingDataDirectoryAsFile(), analysisFile);
				if(!new File(filePath).exists()) {
					throw new ModelProtocolException("Analysis file for test does not exist.");
				}
				file = HDFUtils.openFileReadOnly(filePath);
				ApdmHDFJointAnglesGroup jointAngleGroup = new ApdmHDFJointAnglesGroup(file);
				Map<String, Object> jsonMap = new HashMap<String, Object>();
				jsonMap.put("jointList", jointAngleGroup.getJointNames());
				ObjectMapper mapper = new ObjectMapper();
				return mapper.writeValueAsString(jsonMap);
			} catch (ModelProtocolException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new ModelProtocolException("Failed to retrieve list of joint angles.", ex);
			} finally {
				if (file != null) {
					try {
						file.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Axis dataset names read from each joint group; each becomes a top-level key in the
	 * variability response.
	 */
	public static ArrayList<String> jointValuesList = new ArrayList<String>() {
		{
			add("X");
			add("Y");
			add("Z");
		}
	};

	/**
	 * Handler for get_joint_angle_variability_plot_data: takes cycle boundaries from the trial's
	 * "Initial Contact L" metric, whose timings are start times and values durations, cuts each
	 * axis's angles for the requested joint into those cycles, and returns the mean and the 5th
	 * and 95th percentile curves per axis.
	 */
	@Registration(ModelProtocolHandler.class)
	@Reflected
	public static class GetJointAngleVariabilityPlotDataProtocolHandler implements ModelProtocolHandler {
		@Override
		public ModelProtocol handlesRequest() {
			return ModelProtocol.get_joint_angle_variability_plot_data;
		}

		@Override
		public String processRequest(Map<String, String[]> parameterMap) throws ModelProtocolException {
			H5File file = null;
			try {
				String analysisFile = parameterMap.get("analysisFile")[0];
				String joint = parameterMap.get("joint")[0];
				// Boolean.valueOf yields true only for "true" in any case; every other value means
				// false.
				Boolean returnCycles = Boolean.valueOf(parameterMap.get("returnCycles")[0]);
        // id and localId together select the trial whose metrics supply the cycle boundaries.
        long id = Long.parseLong(parameterMap.get("id")[0]);
        long localId = Long.parseLong(parameterMap.get("localId")[0]);
        Trial trial = ModelProvider.getInstance().getTrial(id, localId);

				String analysisFilePath = analysisFilePath(WorkspaceUtil.getWorkingDataDirectoryAsFile(), analysisFile);
				Set<Metric> metrics = trial.provideMetrics();
				// get() throws NoSuchElementException when no metric has this exact full name, and
				// the generic catch reports it.
				Metric initialContact = metrics.stream().filter((m) -> m.provideMetricFullName().equals("GAIT_LOWER_BI/Initial Contact L")).findFirst().get();

				if(!new File(analysisFilePath).exists()) {
					throw new ModelProtocolException("Analysis file for test does not exist.");
				}
				file = HDFUtils.openFileReadOnly(analysisFilePath);


				double[] durations = initialContact.provideValues();
				double[] startTimes = initialContact.provideTimings();
				double[] endTimes = new double[durations.length];
				double[] angles;
				// Timings and durations must pair one to one: a start of 2.0 s with a duration of
				// 1.1 s gives an end of 3.1 s.
				if (startTimes.length != durations.length)
					throw new ModelProtocolException("Number of timings for gait cycles does not match number of durations");

				// create end times for each initial contact
				for (int i = 0; i < startTimes.length; i++) {
					endTimes[i] = startTimes[i] + durations[i];
				}
				// The joint name from the request is appended to the group path, e.g.
				// "Processed/Joint Angles/Knee".
				Group jointGroup = (Group) HDFUtils.findObjectByPath(file, new StringBuilder("Processed/Joint Angles/").append(joint).toString());
				Map<String, Object> jsonMap = new HashMap<String, Object>();
				for (String axis: jointValuesList ) {
					Dataset valueDataset = HDFUtils.findDatasetInGroup(jointGroup, axis);
					// The read below replaces this value, and a failed read throws instead of
					// keeping it.
					angles = new double[] { 0 };
					try {
						angles = HDFUtils.getDoubleArrayFromOrderedTable(valueDataset, 0);
					} catch (Exception e) {
						e.printStackTrace();
						throw new ModelProtocolException(new StringBuilder("Could not get ").append(axis).append(" angle data for ").append(joint).toString());
					}
				  // All three axes use the same start and end times, so each axis gets the same
				  // number of cycles.
				  ArrayList<GaitCycleData> cycles = getCycleData(startTimes, endTimes, angles);
					HashMap<String, Object> angleMap = new HashMap<String, Object>();
					// Resampled cycles are added only when returnCycles is true; the mean and
					// percentiles are always included.
					if (returnCycles) {
						angleMap.put("cycles", cycles);
					}
					angleMap.put("meanCycle", getMeanForCycles(cycles));
					// Computed per point across cycles; with a single cycle both percentiles and
					// the mean equal that cycle's values.
					angleMap.put("percentile95", getPercentile(cycles, 95));
					angleMap.put("percentile5", getPercentile(cycles, 5));
					jsonMap.put(axis, angleMap);
				}
				ObjectMapper mapper = new ObjectMapper();
				return mapper.writeValueAsString(jsonMap);
			} catch (ModelProtocolException ex) {
				throw ex;
			}catch (Exception ex) {
				throw new ModelProtocolException("Unable to get joint angle variability data.", ex);
			} finally {
				if(file!= null) {
					try {
						file.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
