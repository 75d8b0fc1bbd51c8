/*
 * Holds one record of a launcher activity: its package, class, user serial, label, flag bits,
 * update time, icon bytes and three counters. All of these are final fields, set once in the
 * constructor and read back through getters.
 */
package unnamed;

/**
 * A launcher activity of one user, with its label and icon, as read from its app record.
 */
public class IconEntry {
  private final int id;
  private final String packageName;
  private final String className;
  private final long userSerial;
  private final String label;
  private final int flags;
  private final long updateTime;
  private final byte[] icon;
  private final int count;
  private final int priority;
  private final int version;

  /**
   * Parameters are stored in field order without checks, so a null name, label or icon is kept as
   * given.
   */
  public IconEntry(int id, String packageName, String className, long userSerial, String label,
                   int flags, long updateTime, byte[] icon, int count, int priority, int version) {
    this.id = id;
    this.packageName = packageName;
    this.className = className;
    this.userSerial = userSerial;
    this.label = label;
    this.flags = flags;
    this.updateTime = updateTime;
    // The array reference itself is stored and later returned, not a copy of its contents.
    this.icon = icon;
    this.count = count;
    this.priority = priority;
    this.version = version;
  }

  public int getId() {
    return id;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getClassName() {
    return className;
  }

  public long getUserSerial() {
    return userSerial;
  }

  public String getLabel() {
    return label;
  }

  public int getFlags() {
    return flags;
  }

  public long getUpdateTime() {
    return updateTime;
  }

  public byte[] getIcon() {
    return icon;
  }

  public int getCount() {
    return count;
  }

  public int getPriority() {
    return priority;
  }

  public int getVersion() {
    return version;
  }

  /** Flag bit 0x40 marks a pending entry, as CachedDevice reads it. */
  public boolean isPending() {
    // Tests only bit 0x40. For example, flags 0x41 gives true and 0x01 gives false.
    return (flags & 0x40) == 0x40;
  }
}
