// Stand-in for the host's servlet base: serves resources and answers the page's protocol requests.
package com.zalrito.mobilitylab.servlets;

import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocol;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocolException;
import com.zalrito.mobilitylab.handshake.JvmClientRegistryScanner;
import com.zalrito.mobilitylab.views.MobilityLabView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MobilityLabServlet extends HttpServlet {
	public static MobilityLabView view;

	public static MobilityLabView getView() {
		return view;
	}

	protected void sendErrorResponse(HttpServletResponse response, Throwable cause, int status, String message)
			throws IOException {
		if (cause != null) {
			cause.printStackTrace();
		}
		response.setStatus(status);
		response.setContentType("text/plain;charset=utf-8");
		response.getWriter().write(message);
	}

	protected void serveUrl(HttpServletResponse response, URL url) throws IOException {
		response.setContentType(URLConnection.guessContentTypeFromName(url.getPath()));
		try (InputStream in = url.openStream()) {
			in.transferTo(response.getOutputStream());
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ModelProtocol protocol = ModelProtocol.valueOf(request.getParameter("protocol"));
		try {
			String json = JvmClientRegistryScanner.handlers.get(protocol).processRequest(request.getParameterMap());
			response.setContentType("application/json");
			if (json != null) {
				response.getWriter().write(json);
			}
		} catch (ModelProtocolException e) {
			sendErrorResponse(response, e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
}
