/*
 * Central hub that owns the registered enablers, routes per-client setting reads and writes, runs
 * delayed tasks and delivers notices. Each settings call picks a ConfigBase by client id: the
 * framework's own FrameworkSettingNames, the single override set by setCurrentHandler, or the
 * store of the enabler registered under that id. Timer tasks are wrapped and scheduled on a
 * single-threaded executor or on the fuser. They are tracked in a map until they finish or are
 * cancelled. Notices go to a matching local enabler, or to every other enabler when unaddressed,
 * and to the bus when one exists. Subclasses supply the transaction registry, local settings and
 * the destroy hook.
 */
package sip.core2;

import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import app.log2.LogSink;
import logging.LoggerFactory;
import messagebus.Bus;
import app.bus.BusException;
import net.oblafen.AudioRoute;
import sip.core.TransactionLayer;

/** ImsFramework.
 *  Holds the enablers, routes setting access per client, schedules timer tasks
 *  and dispatches notices to enablers and to the bus.
 */
public abstract
class ImsFramework
{

  /** log */
  protected static final LogSink log = LoggerFactory.getLogger(ImsFramework.class);

  /** timer list */
  private java.util.Map<java.util.TimerTask, java.util.concurrent.ScheduledFuture<?>> scheduledTasks = new java.util.HashMap<java.util.TimerTask, java.util.concurrent.ScheduledFuture<?>>();

  /**
   * Called both by the run wrapper after a task ends and by cancelTimerTask, so an entry lasts
   * only while its task is pending or running.
   */
  private void
  removeTimerTask(final java.util.TimerTask task)
  {
    synchronized(this.scheduledTasks) {
      log.logInfo("removing timer task");
      this.scheduledTasks.remove(task);
    }
  }

  /**
   * Static bridge that lets the anonymous Runnable in scheduleTimerTaskWithOption reach the
   * private removeTimerTask of its owning framework.
   */
  static
  void
  finishTimerTask(final ImsFramework target, final java.util.TimerTask task)
  {
    target.removeTimerTask(task);
  }

  /** snapshot of enablers */
  private java.util.Map<String, CodeTable> snapshotEnablers()
  {
    // Shallow copy, so the broadcast loop walks a fixed set of enablers even if addEnabler runs
    // while handlers are being called.
    return (java.util.Map<String, CodeTable>)enablers.clone();
  }

  /** message bus */
  private Bus bus;

  /** framework state */
  private int state;

  /** framework module */
  private FrameworkSettingNames localHandler;

  /** timer */
  private java.util.Timer timer;

  /** enablers */
  protected final java.util.HashMap<String, CodeTable> enablers;

  /** fuser */
  private Fuser fuser;

  /** executor */
  private java.util.concurrent.ScheduledExecutorService executor;

  /**
   * A fuser is mandatory and a null one is rejected; the bus may be null, in which case
   * dispatchNotice never uses it.
   */
  protected
  ImsFramework(final Fuser fuser, final Bus bus)
  {
    this.fuser = fuser;

    if(null == this.fuser)
      throw new java.lang.IllegalArgumentException("fuser can't be null");

    this.bus = bus;

    if(null == this.bus)
      log.logDebug("Bus is null");

    // Starting at -1 means the first updateState call with any other value reports a change.
    this.state = -1;
    this.localHandler = new FrameworkSettingNames(this);
    // A daemon timer thread does not keep the JVM alive; destroy cancels it.
    this.timer = new java.util.Timer("ImsFramework", true/*isDaemon*/);
    this.enablers = new java.util.HashMap<String, CodeTable>();

    // Default scheduler for timer tasks; being single-threaded, it runs tasks one after another.
    this.executor = Executors.newSingleThreadScheduledExecutor();
  }

  /**
   * on notice.
  */
  public abstract void onNotice(SipMessage notice);

  /** name of the client served by the current handler */
  private String currentName;

  /** current handler */
  private ConfigBase currentHandler;

  /**
   * Clears the framework settings, the current handler override and every enabler's store, but
   * leaves enablers registered and scheduled tasks in place.
   */
  public
  void
  stop()
  {
    this.localHandler.clear();

    if(null != this.currentHandler) this.currentHandler.clear();

    // The map is locked while its values view is walked, so addEnabler cannot change it
    // mid-iteration.
    synchronized(this.enablers) {
      final java.util.Collection<CodeTable> enablerList = enablers.values();
      for (final CodeTable enabler : enablerList) {
        final ConfigBase config = enabler.getStore();
        if(null != config) config.clear();
      }
    }
  }

  /** destroy. */
  protected abstract void onDestroy();

  /**
   * destroy.
  */
  public
  void
  destroy()
  {
    // The subclass hook runs first, while the timer, executor, enablers and bus are still in
    // place.
    onDestroy();

    this.timer.cancel();
    this.timer = null;
    // shutdownNow tries to interrupt a running task and discards pending ones.
    this.executor.shutdownNow();
    this.enablers.clear();
    // From here on getFuser and getBus return null.
    this.fuser = null;
    this.bus = null;
  }

  public final Bus
  getBus()
  {
    return this.bus;
  }

  public final FrameworkSettingNames
  getLocalHandler()
  {
    return this.localHandler;
  }

  /** transaction registry. */
  public abstract TransactionLayer getRegistry();

  /**
   * dispatch the notice to the target enabler, or to all other enablers when it has no destination.
   * the bus is used only when busAvailable is set and a bus exists.
  */
  public
  void
  dispatchNotice(final SipMessage notice, boolean busAvailable)
  {
    // A null destination marks a broadcast; otherwise the id is first looked up among local
    // enablers.
    final String destinationAddress = notice.getDestination();

    // Without a bus the flag is forced off, so a caller's true cannot lead to a send on a null
    // bus.
    if(null == this.bus) busAvailable = false;

    if(null != destinationAddress) {

      // unicast notice
      // intra-framework
      final CodeTable targetEnabler = getEnabler(destinationAddress);

      // A local enabler takes precedence: the notice is handled in-process and is not also sent on
      // the bus.
      if(null != targetEnabler) {
        if(log.isErrorEnabled())
          log.logFatal("dispatchNotice <intra-framework>: dst=[" + destinationAddress + "], notice=[" + notice + "]");

        // intra-framework notice
        targetEnabler.handleNotice(notice);

      } else if(busAvailable) {
        // inter-framework notice

        if(log.isErrorEnabled())
          log.logFatal("dispatchNotice <inter-framework>: dst=[" + destinationAddress + "], notice=[" + notice + "]");

        // Bus failures are logged and swallowed, so the caller never sees a BusException.
        try {
          this.bus.send(notice);
        } catch(final BusException e) {
          log.logError("failed to dispatchNotice <inter-framework>: dst=[" + destinationAddress + "], notice=[" + notice + "]", e);
        }

      } else {
        // With no local enabler and no usable bus, the notice is only logged.
        if(log.isErrorEnabled())
          log.logFatal("dispatchNotice: no targets are found; dst=[" + destinationAddress + "], notice=[" + notice + "]");

      }

    } else {
      // broadcast notice
      if(log.isErrorEnabled()) log.logFatal("dispatchNotice <intra-broadcast>: dst=[BROADCAST], notice=[" + notice + "]");

      // Example: with enablers A and B and a notice whose source is A, only B handles it, and then
      // the notice goes to the bus if allowed.
      final java.util.Map<String, CodeTable> enablerMap = snapshotEnablers();

      // Skipping the enabler whose id equals the notice source keeps a broadcaster from receiving
      // its own notice.
      for(final CodeTable enabler : enablerMap.values()) {
        // check loopbacked or not
        if(!notice.getSource().equals(enabler.getId())) {

          if(log.isErrorEnabled())
            log.logFatal("dispatchNotice <intra-broadcast>: dst=[BROADCAST], enabler=[" + enabler.getId() + "]");

          enabler.handleNotice(notice);
        }
      }

      // A broadcast reaches local enablers and also, when the bus is usable, the bus.
      if(busAvailable) {
        // inter-framework notice

        if(log.isErrorEnabled())
          log.logFatal("dispatchNotice <inter-broadcast>: dst=[BROADCAST], notice=[" + notice + "]");

        try {
          // non-addressed message
          this.bus.send(notice);
        } catch(final BusException e) {
          log.logError("failed to dispatchNotice <inter-broadcast>: dst=[BROADCAST], notice=[" + notice + "]", e);
        }

      }

    }

  }

  /**
   * schedule a timer task.
  */
  public
  void
  scheduleTimerTask(final java.util.TimerTask task, final long mesc)
  {
    // Plain scheduling never uses the fuser.
    scheduleTimerTaskWithOption(task, mesc, false/*fuser*/);
  }

  /**
   * schedule a timer task with option.
  */
  public
  void
  scheduleTimerTaskWithOption(final java.util.TimerTask task, final long mesc, final boolean useFuser)
  {
    long deltaMesc = mesc;

    // Delays under one second are raised, so 250 becomes 1000 while 1500 is kept.
    if(deltaMesc < 1000/*mesc*/) {
      log.logDebug("interval too short, mesc=[" + deltaMesc + "]");
      deltaMesc = 1000/*mesc*/;
    }

    // Scheduling and recording the future happen under one lock. A task that fires early therefore
    // waits in its finally clause until its entry exists, and only then removes it.
    synchronized(this.scheduledTasks) {

      final java.lang.Runnable taskRunnable = new java.lang.Runnable() {
        public void run()
        {
          // The finally clause removes the tracking entry even when the task throws.
          try {
            task.run();
          } finally {
            finishTimerTask(ImsFramework.this, task);
          }
        }
      };

      // Reads the framework's own boolean setting for key 131096; the fuser is chosen only when
      // both this setting and useFuser are true.
      final boolean usable = this.isEnabledFor("framework", 131096);

      final java.util.concurrent.ScheduledFuture<?> newTask = (useFuser && usable) ?
              getFuser().schedule(taskRunnable, deltaMesc, TimeUnit.MILLISECONDS) :
              executor.schedule(taskRunnable, deltaMesc, TimeUnit.MILLISECONDS);

      // The map is keyed by the TimerTask itself, so scheduling the same task again replaces its
      // stored future, and only the latest one can then be cancelled.
      this.scheduledTasks.put(task, newTask);
    }

  }

  /**
   * get framework setting as InetAddress.
  */
  public
  InetAddress
  getAddressFor(final String clientId, final int key)
  {
    // Routing shared by every per-client getter and setter. A null id or "framework" selects
    // FrameworkSettingNames, an id equal to the name given to setCurrentHandler selects that
    // handler, and any other id selects the store of the enabler registered under it.
    ConfigBase config = null;

    if((null == clientId) || "framework".equals(clientId)) {
      config = this.localHandler;
    } else {
      // The override is checked before the enabler map, so it wins over an enabler registered with
      // the same id.
      if((null != this.currentName) && this.currentName.equals(clientId))
        config = this.currentHandler;
      else
        config = getEnabler(clientId).getStore();
    }

    return config.getInetAddress(key);
  }

  /**
   * get framework setting as payload.
  */
  public
  AudioRoute
  getPayloadFor(final String clientId, final int key)
  {
    ConfigBase config = null;

    if((null == clientId) || "framework".equals(clientId)) {
      config = this.localHandler;
    } else {
      if((null != this.currentName) && this.currentName.equals(clientId))
        config = this.currentHandler;
      else
        config = getEnabler(clientId).getStore();
    }

    // AudioRoute values are read through the store's URI accessor.
    return config.getUri(key);
  }

  /**
   * Returns true only on a change: from -1, updateState(2) logs the transition and returns true,
   * and a second updateState(2) returns false.
   */
  protected
  boolean
  updateState(int state)
  {
    boolean updated = false;

    if(this.state != state) {
      log.logDebug("update framework state. [" + StateNames.nameOf(this.state) + "] -> [" + StateNames.nameOf(state) + "]");
      this.state = state;
      updated = true;
    }

    return updated;
  }

  /**
   * set framework setting.
  */
  public
  void
  setPayloadFor(final String clientId, final int key, final AudioRoute value)
  {
    ConfigBase config = null;

    if((null == clientId) || "framework".equals(clientId)) {
      config = this.localHandler;
    } else {
      if((null != this.currentName) && this.currentName.equals(clientId))
        config = this.currentHandler;
      else
        config = getEnabler(clientId).getStore();
    }

    // Writes go to the same store that getPayloadFor reads for that client id.
    config.putUri(key, value);
  }

  public abstract void setPayload(final int key, final AudioRoute value);

  /**
   * add an enabler.
  */
  public
  void
  addEnabler(final CodeTable enabler)
  {
    log.logInfo("addEnabler. id=[" + enabler.getId() + "]");

    // Registering an id that already exists replaces the earlier enabler.
    synchronized(this.enablers) {
      this.enablers.put(enabler.getId(), enabler);
    }

    // After the map update, each transaction user the enabler supplies is added to the subclass's
    // registry, outside the enabler lock; a null array skips this step.
    final TransactionUser[] transUsers = enabler.getHandlers();
    if(null != transUsers) {
      // register transactions
      for(int i = 0; i < transUsers.length; i++) {
        getRegistry().addHandler(transUsers[i]);
      }
    }

  }

  /**
   * cancel a timer task.
  */
  public
  void
  cancelTimerTask(final java.util.TimerTask task)
  {
    // Holding the lock across lookup, cancel and removal keeps a concurrent
    // scheduleTimerTaskWithOption for the same task from slipping in between.
    synchronized(this.scheduledTasks) {
      final java.util.concurrent.ScheduledFuture<?> futureTask = this.scheduledTasks.get(task);

      // cancel(true) also interrupts the task if it is already running; a task with no entry is
      // skipped.
      if(null != futureTask)
        futureTask.cancel(true);

      // Java monitors are reentrant, so removeTimerTask can take the lock that is already held
      // here.
      removeTimerTask(task);
    }

  }

  /**
   * check framework setting.
  */
  public
  boolean
  isEnabledFor(final String clientId, final int key)
  {
    ConfigBase config = null;

    if((null == clientId) || "framework".equals(clientId)) {
      config = this.localHandler;
    } else {
      if((null != this.currentName) && this.currentName.equals(clientId))
        config = this.currentHandler;
      else
        config = getEnabler(clientId).getStore();
    }

    // scheduleTimerTaskWithOption uses this lookup for the fuser check.
    return config.getBoolean(key);
  }

  /**
   * get framework setting.
  */
  public
  String
  getStringFor(final String clientId, final int key)
  {
    ConfigBase config = null;

    if((null == clientId) || "framework".equals(clientId)) {
      config = this.localHandler;
    } else {
      if((null != this.currentName) && this.currentName.equals(clientId))
        config = this.currentHandler;
      else
        config = getEnabler(clientId).getStore();
    }

    return config.getString(key);
  }

  /**
   * set the handler used for the given client.
  */
  public
  void
  setCurrentHandler(String clientId, ConfigBase handler)
  {
    // Only one client override exists at a time: a later call replaces both name and handler, and
    // a null name is never matched because lookups test it for null first.
    this.currentName = clientId;
    this.currentHandler = handler;
  }

  /**
   * set framework setting.
  */
  public
  void
  setStringFor(final String clientId, final int key, final String value)
  {
    ConfigBase config = null;

    if((null == clientId) || "framework".equals(clientId)) {
      config = this.localHandler;
    } else {
      if((null != this.currentName) && this.currentName.equals(clientId))
        config = this.currentHandler;
      else
        config = getEnabler(clientId).getStore();
    }

    config.putString(key, value);
  }

  public abstract void setString(final int key, final String value);

  /**
   * set framework setting.
  */
  public
  void
  setAddressFor(final String clientId, final int key, final java.net.InetAddress value)
  {
    ConfigBase config = null;

    if((null == clientId) || "framework".equals(clientId)) {
      config = this.localHandler;
    } else {
      if((null != this.currentName) && this.currentName.equals(clientId))
        config = this.currentHandler;
      else
        config = getEnabler(clientId).getStore();
    }

    config.putInetAddress(key, value);
  }

  public abstract void setAddress(final int key, final java.net.InetAddress value);

  /**
   * set framework setting.
  */
  public
  void
  setLongFor(final String clientId, final int key, final long value)
  {
    ConfigBase config = null;

    if((null == clientId) || "framework".equals(clientId)) {
      config = this.localHandler;
    } else {
      if((null != this.currentName) && this.currentName.equals(clientId))
        config = this.currentHandler;
      else
        config = getEnabler(clientId).getStore();
    }

    config.putLong(key, value);
  }

  /**
   * get framework setting.
  */
  public
  int
  getIntFor(final String clientId, final int key)
  {
    ConfigBase config = null;

    if((null == clientId) || "framework".equals(clientId)) {
      config = this.localHandler;
    } else {
      if((null != this.currentName) && this.currentName.equals(clientId))
        config = this.currentHandler;
      else
        config = getEnabler(clientId).getStore();
    }

    // Same routing as getAddressFor; the int comes from whichever store was selected.
    return config.getInt(key);
  }

  /**
   * set framework setting.
  */
  public
  void
  setFlagFor(final String clientId, final int key, final boolean value)
  {
    ConfigBase config = null;

    if((null == clientId) || "framework".equals(clientId)) {
      config = this.localHandler;
    } else {
      if((null != this.currentName) && this.currentName.equals(clientId))
        config = this.currentHandler;
      else
        config = getEnabler(clientId).getStore();
    }

    config.putBoolean(key, value);
  }

  public abstract void setFlag(final int key, final boolean value);

  /**
   * set framework setting.
  */
  public
  void
  setIntFor(final String clientId, final int key, final int value)
  {
    ConfigBase config = null;

    if((null == clientId) || "framework".equals(clientId)) {
      config = this.localHandler;
    } else {
      if((null != this.currentName) && this.currentName.equals(clientId))
        config = this.currentHandler;
      else
        config = getEnabler(clientId).getStore();
    }

    // Same routing as setPayloadFor; the value lands only in the selected store, not in any other.
    config.putInt(key, value);
  }

  public abstract void setInt(final int key, final int value);

  /** local framework setting, provided by the subclass. */
  public abstract AudioRoute getPayload(final int id) throws BusException;
  /** local framework setting, provided by the subclass. */
  public abstract     String getString(final int id) throws BusException; 
  /** local framework setting, provided by the subclass. */
  public abstract        int getInt(final int id); 
  /** local framework setting, provided by the subclass. */
  public abstract    boolean isEnabled(final int key) throws BusException;
  /** local framework setting, provided by the subclass. */
  public abstract     Object getObject(final int key) throws BusException;
  /** whether the framework is active. */
  public abstract    boolean isActive();
  /** local framework setting, provided by the subclass. */
  public abstract InetAddress getAddress(final int key) throws BusException;

  /**
   * get an enabler by name.
  */
  public
  CodeTable
  getEnabler(final String enablerName)
  {
    // Uses the same lock as addEnabler and stop; a name with no registered enabler yields null.
    synchronized(this.enablers) {
      return this.enablers.get(enablerName);
    }

  }

  /**
   * get framework state.
  */
  public
  int
  getState()
  {
    // Returns the last value stored by updateState, or -1 before any update.
    return this.state;
  }

  /** fuser */
  public
  Fuser
  getFuser()
  {
    return this.fuser;
  }

  /**
   * Ready means the subclass's local int setting for key 65541 equals 1; any exception from getInt
   * counts as not ready instead of propagating.
   */
  public boolean isReady()
  {
    boolean ready = false;

    try {
      if(1 == this.getInt(65541)) ready = true;
    } catch (Exception e) {
      ready = false;
    }

    return ready;
  }

}
