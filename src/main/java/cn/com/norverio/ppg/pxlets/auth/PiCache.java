/*
 * Keeps an in-memory list of push initiators, fed by change events from a FastCache listener, and
 * answers lookups by address, by account, or by address plus account and password. It also runs
 * throughput checks through the shared PerformanceClient. The run() thread writes pisList and
 * pisMap while other threads read them, and list scans lock on pisList. The constructor only
 * configures the performance client, so the cache stays empty until start() runs the thread. On
 * any exception the listener is disconnected and, after two seconds, recreated, and the cache is
 * rebuilt from scratch.
 */
package cn.com.norverio.ppg.pxlets.auth;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import cn.com.norverio.performance.client.PerformanceClient;
import cn.com.norverio.performance.client.ServiceStub;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.ppg.Constants;
import com.caltarex.ppg.dtd.Initiator;
import com.caltarex.ppg.main.PushCounter;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class PiCache extends Thread {
	private Tracer tr = TracerManager.getTracer();
	private FastCache listener;
	private PerformanceClient perfClient;
	private int reportInterval;
	private int enqueryInterval;
	/**
	 * Default intervals handed to the performance client by the constructor, unless the setters
	 * below replace them.
	 */
	private static int PERFORMANCE_REPORT_INTERVAL = 1;
	private static int PERFORMANCE_ENQUERY_INTERVAL = 3;

	public PiCache() {
		listener = null;
		perfClient = PerformanceClient.instance();
		reportInterval = PERFORMANCE_REPORT_INTERVAL;
		enqueryInterval = PERFORMANCE_ENQUERY_INTERVAL;
		super.setPriority(Thread.MAX_PRIORITY);
		try {
			perfClient.setAutoRegister(true);
			perfClient.setDefaultReportInterval(reportInterval);
			perfClient.setDefaultEnquiryInterval(enqueryInterval);
			// A failed init is only logged, so the object is still built and later calls reach the
			// same client instance.
			perfClient.init();
		} catch (Exception e) {
			tr.logWarn("Failed to initial PerformanceClient.", e);
		}
	}

	public void setReportInterval(int reportInterval) {
		this.reportInterval = reportInterval;
		perfClient.setDefaultReportInterval(this.reportInterval);
	}

	public void setEnqueryInterval(int enqueryInterval) {
		this.enqueryInterval = enqueryInterval;
		perfClient.setDefaultEnquiryInterval(this.enqueryInterval);
	}

	public void run() {
		while (true) {
			try {
				// (Re)connect the listener and rebuild the local cache from its events
				listener = new FastCache();
				listener.setListenCriteria(Constants.DB_PUSH_INITIATOR_ID, 39, null);
				listener.activateListener();
				// Cleared on every (re)connect so records from an earlier connection cannot
				// outlive it; the cache is refilled only from events received afterwards.
				pisList.clear();
				pisMap.clear();
				// Leaves this loop only through an exception, which leads to the reconnect path
				// below.
				while (true) {
					FastCache.Entry e = listener.getEvent();
					if (e.getTableId() == Constants.DB_PUSH_INITIATOR_ID) {
						Initiator i = new Initiator();
						i.loadFromByteArray(e.getValue());
						// Event code 4 drops the initiator and its performance service. Any other
						// code is treated as an add: removing by name first makes a changed record
						// replace the old entry rather than duplicate it.
						if (e.getEvent() == 4) {
							removeInitiator(i.getName());
							perfClient.removeService(i.getPerfId());
							if (tr.isEnabled(7))
								tr.logDebug("Removed PI[" + i.getName() + "] - id[" + i.getPerfId() + "]");
						} else {
							removeInitiator(i.getName());
							pisList.add(i);
							// Keyed by account, so if two initiators share an account, the later
							// one owns the map entry.
							pisMap.put(i.getAccount(), i);
						}
					}
				}

			} catch (Exception e) {
				tr.logWarn("PiCache.run() - " + e);
				listener.disconnect();
				try {
					sleep(2000L);
				} catch (InterruptedException ignored) {
				}
			}
		}
	}

	public Initiator getInitiatorByAddress(String ip) {
		tr.logDebug("Look for IP - " + ip);
		synchronized (pisList) {
			for (int i = 0; i < pisList.size(); i++) {
				Initiator pi = (Initiator) pisList.elementAt(i);
				tr.logDebug("try to match - " + pi.getAddress());
				if (pi.getAddress().equals(ip))
					return pi;
			}

		}
		return null;
	}

	public Initiator getInitiatorByAccount(String userName) {
		if (null == userName || 0 == userName.length())
			return null;

		// Map fast path, with a scan as fallback: if A and B share account "x", removing A also
		// deletes the "x" key, and B is then found only by the scan.
		Initiator i = (Initiator) pisMap.get(userName);
		if (null != i)
			return i;
		synchronized (pisList) {
			for (int j = 0; j < pisList.size(); j++) {
				Initiator pi = (Initiator) pisList.elementAt(j);
				if (pi.getAccount().equals(userName))
					return pi;
			}

		}
		return null;
	}

	public Initiator findFirstAuthorizedInitiator(String address, String account,
			String password) {
		if (tr.isEnabled(7))
			tr.logDebug("PiCache.findFirstAuthorizedInitiator - address = "
					+ address + ", account = " + account + ", password = ***");
		boolean withAddress = null != address && 0 != address.length();
		boolean withAccount = null != account && 0 != account.length()
				&& null != password && 0 != password.length();
		// Every initiator that can match needs an address or an account, so with neither given
		// nothing could pass.
		if (!withAddress && !withAccount)
			return null;
		
		synchronized (pisList) {
			Iterator iterator = pisList.iterator();
			while (iterator.hasNext()) {
				Initiator initiator = (Initiator) iterator.next();
				if (!initiator.hasAccount() && !initiator.hasAddress()) {
					if (tr.isEnabled(7))
						tr.logDebug("PiCache.findFirstAuthorizedInitiator - skip " + initiator);
					continue;
				}
				if (initiator.hasAddress()
						&& (!withAddress || !address.equals(initiator.getAddress()))) {
					if (tr.isEnabled(7))
						tr.logDebug("PiCache.findFirstAuthorizedInitiator - Failed to authorize by IP address. address = "
								+ address + ", initiator = " + initiator);
					continue;
				}
				if (initiator.hasAccount()
						&& (!withAccount || !account.equals(initiator.getAccount()) || !password
								.equals(initiator.getPassword()))) {
					if (tr.isEnabled(7))
						tr.logDebug("PiCache.findFirstAuthorizedInitiator - Failed to authorize by account and password. account = "
								+ account + ", password = ***, initiator = " + initiator);
					continue;
				}
				return initiator;
			}
			return null;
		}
	}

	/**
	 * Reads the last measurement of service 71000. The check is exceeded only when globalthreshold
	 * > 0, so 0 or less disables it. With threshold 100 and last 120.5, this returns true and the
	 * counter gets 120. NaN compares false, so it is never exceeded, and it is stored as 0.
	 */
	public boolean isMaxThroughputExceeded(int globalthreshold,
			PushCounter counter) {
		int perfId = 71000;
		float lastPerformance = 0.0F;
		ServiceStub service = perfClient.getService(perfId);
		if (service != null) {
			lastPerformance = service.getLastPerformance();
		}
		boolean threshold = globalthreshold > 0
				&& lastPerformance > globalthreshold;
		counter
				.setEntirePerformance(Float.isNaN(lastPerformance) ? 0
						: (int) lastPerformance);
		if (threshold && tr.isEnabled(4)) {
			tr.logWarn("PPG load[" + lastPerformance
					+ "] is exceeding the configurated global threshold["
					+ globalthreshold + "]!");
		}
		if (tr.isEnabled(7)) {
			tr.logDebug("Global Push Performance = " + lastPerformance);
		}
		if (tr.isEnabled(7)) {
			tr.logDebug("isMaxThroughputExceeded(" + globalthreshold + ") = " + threshold);
		}
		return threshold;
	}

	/**
	 * Checks the limit before recording the request: a rejected request returns true without
	 * requestArrived, so it is not counted. With no initiator, service 60000 is counted and never
	 * rejected.
	 */
	public boolean isMaxThroughputExceeded(Initiator pi) {
		int perfId = -1;
		if (null == pi)
			perfId = 60000;
		else
			perfId = pi.getPerfId();
		ServiceStub service = perfClient.getService(perfId);
		if (null != service && null != pi && pi.getLimit() > 0) {
			if (service.getLastPerformance() > pi.getLimit()) {
				tr.logWarn("PI load [" + service.getLastPerformance()
						+ "] is exceeding configurated threshold[" + pi.getLimit()
						+ "] of PI[" + pi.getName() + "]!");
				return true;
			}
			if (tr.isEnabled(7)) {
				tr.logDebug("PI[" + pi.getName() + "]'s limit = " + pi.getLimit()
						+ " and lastPerformance = " + service.getLastPerformance());
			}
		}
		perfClient.requestArrived(perfId);
		if (tr.isEnabled(7)) {
			tr.logDebug("perfClient.requestArrived ( " + perfId + " )");
		}
		return false;
	}

	/**
	 * Removes only the first entry with that name, along with its map entry keyed by that entry's
	 * account.
	 */
	private void removeInitiator(String name) {
		synchronized (pisList) {
			for (int i = 0; i < pisList.size(); i++) {
				Initiator pi = (Initiator) pisList.elementAt(i);
				if (pi.getName().equals(name)) {
					pisList.remove(i);
					pisMap.remove(pi.getAccount());
					return;
				}
			}

		}
	}

	/**
	 * Instance initializers run before the constructor body, so both collections exist before the
	 * constructor and run() use them.
	 */
	private Vector pisList = new Vector();
	private Map pisMap = new Hashtable();

}
