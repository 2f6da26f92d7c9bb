/*
 * Starts the host client once per JVM on a daemon thread, with its working data in a fresh
 * temporary folder. Everything printed to System.out is also copied into log so tests can search
 * it. Tests reach the host over HTTP through request and post. They touch SWT widgets only through
 * ui, which runs work on the display thread that the host's loop owns. waitFor polls for states
 * that change asynchronously, such as the page URL during start-up.
 */
package com.zalrito.mobilitylab.views;

import static org.junit.Assert.assertTrue;

import com.zalrito.mobilitylab.handshake.MobilityLabRcpClient;
import com.zalrito.mobilitylab.servlets.MobilityLabServlet;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;
import io.jhdf.api.WritableGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** The one started host that all tests share, and the calls they make to it. */
public class Host {
	public static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	/**
	 * The temporary working folder; it is null until start runs, and once set it makes later start
	 * calls return at once.
	 */
	public static File data;

	public static synchronized void start() throws Exception {
		if (data != null) {
			return;
		}
		data = Files.createTempDirectory("data").toFile();
		new File(data, "analysis").mkdir();
		new File(data, "trials").mkdir();
		// The properties are set before the host thread starts, so they are in place when the host
		// starts up.
		System.setProperty("working_data_directory", data.getPath());
		System.setProperty("configured_hardware_type", "V2");
		PrintStream console = System.out;
		// Each byte goes both to log and to the real console.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				log.write(b);
				console.write(b);
			}
		}, true));
		// main runs the SWT loop until the shell closes, so it needs its own thread; as a daemon
		// that thread does not keep the JVM alive after the tests.
		Thread host = new Thread(() -> {
			try {
				MobilityLabRcpClient.main(new String[] { "-product", "com.zalrito.mobilitykinematics.product" });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		host.setDaemon(true);
		host.start();
		// Start-up counts as complete once the view's browser shows main.html.
		waitFor(() -> url().endsWith("/mobility_kinematics/html/main.html"));
	}

	public static <T> T ui(Supplier<T> task) {
		// A one-element array carries the result out of the lambda, which cannot assign a local;
		// syncExec blocks until the task has run.
		Object[] result = new Object[1];
		MobilityLabServlet.getView().parent.getDisplay().syncExec(() -> result[0] = task.get());
		return (T) result[0];
	}

	public static String url() {
		MobilityLabView view = MobilityLabServlet.getView();
		// Before the view or its browser exists this gives an empty string, so waitFor can poll
		// through start-up.
		return view == null || view.browser == null ? "" : ui(() -> view.browser.getUrl());
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 600 checks 100 ms apart, about a minute; the final assert checks once more and
		// fails the test if the condition still does not hold.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	public static String post(String... parameters) throws Exception {
		return request("/mobility_kinematics", parameters);
	}

	/** The answer's body, led by its status when that is not 200. */
	public static String request(String path, String... parameters) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ com.zalrito.motionstudio.Activator.getJettyPort() + path).openConnection();
		// Parameters alternate name and value, and only values are URL-encoded. With no parameters
		// no body is written and the request stays a GET; writing a body makes it a POST.
		if (parameters.length > 0) {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < parameters.length; i += 2) {
				body.append('&').append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
			}
			connection.setDoOutput(true);
			// substring(1) drops the leading &, so post("protocol", "get_joint_angle_list") sends
			// protocol=get_joint_angle_list.
			connection.getOutputStream().write(body.substring(1).getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		// Statuses of 400 and above carry their body on the error stream; a 500 with body Failed
		// comes back as 500 Failed.
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return status == 200 ? text : status + " " + text;
		}
	}

	/** An analysis file whose joints hold X = i, Y = 2i, Z = 3i at sample i. */
	public static void writeAnalysis(String name, int samples, String... joints) {
		try (WritableHdfFile file = HdfFile.write(new File(data, "analysis/" + name).toPath())) {
			WritableGroup angles = file.putGroup("Processed").putGroup("Joint Angles");
			for (String joint : joints) {
				WritableGroup group = angles.putGroup(joint);
				for (int axis = 1; axis <= 3; axis++) {
					double[][] values = new double[samples][1];
					for (int i = 0; i < samples; i++) {
						values[i][0] = axis * i;
					}
					// 'W' + 1, 2 and 3 gives the dataset names X, Y and Z; each dataset is a table
					// with one row per sample and one column.
					group.putDataset(String.valueOf((char) ('W' + axis)), values);
				}
			}
		}
	}
}
