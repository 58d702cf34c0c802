// Stand-in for the performance service's service definition (not available): an id, a name, the
// statistics interval and the ids of the services it sums up ("60000, 60001, ..."), stored by
// ServiceConfigClient.
package cn.com.norverio.performance.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ServiceConfig {

  private final int id;
  private String name;
  private final int statInterval;
  private String referServiceIds;

  public ServiceConfig(int id, String name, int statInterval) {
    this(id, name, statInterval, null);
  }

  public ServiceConfig(int id, String name, int statInterval, String referServiceIds) {
    this.id = id;
    this.name = name;
    this.statInterval = statInterval;
    this.referServiceIds = referServiceIds;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setReferServiceIds(String referServiceIds) {
    this.referServiceIds = referServiceIds;
  }

  byte[] toByteArray() throws IOException {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(bo);
    o.writeInt(id);
    o.writeUTF(name);
    o.writeInt(statInterval);
    o.writeUTF(referServiceIds == null ? "" : referServiceIds);
    return bo.toByteArray();
  }

  static ServiceConfig fromByteArray(byte[] b) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
    int id = in.readInt();
    String name = in.readUTF();
    int interval = in.readInt();
    String refer = in.readUTF();
    return new ServiceConfig(id, name, interval, refer.isEmpty() ? null : refer);
  }

  public String toString() {
    return "ServiceConfig " + id + " '" + name + "' every " + statInterval + " s, refers to: " + referServiceIds;
  }
}
