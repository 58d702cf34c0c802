// Stand-in for the gateway's flow control (not available): counts the PPG's requests per second
// and refuses them past flowControl.ppgFlowLimit (0: no limit).
package cn.com.norverio.wapgw.flow;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;

public class FlowController {

  public static final String PARAM_REPORT_INTERVAL = "flowControl.reportInterval";
  public static final String PARAM_ENQUIRY_INTERVAL = "flowControl.enquiryInterval";
  public static final String PARAM_FLOW_LIMIT = "flowControl.ppgFlowLimit";

  private final boolean enabled;
  private ProxyletConfig config;
  private long second;
  private int count;
  private int lastFlow;

  /** Whether to control the flow, and the component whose flow it is. */
  public FlowController(boolean enabled, Object owner) {
    this.enabled = enabled;
  }

  public void init(ProxyletConfig config) throws ProxyletException {
    this.config = config;
  }

  /** Counts one request; false when the limit of this second is reached. */
  public synchronized boolean accept() {
    long now = System.currentTimeMillis() / 1000;
    if (now != second) {
      lastFlow = now == second + 1 ? count : 0;
      second = now;
      count = 0;
    }
    int limit = config.getIntParameter(PARAM_FLOW_LIMIT, 0);
    if (enabled && limit > 0 && count >= limit)
      return false;
    count++;
    return true;
  }

  /** Requests accepted in the last whole second. */
  public synchronized int getPpgFlow() {
    return lastFlow;
  }

  public int getReportInterval() {
    return config.getIntParameter(PARAM_REPORT_INTERVAL, 1);
  }

  public int getEnquiryInterval() {
    return config.getIntParameter(PARAM_ENQUIRY_INTERVAL, 3);
  }
}
