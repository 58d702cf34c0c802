// Stand-in for the data-sync host's push initiator plug-in interface (not available): the host
// hands each received data file to handle(type, InputStream).
package cn.com.norverio.wap.datasync.pi;

public interface PIHandler {
  void handle(int type, Object data) throws Exception;
}
