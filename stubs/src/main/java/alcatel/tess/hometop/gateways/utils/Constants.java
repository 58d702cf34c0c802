// Stand-in for the gateway library's constants interface (not available): the PPG's own
// Constants extends it and uses none of its members.
package alcatel.tess.hometop.gateways.utils;

public interface Constants {
}
