/*
 * addAll runs the inherited request on a new background thread, with no progress listener.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

public class MppAlerts extends MppBrowser
{

	public MppAlerts(ISupportProgress progress)
	{
		super(progress);
	}
	
	public static void addAll() {
		new Thread(new Runnable() {
			public void run() {
				MppAlerts ps = new MppAlerts(null);
 				ps.run();
			}
		}).start();
	}

}
