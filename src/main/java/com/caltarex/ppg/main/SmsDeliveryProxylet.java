/*
 * Handles SMS delivery reports for pushed messages. accept stamps each report with its arrival
 * time, and doMessage builds an SmsStatus from the submit message id and channel and passes both
 * to processDeliverReport. That method loads the stored status bytes through PushPersistence and
 * decodes them through a byte stream shared under the instance lock. It then applies the report's
 * status for the recipient and writes the record back once that recipient is no longer pending. A
 * missing record is retried later on a scheduled pool whose size, count and interval come from
 * configuration. An optional Stat thread logs timing averages and maxima every ten seconds.
 */
package com.caltarex.ppg.main;

import alcatel.tess.hometop.gateways.utils.ByteInputStream;

import com.caltarex.ppg.dtd.ClientAddress;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.sms.DeliverReport;
import com.caltarex.proxylet.sms.DeliverReportProxylet;
import com.caltarex.sms.businessobjects.databeans.smpp.SMPPDeliverReportFacade;

import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.ScheduledExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.DataInputStream;

public class SmsDeliveryProxylet implements DeliverReportProxylet, ProxyletConfigListener {

	/**
	 * Configuration names: init applies all four at start, while configEvent applies only the
	 * names reported as changed.
	 */
	public static final String PARAM_STATISTICS = "Push.Statistics";
	public static final String PARAM_RETRY_THREAD_POOL_SIZE = "Push.EventThreadPoolSize";
	public static final String PARAM_RETRY_TIMES = "Push.retryTimes";
	public static final String PARAM_RETRY_INTERVAL = "Push.retryInterval";

	private ProxyletContext ctx;

	/**
	 * Private attribute key set on each report in accept and read back at the end of
	 * processDeliverReport to measure time since arrival.
	 */
	private static final Object ACCEPT_TIME = new Object();
	private Stat stat;

	/**
	 * One reader pair per instance, reused for every report, including retries on pool threads, so
	 * decoding is done only inside synchronized(this).
	 */
	private ByteInputStream bin = new ByteInputStream();
	private DataInputStream din = new DataInputStream(bin);

	private PushPersistence pushPersistence;

	/**
	 * These initial values hold only until init reads the configuration, where a missing parameter
	 * falls back to 10, 3 and 10; the interval is in seconds.
	 */
	private int retryThreadPoolSize = 20;
	private int retryTimes = 3;
	private int retryInterval = 10;
	private ScheduledExecutorService executor;

	/**
	 * Re-applies only the changed parameters; the local country code is set again on every event.
	 */
	public void configEvent(ProxyletConfigEvent event) throws ProxyletException {
		init(event.getProxyletConfig(), event.getChangedParameters());
	}

	public void init(ProxyletConfig config) throws ProxyletException {
		// ctx is assigned before the parameters are applied because the Stat thread started there
		// logs through it.
		this.ctx = config.getProxyletContext();
		init(
			config,
			new String[] {
					PARAM_STATISTICS,
					PARAM_RETRY_THREAD_POOL_SIZE,
					PARAM_RETRY_TIMES,
					PARAM_RETRY_INTERVAL });

		// Register on config change event.
		config.registerProxyletConfigListener(this);

		this.pushPersistence = PushHandler.createPushPersistence(config);
		this.pushPersistence.setProxyletContext(this.ctx);
		this.pushPersistence.init(config, "PPGProxylet", "SmsDeliveryProxylet");
	}

	public void destroy() {
		// Stops the statistics thread if one is running, and the retry pool with its pending retries.
		if (stat != null)
			stat.interrupt();
		if (executor != null)
			executor.shutdownNow();
	}

	public String getProxyletInfo() {
		return "SmsDeliveryProxylet V1.0";
	}

	public int accept(DeliverReport msg) {
		msg.setAttribute(ACCEPT_TIME, new Long(System.currentTimeMillis()));
		String submitMessageId = msg.getSubmitMessageId();
		if (this.ctx.isDebugEnabled()) {
			this.ctx
					.debug("Received deliver report for message id: "
							+ submitMessageId);
		}
		return 101;
	}

	public int doMessage(DeliverReport msg) throws ProxyletException {
		String channel = msg.getChannel();
		if (this.ctx.isDebugEnabled()) {
			this.ctx.debug("SmsDeliveryProxylet: received push delivery report:"
							+ "\n\tmsgid: " + msg.getSubmitMessageId()
							+ "\n" + "\trecipient: "
							+ msg.getRecipientAddress() + "\n"
							+ "\tsubmitDate: "
							+ ((SMPPDeliverReportFacade) msg)
									.getSMSCSubTimeFormBody() + "\n"
							+ "\tdoneDate: "
							+ ((SMPPDeliverReportFacade) msg)
							.getSMSCDrTimeFormBody() + "\n"
							+ "\tstatus: " + msg.getStatus() + "\n"
							+ "\tchannel: " + channel +  "\n"
                            + "\terror: " + ((SMPPDeliverReportFacade) msg)
                            .getMsgErrFromBody()
					);
		}
		// The first attempt starts with zero failed loads.
		this.processDeliverReport(msg, new SmsStatus(msg.getSubmitMessageId(), channel), 0);
		return 301;
	}

	/**
	 * Each name is matched on its own and unknown names are ignored. Turning statistics on starts
	 * a Stat thread only if none exists, and turning them off interrupts and drops it.
	 */
	private void init(ProxyletConfig config, String[] names)
			throws ProxyletException {
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			if (PARAM_STATISTICS.equals(name)) {
				if (config.getBooleanParameter(PARAM_STATISTICS)) {
					if (stat == null) {
						stat = new Stat();
						stat.start();
					}
				} else if (stat != null) {
					stat.interrupt();
					stat = null;
				}
			}
			if (PARAM_RETRY_THREAD_POOL_SIZE.equals(name)) {
				this.retryThreadPoolSize = config.getIntParameter(PARAM_RETRY_THREAD_POOL_SIZE, 10);
				// Retries scheduled after this point use the new pool. The old one runs those it has, then ends.
				if (this.executor != null)
					this.executor.shutdown();
				// A new pool is made every time the size parameter is applied, including the first
				// init, so executor is set before any retry can be scheduled.
				this.executor = Executors.newScheduledThreadPool(this.retryThreadPoolSize);
			}
			if (PARAM_RETRY_TIMES.equals(name)) {
				this.retryTimes = config.getIntParameter(PARAM_RETRY_TIMES, 3);
			}
			if (PARAM_RETRY_INTERVAL.equals(name)) {
				this.retryInterval = config.getIntParameter(PARAM_RETRY_INTERVAL, 10);
			}
		}
		// Default country code.
		ClientAddress.setLocalCountryCode(config.getStringParameter(
				"msisdnResolver.localCountryCode", "FR"));
	}

	private void processDeliverReport(DeliverReport dr, SmsStatus ss, int failedLoads) {
		long t0 = 0, getTime = 0, updateTime = 0, t = 0;
		// Reading the field once keeps timing and update on the same Stat object even if
		// statistics are switched off during this call; with no Stat all times stay zero.
		Stat stat = this.stat;
		// Collect stats for this dr
		if (stat != null)
			t0 = System.currentTimeMillis();
		try {
			byte[] key = ss.getKey();
			if (this.ctx.isDebugEnabled()) {
				this.ctx.debug("SmsDeliveryProxylet: process push delivery report:" 
						+ " key = " + new String(key) 
						+ ", recipientAddress = " + dr.getRecipientAddress() 
						+ ",submitDate = " + ((SMPPDeliverReportFacade) dr).getSMSCSubTimeFormBody() 
						+ ",doneDate = " + ((SMPPDeliverReportFacade) dr).getSMSCDrTimeFormBody());
			}
			if (stat != null)
				t = System.currentTimeMillis();
			// A null result means no record was found and leads to the retry path.
			byte[] b = this.pushPersistence.getSmsStatus(key);
			if (stat != null)
				getTime = System.currentTimeMillis() - t;
			if (null == b) {
				// With retryTimes 3 the load is tried four times: the first failure schedules
				// retry 1, and only the fourth failure (4 > 3) gives up.
				failedLoads++;
				if (failedLoads > this.retryTimes) {
					this.ctx.warn("Failed to load SmsStatus from database for " + failedLoads + " times. key = " + new String(key));
					return;
				}
				
				if (this.ctx.isDebugEnabled()) {
					this.ctx.debug("Failed to load SmsStatus from database for " + failedLoads + " times. schedule a retry command. key = " + new String(key));
				}
				// With interval 10 and retryTimes 3, loads run at about 0, 10, 20 and 30 seconds
				// before the report is dropped.
				this.executor.schedule(new RetryCommand(dr, ss, failedLoads), this.retryInterval, TimeUnit.SECONDS);
				return;
			}
			
			// The lock is needed because doMessage and RetryCommand threads can decode at the same
			// time through the shared bin and din.
			synchronized(this) {
				this.bin.init(b, 0, b.length);
				ss.readFrom(this.din);
				ss.setDeliverReport(dr);
			}
			// Statuses 1 and 6 leave the stored status unchanged, 2 sets DELIVERED, and every other
			// value sets REJECTED.
			switch (dr.getStatus()) {
			case 1:
			case 6:
				break;
			case 2:
				ss.setStatus(SmsStatus.DELIVERED, dr.getRecipientAddress());
				break;
			default:
				ss.setStatus(SmsStatus.REJECTED, dr.getRecipientAddress());
			}
			
			if (this.ctx.isDebugEnabled()) {
				this.ctx.debug("SmsDeliveryProxylet: SmsStatus = " + ss.toString());
			}
			
			// The record is written back only when this recipient's status is no longer pending.
			if (ss.getStatus(dr.getRecipientAddress()) != SmsStatus.PENDING) {
				if (stat != null)
					t = System.currentTimeMillis();
				this.pushPersistence.updateSmsStatus(ss, 0L);
				if (stat != null)
					updateTime = System.currentTimeMillis() - t;
			}
			
		} catch (Exception e) {
			// Any failure in loading, decoding or updating is logged here, and the statistics
			// below are still recorded.
			this.ctx.warn("SmsDeliveryProxylet: did not find any pending sms for delivery report id " + dr.getSubmitMessageId(), e);
		}
		
		// Update stats for this dr
		if (stat != null) {
			long t1 = System.currentTimeMillis();
			long msgTime = t1 - t0;
			// Measured from accept, so a report retried once at a 10 second interval shows at
			// least 10000 ms here.
			long acceptTime = t1
					- ((Long) dr.getAttribute(ACCEPT_TIME)).longValue();
			stat.update(acceptTime, msgTime, getTime, updateTime);
		}
	}
	
	/**
	 * Carries the report, its status object and the failed-load count into a later run of
	 * processDeliverReport on a pool thread.
	 */
	private class RetryCommand implements Runnable {
		private DeliverReport sms;
		private SmsStatus ss;
		private int times;
		public RetryCommand(DeliverReport sms, SmsStatus ss, int times) {
			this.sms = sms;
			this.ss = ss;
			this.times = times;
		}
		public void run() {
			if (ctx.isDebugEnabled()) {
				ctx.debug("RetryCommand: retry to process push delivery report:"
								+ "\n\tmsgid: " + sms.getSubmitMessageId()
								+ "\n" + "\trecipient: "
								+ sms.getRecipientAddress() + "\n"
								+ "\tsubmitDate: "
								+ ((SMPPDeliverReportFacade) sms)
										.getSMSCSubTimeFormBody() + "\n"
								+ "\tdoneDate: "
								+ ((SMPPDeliverReportFacade) sms)
								.getSMSCDrTimeFormBody() + "\n"
								+ "\tstatus: " + sms.getStatus() + "\n"
								+ "\tchannel: " + ss.getChannel()
						);
			}
			processDeliverReport(sms, ss, this.times);
		}
	}

	/**
	 * Accumulates totals and maxima per reporting period, and its run loop prints and resets them.
	 */
	private class Stat extends Thread {
		private long acceptTime, maxAcceptTime;
		private long msgTime, maxMsgTime;
		private long getTime, maxGetTime;
		private long updateTime, maxUpdateTime;
		private long drProcessed;

		public Stat() {
		}

		/**
		 * Synchronized with the reset block in run so that a period's sums and count stay
		 * consistent.
		 */
		synchronized void update(long acceptTime, long msgTime, long getTime, long updateTime) {
			this.drProcessed++;
			this.acceptTime += acceptTime;
			this.msgTime += msgTime;
			this.getTime += getTime;
			this.updateTime += updateTime;
			if (acceptTime > this.maxAcceptTime)
				this.maxAcceptTime = acceptTime;
			if (msgTime > this.maxMsgTime)
				this.maxMsgTime = msgTime;
			if (getTime > this.maxGetTime)
				this.maxGetTime = getTime;
			if (updateTime > this.maxUpdateTime)
				this.maxUpdateTime = updateTime;
		}

		public void run() {
			try {
				while (true) {
					Thread.sleep(10000);
					long avgAccept, avgMsg, avgGet, avgUpdate;
					long maxAccept, maxMsg, maxGet, maxUpdate;
					synchronized(this) {
						// Avoids dividing by zero in an idle period, which then logs all averages
						// as 0; the count is reset to 0 below anyway.
						if (drProcessed == 0)
							drProcessed = 1;
						// For example, 4 reports whose accept times total 200 ms give an average
						// of 50.
						avgAccept = acceptTime / drProcessed;
						avgMsg = msgTime / drProcessed;
						avgGet = getTime / drProcessed;
						avgUpdate = updateTime / drProcessed;
						updateTime = 0;
						getTime = 0;
						msgTime = 0;
						acceptTime = 0;
						maxAccept = maxAcceptTime;
						maxMsg = maxMsgTime;
						maxGet = maxGetTime;
						maxUpdate = maxUpdateTime;
						maxUpdateTime = 0;
						maxGetTime = 0;
						maxMsgTime = 0;
						maxAcceptTime = 0;
						drProcessed = 0;
					}
					StringBuffer buf = new StringBuffer();
					buf.append("max accept:");
					buf.append(maxAccept);
					buf.append(", max msg:");
					buf.append(maxMsg);
					buf.append(", max get:");
					buf.append(maxGet);
					buf.append(", max updt:");
					buf.append(maxUpdate);
					buf.append(", accept:");
					buf.append(avgAccept);
					buf.append(", msg:");
					buf.append(avgMsg);
					buf.append(", get:");
					buf.append(avgGet);
					buf.append(", updt:");
					buf.append(avgUpdate);
					ctx.warn(buf.toString());
				}
			} catch (InterruptedException e) {
				// Interruption from destroy or from turning statistics off ends the thread, even
				// while it is sleeping.
				return;
			}
		}
	}
}
