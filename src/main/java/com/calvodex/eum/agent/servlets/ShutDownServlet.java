/*
 * Handles HTTP shutdown requests for the agent process. GET and POST both accept only loopback
 * callers and reply "success". They then stop the JVM one second later on a background thread. On
 * Windows, when the process runs as a Tanuki wrapper service, it is stopped through the wrapper;
 * otherwise it exits directly.
 */
package com.calvodex.eum.agent.servlets;

import com.calvodex.eum.util.Util;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tanukisoftware.wrapper.WrapperManager;

public class ShutDownServlet extends HttpServlet {

	private static String iplist = null;

	public ShutDownServlet() {
		
	
	}



	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String requestip = request.getRemoteAddr();
		System.out.println("SHUTDOWM REQUEST FROM IP : "+requestip);
		// Callers from any non-loopback address get 403 and no shutdown is scheduled.
		if(!InetAddress.getByName(requestip).isLoopbackAddress()){
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		startShutDown();
		response.getWriter().println("success");
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String requestip = request.getRemoteAddr();
		System.out.println("SHUTDOWM REQUEST FROM IP : "+requestip);
		if(!InetAddress.getByName(requestip).isLoopbackAddress()){
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		startShutDown();
		response.getWriter().println("success");
	}

	public void startShutDown() {
		// Running the delayed stop on its own thread lets this request finish writing "success"
		// before the JVM goes down.
		Thread t = new Thread() {
			public void run() {
				try {
					// wait one second before shutting down
					Thread.sleep(1000);
					shutDown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	public String shutDown() {
		if(Util.isWindows()){
			// A wrapper-launched service is stopped through the wrapper with exit code 0, not with
			// System.exit.
			if(WrapperManager.isLaunchedAsService()){
				WrapperManager.stop(0);
			}else{
				System.exit(0);
			}
		}else{
			System.exit(0);
		}
		return "success";
	}
	
}
