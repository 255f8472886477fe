/*
 * Runs a background thread that rechecks pending payment orders with the order-lookup URL until
 * each one is resolved. Orders come from add() and from a file left by the previous stop(), which
 * the constructor reads and deletes. All access to the list is guarded by the thread object's
 * monitor. After a pass the thread waits on that monitor until resume() or stop() wakes it. stop()
 * saves whatever is still pending for the next instance.
 */
package com.galvabex.android.sdk;

import android.content.Context;
import android.os.Handler;

import com.galvabex.android.sdk.internal.Http;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemOrderChecker implements Runnable {
	private boolean running = false;
	private Thread thread;
	private JSONArray list = new JSONArray();
	private Context context;
	private Handler uiHandler;

	private FireflyPreferences mConfig;

	public SystemOrderChecker(Handler uiHandler, Context context) {
		this.uiHandler = uiHandler;
		this.context = context;

		try {
		    mConfig=FireflyPreferences.single(context);
			thread = new Thread(this);
			// Loaded once and then deleted, so pending orders are restored a single time and not
			// again later.
			File f=new File(context.getFilesDir() + "/rodcell/rodcell_order");
			if (f.exists() && f.canRead()) {
				try {
					String content = Http.readFile(f);
					list = new JSONArray(content);
				} catch (Exception e) {
					e.printStackTrace();
				}
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void execute() {

		// Repeats passes until every order is resolved or stop() clears running; between passes
		// the thread waits 10 seconds.
		while (running && list.length() > 0) {

			for (int i = 0; i < list.length(); i++) {
				try {
					JSONObject post = new JSONObject();

					JSONObject data = list.getJSONObject(i);
					String orderid = data.getString("orderid");
					post.put("orderId", orderid);
					if(mConfig.config.optBoolean("MODE_DEBUG",false)){
						System.out.println("post[" + i + "]=" + post.toString());
					}
					String reply = Http
							.http_get(mConfig.config
									.optString(
											"CHECKORDER_URL",
											"http://203.0.113.10:14351/GSPayCenter/ext/searchorderbyid")
									+ "?orderId=" + orderid);
					if(mConfig.config.optBoolean("MODE_DEBUG",false))
						System.out.println("post reply=" + reply);
					if (!"".equals(reply)) {
						JSONObject retval = new JSONObject(reply);
						int code = retval.getInt("returnCode");
						if (code == 0) {
							JSONObject returnObjs = retval.getJSONObject("returnObjs");
							int payMoney = returnObjs.getInt("payMoney");
							int price = data.getInt("price");
							// Both outcomes drop the order, so any code 0 reply ends its checking
							// whatever payMoney was.
							if (payMoney < price) {
								list.remove(i);
								// Decrementing i after a remove keeps the next element, which has
								// moved down, from being skipped.
								i--;
							} else {
								list.remove(i);
								i--;
							}
						} else if (1003 == code) {
							list.remove(i);
							i--;
						} else if (code > 0) {
							// Retries are counted from 1: after nine positive codes the count
							// reaches 10, and the tenth positive code drops the order.
							int cnt = data.optInt("retrycount", 1);
							if (cnt < 10) {
								cnt++;
								data.put("retrycount", cnt);
								list.put(i, data);
							} else {
								list.remove(i);
								i--;
							}
						} else if (code < 0) {
							// The order is reported to the UI handler as a Result carrying the raw
							// reply, then dropped.
							uiHandler
									.sendMessage(uiHandler.obtainMessage(
											184,
											new Result(
													2,
													"order error: "
															+ retval.toString(),
													null)));

							list.remove(i);
							i--;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				// Called while execute holds the monitor, so this wait releases it and add() and
				// resume() can get in during the pause.
				thread.wait(10000);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Does not wake the thread; a sleeping checker picks up new orders only after resume() or the
	 * next 10-second pause.
	 */
	public void add(JSONObject data) {
		synchronized (thread) {
			list.put(data);
		}
	}

	public void resume() {
		synchronized (thread) {
			thread.notify();
		}
	}

	public void run() {

		// When the queue empties, the thread waits until resume() notifies it. stop() clears
		// running first, so the next check breaks the loop.
		while (true) {

			try {

				synchronized (thread) {
					execute();
				}
				if (running)
					synchronized (thread) {
						thread.wait();
					}
				else
					break;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (running) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void start() {
		running = true;
		// A Thread can be started only once, so a second start() on the same checker throws.
		thread.start();
	}

	public boolean started() {
		return running;
	}

	public void stop() {
		File file = new File(context.getFilesDir() + "/rodcell/rodcell_order");
		if (file.exists() && file.canRead()) {
			file.delete();
		}
		synchronized (thread) {
			try {
				// The list as it is at this moment, including orders not yet resolved, is written
				// out for the constructor to reload next time.
				Http.writeFile(file, list.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (running) {
			synchronized (thread) {
				try {
					// Set while holding the monitor, so a thread woken by notify sees running as
					// false and leaves its loop.
					running = false;
					thread.notify();
				} catch (Exception e) {

				}
			}
		}
	}
}
