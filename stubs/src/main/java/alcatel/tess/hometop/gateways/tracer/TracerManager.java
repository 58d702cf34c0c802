// Stand-in for the gateway library's tracer manager (not available): gives the default tracer.
package alcatel.tess.hometop.gateways.tracer;

import alcatel.tess.hometop.gateways.utils.Traces;

public class TracerManager {

  public static Tracer getTracer() {
    return Traces.def;
  }
}
