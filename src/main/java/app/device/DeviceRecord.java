/*
 * Keeps only a display name; id and detail are accepted and discarded.
 */
package app.device;

public class DeviceRecord
{
  public String name = "";

  public DeviceRecord(String id, String name, String detail)
  {
    this.name = name;
  }
}
