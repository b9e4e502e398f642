/*
 * Publishes over JMX the incoming RMI call statistics gathered by IncomingRmiStats: per target
 * class and method buckets, an overall bucket derived from them, and raw running totals. For each
 * report, StatsData copies the buckets, converts nanosecond and millisecond counts to seconds and
 * computes averages. It then renders the result as open-type CompositeData and TabularData, as
 * text lines, or as structured log events. A PeriodicTaskSupport started in onStart and stopped in
 * onStop calls resetData on a timer; resetData takes the data from
 * IncomingRmiStats.resetHistogramData and logs it. Static blocks build the open types in
 * dependency order, and each keeps item names, descriptions and types parallel by position.
 */
package wt.rmi.jmx;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import wt.jmx.core.AttributeListWrapper;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.mbeansResource;
import wt.log4j.LogR;

/**
 * Periodically read and process the data in {@link IncomingRmiStats}.
 */
public final class IncomingRmiStatsMonitor
             extends SelfAwareMBean
          implements IncomingRmiStatsMonitorMBean
{
  // constants

  /** Name of this class for loggers and open type names */
  private static final String CLASSNAME = IncomingRmiStatsMonitor.class.getName();

  /** Name of logger class to specify in {@link LoggingEvent} instances */
  private static final String LOGGER_CLASSNAME = Logger.class.getName();

  /** Number of nanoseconds in one second */
  private static final double NANOSECONDS_PER_SECOND = 1_000_000_000;

  /**
   * logger receives the human-readable reset report and item-count errors; structuredLogger
   * receives one attribute-list event per bucket, and only while its INFO level is enabled.
   */
  private static final Logger
    logger = LogR.getLogger(CLASSNAME),
    structuredLogger = LogR.getLogger(CLASSNAME + ".structuredData");

  /**
   * Key/value pairs returned by getObjectNameSuffix; each inner array holds one key and its value.
   */
  private static final String [] [] OBJECT_NAME_POSTFIX =
  { { "wt.subsystem", "Monitors" },
    { "wt.monitorType", "IncomingRMIStats" } } ;

  /**
   * Loaded during class initialization; every RESOURCE.getString call below, including those in
   * the static blocks, throws MissingResourceException if its key is absent.
   */
  static final ResourceBundle RESOURCE = ResourceBundle.getBundle(jmxResource.class.getName());

  static final ResourceBundle MB_RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());

  // construction & initialization

  public IncomingRmiStatsMonitor () throws NotCompliantMBeanException {
    super(IncomingRmiStatsMonitorMBean.class);
  } // IncomingRmiStatsMonitor()

  // implementation of SelfAwareMBean methods

  public String[][] getObjectNameSuffix () {
    return OBJECT_NAME_POSTFIX;
  } // getObjectNameSuffix()

  // implementation of IncomingRmiStatsMonitorMBean methods

  /**
   * Returns, in whole seconds, the interval between automatic
   * {@linkplain #resetData() reset}s of the data managed by this MBean.
   *
   * @return  Automatic reset interval in seconds
   *
   * @see  #setAutoResetIntervalSeconds setAutoResetIntervalSeconds()
   */
  @Override
  public int getAutoResetIntervalSeconds () {
    // The interval is owned by resetDataTask, so this MBean keeps no copy of its own.
    return resetDataTask.getTaskIntervalSeconds();
  } // getAutoResetIntervalSeconds()

  /**
   * Sets, in whole seconds, the interval between automatic
   * {@linkplain #resetData() reset}s of the data managed by this MBean.
   *
   * @param  seconds
   *           desired auto-reset interval in seconds
   *
   * @see  #getAutoResetIntervalSeconds getAutoResetIntervalSeconds()
   */
  @Override
  public void setAutoResetIntervalSeconds (final int seconds) {
    // Passed straight to resetDataTask; how the running schedule reacts to a new value is decided
    // by PeriodicTaskSupport.
    resetDataTask.setTaskIntervalSeconds(seconds);
  } // setAutoResetIntervalSeconds()

  /**
   * Read by resetData, which copies it once per run so that both of its checks see the same value.
   */
  @Override
  public boolean isLogOnReset () {
    return logOnReset;
  } // isLogOnReset()

  @Override
  public void setLogOnReset (final boolean logOnReset) {
    this.logOnReset = logOnReset;
  } // setLogOnReset()

  @Override
  public String getLoggerName () {
    return logger.getName();
  } // getLoggerName()

  @Override
  public String getStructuredDataLoggerName () {
    return structuredLogger.getName();
  } // getStructuredDataLoggerName()

  @Override
  public CompositeData getRawTotals ()
           throws OpenDataException
  {
    // Values are gathered first and packed afterwards because the CompositeDataSupport below takes
    // them in the order of RAW_TOTALS_DATA_ITEMS.
    final long
      currentTimeMillis,
      currentTimeNanos,
      totalCalls,
      totalCpuNanos,
      totalUserNanos,
      totalBlockedMillis,
      totalWaitedMillis,
      totalCallNanos;

    // All six totals are copied under one hold of rawStatsLock, so they form a single consistent
    // snapshot, and no allocation happens while the lock is held.
    synchronized(IncomingRmiStats.rawStatsLock) {
      totalCalls = IncomingRmiStats.rawTotalCalls;
      totalCpuNanos = IncomingRmiStats.rawTotalCpuNanos;
      totalUserNanos = IncomingRmiStats.rawTotalUserNanos;
      totalBlockedMillis = IncomingRmiStats.rawTotalBlockedMillis;
      totalWaitedMillis = IncomingRmiStats.rawTotalWaitedMillis;
      totalCallNanos = IncomingRmiStats.rawTotalCallNanos;
    } // synchronized(IncomingRmiStats.rawStatsLock)

    // Both clocks are read after the lock is released. timeNanos has no fixed origin and is only
    // useful as a difference between two calls; timeMillis gives the wall-clock time of the
    // sample.
    currentTimeNanos = System.nanoTime();
    currentTimeMillis = System.currentTimeMillis();

    // The value array must follow RAW_TOTALS_DATA_ITEMS position by position: timeMillis,
    // timeNanos and then the six totals. Each value is autoboxed to Long to match the
    // SimpleType.LONG entries.
    return new CompositeDataSupport(
                 RAW_TOTALS_DATA_TYPE,
                 RAW_TOTALS_DATA_ITEMS,
                 new Object []
                 {
                   currentTimeMillis,
                   currentTimeNanos,
                   totalCalls,
                   totalCpuNanos,
                   totalUserNanos,
                   totalBlockedMillis,
                   totalWaitedMillis,
                   totalCallNanos
                 } ) ;
  } // getRawTotals()

  @Override
  public CompositeData getData ()
           throws OpenDataException
  {
    // Builds a fresh StatsData on each call, and its elapsed time runs from the snapshot's
    // nanoTime to the moment of this call.
    return new StatsData(IncomingRmiStats.getHistogramData()).getCompositeData();
  } // getData()

  @Override
  public String[] getDataAsStrings () {
    // Same snapshot path as getData, rendered as text lines instead of open data.
    return new StatsData(IncomingRmiStats.getHistogramData()).getDataAsStrings();
  } // getDataAsStrings()

  @Override
  public void resetData () {
    // One-element holder through which resetHistogramData returns a nanosecond timestamp alongside
    // the data; element 0 is read once the call returns.
    final long [] nanoTimeHolder = new long [1];
    final IncomingRmiStats.Data data =
            IncomingRmiStats.resetHistogramData(nanoTimeHolder);

    // Used as the end point of the interval, so elapsed time is measured against the time recorded
    // by the reset call rather than a later clock read.
    final long nanoTime = nanoTimeHolder[0];
    // The volatile field and the logger level are each read once, so a concurrent setter cannot
    // change the outcome between the two branches below.
    final boolean
      logOnReset = this.logOnReset,
      infoEnabledInStructuredLogger = structuredLogger.isInfoEnabled();

    // StatsData is built only when some output wants it; otherwise the reset data is dropped
    // without being converted.
    if (logOnReset || infoEnabledInStructuredLogger) {
      final StatsData statsData = new StatsData(data, nanoTime);
      // Structured events are sent before the text report, each stamped with the StatsData end
      // time.
      if (infoEnabledInStructuredLogger)
        statsData.logStructuredData();
      if (logOnReset)
      {
        // Calls the appenders directly with a prebuilt INFO event. The event's message is the
        // report joined into one string that starts and ends with a line separator.
        logger.callAppenders(new LoggingEvent(
                                   LOGGER_CLASSNAME,
                                   logger,
                                   Level.INFO,
                                   getLineSeparatedString(statsData.getDataAsStrings()),
                                   null // no throwable
                                 ) ) ;
      } // if(logOnReset)
    } // if(logOnReset || infoEnabledInStructuredLogger)
  } // resetData()

  // overrides of SelfAwareMBean methods

  @Override
  protected MBeanInfo createMBeanInfo (final MBeanInfo parentInfo) {
    // Maps attribute names to their open types, and sizes the map for exactly the two entries.
    final Map<String, OpenType<?>> typeMap = MBeanUtilities.newHashMap(2, 0.75f);
    typeMap.put("Data", STATS_DATA_TYPE);
    typeMap.put("RawTotals", RAW_TOTALS_DATA_TYPE);
    // The parent builds the MBeanInfo first; fixOpenMBeanAttrInfo then receives it along with the
    // type map for the Data and RawTotals attributes.
    return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(parentInfo), typeMap);
  } // createMBeanInfo()

  @Override
  protected void onStart () {
    // Startup goes parent first and then the reset task; onStop reverses this so the task is
    // stopped before the parent shuts down.
    super.onStart();

    resetDataTask.start();
  } // onStart()

  @Override
  protected void onStop () {
    // Stopping the task first keeps any further scheduled resetData run from starting after the
    // parent's stop work begins.
    resetDataTask.stop();

    super.onStop();
  } // onStop()

  // utility methods

  /**
   * Uses {@link MBeanUtilities#formatMessage formatMessage()} to
   * format a data item as a string.
   *
   * @param  messageKey
   *           resource key of message format in
   *           {@link IncomingRmiStatsMonitor#RESOURCE}
   * @param  arg
   *           value to be substituted into the message format
   *
   * @return  Formatted version of the message text
   */
  static String formatDataMessage (final String messageKey,
                                   final Object arg)
  {
    // The resource entry is used as a pattern and arg is its single argument, so a pattern that
    // refers to more than argument 0 gets no value for those slots.
    return MBeanUtilities.formatMessage(RESOURCE.getString(messageKey), new Object [] { arg });
  } // formatDataMessage()

  /**
   * Read once at class load, so a later change to the line.separator property does not affect
   * reports.
   */
  private static final String lineSeparator = System.lineSeparator();

  /**
   * Returns a string separated into lines by the system's line separator,
   * which begins and ends with a line separator.
   */
  private static String getLineSeparatedString (final String [] orig) {
    // Presizes the builder: the sum of all string lengths plus one separator per element and one
    // leading separator. For {"ab","c"} with "\n" that is 3 + 1×3 = 6, matching "\nab\nc\n".
    int
      len = 0;
    for(final String s : orig)
      len += s.length();
    // For an empty array the result is a single line separator.
    len += lineSeparator.length() * (orig.length + 1);

    final StringBuilder
      result = new StringBuilder(len);
    // The leading separator starts the multi-line report on a fresh line after whatever the log
    // layout writes before the message.
    result.append(lineSeparator);
    for(final String s : orig) {
      result.append(s);
      result.append(lineSeparator);
    } // for(each string)
    return result.toString();
  } // getLineSeparatedString()

  // nested types

  /** Runnable scheduled by {@link #resetDataTask} */
  private final class ResetDataTask implements Runnable {

    @Override
    public final void run () {
      // Inner (non-static) class, so this calls resetData on the monitor that created the task.
      resetData();
    } // run()

  }; // class ResetDataTask

  /**
   * Immutable report built from one histogram snapshot. The constructor does all conversion and
   * aggregation, so the three output methods only read fields.
   */
  private static final class StatsData {

    // data

    private final Date
      startTime,
      endTime;
    /**
     * Interval length in fractional seconds, derived from nanosecond differences and not from the
     * Date fields.
     */
    private final double elapsedSeconds;
    private final StatsDataBucket globalStats;
    /**
     * TreeMap, so text lines, structured events and table rows follow the key ordering of
     * StatsHistoKey, not the order of the source map.
     */
    private final Map<StatsHistoKey,StatsDataBucket> histogram;

    // construction & initialization

    StatsData (final IncomingRmiStats.Data data) {
      // Uses the current nanoTime as the end of the interval; resetData instead passes the time
      // recorded by the reset.
      this(data, System.nanoTime());
    } // StatsData()

    StatsData (final IncomingRmiStats.Data data,
               final long nanoTime)
    {
      // Wall-clock "now" is read once and shared by startTime and endTime, so the two Dates are
      // exactly elapsedNanos/1e6 milliseconds apart (truncated).
      final long currentTimeMillis = System.currentTimeMillis();

      // Each key and bucket is copied into a subclass that adds conversion and output methods; the
      // source data object is not modified.
      histogram = new TreeMap<>();
      data.histoData.forEach(
                       (h, bd) ->
          { histogram.put(new StatsHistoKey(h), new StatsDataBucket(bd)); });

      // Monotonic nanoTime values are subtracted because only their difference is meaningful; the
      // wall-clock start is then reconstructed from it.
      final long elapsedNanos = nanoTime - data.nanoTime;
      // Integer division truncates sub-millisecond parts. Example: elapsedNanos 90_500_400_000
      // gives 90_500 ms, so now 1_000_000 yields a start of 909_500, while elapsedSeconds becomes
      // 90.5004.
      final long startTimeMillis =
                   currentTimeMillis - elapsedNanos / 1_000_000L;
      startTime = new Date(startTimeMillis);
      endTime = new Date(currentTimeMillis);
      elapsedSeconds = elapsedNanos / NANOSECONDS_PER_SECOND;

      // Starts from the no-arg constructor's default field values, and then absorbs every
      // histogram bucket through addDataFrom.
      globalStats = new StatsDataBucket();
      histogram.values().forEach(globalStats::addDataFrom);

      // Seconds are computed only after aggregation. globalStats.process() runs once addDataFrom
      // has seen every bucket, so its seconds reflect the combined values and not an empty bucket.
      histogram.values().forEach(StatsDataBucket::process);
      globalStats.process();
    } // StatsData()

    // internal logic

    void logStructuredData () {
      // The overall bucket is logged first with a null key, then each histogram bucket in key
      // order.
      logStructuredData(null, globalStats);
      histogram.forEach(this::logStructuredData);
    } // logStructuredData()

    String [] getDataAsStrings () {
      final List<String> result = new ArrayList<>();

      // The first three lines are the header: start, end and elapsed seconds. Then each bucket,
      // overall first, adds a blank line, a label line and ten value lines; two histogram buckets
      // give 3 + 3×12 = 39 strings.
      result.add(formatDataMessage("1", startTime));
      result.add(formatDataMessage("2", endTime));
      result.add(formatDataMessage("3", elapsedSeconds));
      // The overall section's label comes from RESOURCE, while histogram sections are labelled
      // with the key's toString().
      addDataFor(result, RESOURCE.getString("4"), globalStats);

      histogram.forEach((k, v) -> addDataFor(result, k.toString(), v));

      return result.toArray(new String [result.size()]);
    } // getDataAsStrings()

    CompositeData getCompositeData ()
      throws OpenDataException
    {
      // The map for the overall CompositeData needs exactly the ten OVERALL_DATA_ITEMS names,
      // which addItemsToMap supplies.
      final Map<String,Object>
        overallMap = MBeanUtilities.newHashMap(OVERALL_DATA_ITEMS.length, 0.75f)
      ;

      globalStats.addItemsToMap(overallMap);
      // Only logs on a count mismatch; CompositeDataSupport in the next step checks the names
      // against the type itself and throws OpenDataException if they differ.
      checkItemMap(OVERALL_DATA_TYPE, overallMap,
                                      OVERALL_DATA_ITEMS.length);

      final CompositeData globalStatsData =
                            new CompositeDataSupport(OVERALL_DATA_TYPE,
                                                     overallMap);

      // Sized to the number of buckets; an empty histogram yields an empty table, not null.
      final TabularData histogramTable =
                          MBeanUtilities.newTabularDataSupport(HISTOGRAM_TYPE,
                                                histogram.size(), 0.75f);

      for(final Map.Entry<StatsHistoKey,StatsDataBucket> entry :
            histogram.entrySet())
      {
        final Map<String,Object> bucketMap =
                                   MBeanUtilities.newHashMap(HISTO_BUCKET_DATA_ITEMS.length,
                                              0.75f)
        ;

        // Key items and data items go into one map, giving the two plus ten names of
        // HISTO_BUCKET_DATA_ITEMS.
        entry.getKey().addItemsToMap(bucketMap);
        entry.getValue().addItemsToMap(bucketMap);
        checkItemMap(HISTO_BUCKET_DATA_TYPE, bucketMap,
                                             HISTO_BUCKET_DATA_ITEMS.length);
        // The table's index is every item of the row, so TabularDataSupport rejects a row only if
        // all twelve values equal an existing row.
        histogramTable.put(new CompositeDataSupport(HISTO_BUCKET_DATA_TYPE,
                                                    bucketMap));
      } // for(each histogram bucket)

      final Map<String, Object>
        statsDataMap = MBeanUtilities.newHashMap(STATS_DATA_ITEMS.length, 0.75f)
      ;

      // Keys must match STATS_DATA_ITEMS, with Date, Double, CompositeData and TabularData values
      // in the types declared by STATS_DATA_TYPE.
      statsDataMap.put("startTime", startTime);
      statsDataMap.put("endTime", endTime);
      statsDataMap.put("elapsedSeconds", elapsedSeconds);
      statsDataMap.put("overallStatistics", globalStatsData);
      statsDataMap.put("histogramStatistics", histogramTable);
      // Same size check as above, for the five top-level items.
      checkItemMap(STATS_DATA_TYPE, statsDataMap, STATS_DATA_ITEMS.length);

      return new CompositeDataSupport(STATS_DATA_TYPE, statsDataMap);
    } // getCompositeData()

    // internal logic

    private void logStructuredData (final StatsHistoKey histoKey,
                                    final StatsDataBucket bucket)
    {
      // Capacity 14 covers the largest case: two key attributes, start time, elapsed seconds and
      // ten bucket attributes; the overall event has 13.
      final AttributeList
        attrs = new AttributeList(14);

      // A null key marks the overall bucket, which carries an OverallStats=true flag instead of
      // target class and method.
      if (histoKey != null)
        histoKey.addAttrs(attrs);
      else
        attrs.add(new Attribute("OverallStats", true));
      attrs.add(new Attribute("StartTime", startTime));
      attrs.add(new Attribute("ElapsedSeconds", elapsedSeconds));

      bucket.addAttrs(attrs);

      // Uses the event constructor that takes an explicit timestamp: endTime, not the time of
      // logging, so all events of one report share the same time. The message is the attribute
      // list wrapped by AttributeListWrapper.
      structuredLogger.callAppenders(
                         new LoggingEvent(
                               LOGGER_CLASSNAME,
                               structuredLogger, endTime.getTime(),
                               Level.INFO,
                               AttributeListWrapper.newInstance(attrs),
                               null // no throwable
                             ) ) ;
    } // logStructuredData()

    private void addDataFor (final List<String> result,
                             final String bucketKey,
                             final StatsDataBucket bucket)
    {
      // The blank line separates sections in the joined report.
      result.add("");
      result.add(bucketKey + ':');
      bucket.addDataFor(result);
    } // addDataFor()

    /**
     * Only reports a count mismatch through the logger and never throws, so the caller's next step
     * decides whether building the composite fails.
     */
    private void checkItemMap (final CompositeType type,
                               final Map<String,?> ordinals,
                               final int expectedSize)
    {
      final int actualSize = ordinals.size();
      // Example message: "Incorrect number of items for <type>; was 11, should be 12".
      if (actualSize != expectedSize)
        logger.error("Incorrect number of items for " + type.getTypeName() +
                     "; was " + actualSize + ", should be " + expectedSize);
    } // checkItemMap()

  }; // class StatsData

  /**
   * Wraps a histogram key so its target class and method can be emitted as log attributes or
   * open-data items; the copy constructor leaves the original key untouched.
   */
  private static final class StatsHistoKey extends IncomingRmiStats.HistoBucket {

    // construction & initialization

    StatsHistoKey (final IncomingRmiStats.HistoBucket orig) {
      super(orig);
    } // StatsHistoKey()

    // internal logic

    void addAttrs (final AttributeList result) {
      // Attribute names are capitalized for structured logging, while addItemsToMap uses the
      // lower-case names of HISTO_BUCKET_KEY_ITEMS.
      result.add(new Attribute("TargetClass", targetClass));
      result.add(new Attribute("TargetMethod", targetMethod));

    } // addAttrs()

    void addItemsToMap (final Map<String,Object> result) {
      result.put("targetClass", targetClass);
      result.put("targetMethod", targetMethod);
    } // addItemsToMap()

  }; // class StatsHistoKey

  /**
   * Carries the inherited raw counters plus their values in seconds. The seconds fields stay 0
   * until process() runs, so output methods are called only after it.
   */
  private static final class StatsDataBucket extends IncomingRmiStats.BucketData {

    // data

    double
      cpuSeconds,
      userSeconds,
      blockedSeconds,
      waitedSeconds,
      callSeconds;

    // construction & initialization

    StatsDataBucket () {
    } // StatsDataBucket()

    /**
     * Copies the seven counters field by field; a counter added to BucketData but not listed here
     * starts at its default in the copy.
     */
    StatsDataBucket (final IncomingRmiStats.BucketData orig) {
      completedCalls = orig.completedCalls;
      cpuNanos = orig.cpuNanos;
      userNanos = orig.userNanos;
      blockedMillis = orig.blockedMillis;
      waitedMillis = orig.waitedMillis;
      callNanos = orig.callNanos;
      maxCallNanos = orig.maxCallNanos;
    } // StatsDataBucket()

    // internal logic

    void process () {
      // Dividing by the double constant keeps fractions: 1_500_000_000 ns becomes 1.5 s.
      cpuSeconds = cpuNanos / NANOSECONDS_PER_SECOND;
      userSeconds = userNanos / NANOSECONDS_PER_SECOND;
      // Blocked and waited times are counted in milliseconds, so they are divided by 1000 rather
      // than by the nanosecond constant.
      blockedSeconds = blockedMillis / 1000.;
      waitedSeconds = waitedMillis / 1000.;
      callSeconds =  callNanos / NANOSECONDS_PER_SECOND;
    } // process()

    /**
     * The maximum and the averages are computed here and not stored. With completedCalls 0 the
     * averages are floating-point divisions that give NaN or infinity, not an exception.
     */
    void addAttrs (final AttributeList result) {
      result.add(new Attribute("CompletedCalls", completedCalls));
      result.add(new Attribute("TotalCpuSeconds", cpuSeconds));
      result.add(new Attribute("TotalUserSeconds", userSeconds));
      result.add(new Attribute("TotalBlockedSeconds", blockedSeconds));
      result.add(new Attribute("TotalWaitedSeconds", waitedSeconds));
      result.add(new Attribute("TotalCallSeconds", callSeconds));
      result.add(new Attribute("MaximumCallSeconds", maxCallNanos / NANOSECONDS_PER_SECOND));
      // Example: cpuSeconds 3.0 over 4 completed calls gives an average of 0.75.
      result.add(new Attribute("AverageCpuSeconds", cpuSeconds / completedCalls));
      result.add(new Attribute("AverageUserSeconds", userSeconds / completedCalls));
      result.add(new Attribute("AverageCallSeconds", callSeconds / completedCalls));
    } // addAttrs()

    /**
     * Ten lines, one per resource pattern, in the same order as addAttrs and addItemsToMap; the
     * averages are computed with the same zero-call behaviour.
     */
    void addDataFor (final List<String> result) {
      result.add(formatDataMessage("5", completedCalls));
      result.add(formatDataMessage("6", cpuSeconds));
      result.add(formatDataMessage("7", userSeconds));
      result.add(formatDataMessage("33", blockedSeconds));
      result.add(formatDataMessage("34", waitedSeconds));
      result.add(formatDataMessage("8", callSeconds));
      result.add(formatDataMessage("9", maxCallNanos / NANOSECONDS_PER_SECOND));
      result.add(formatDataMessage("10", cpuSeconds / completedCalls));
      result.add(formatDataMessage("11", userSeconds / completedCalls));
      result.add(formatDataMessage("12", callSeconds / completedCalls));
    } // addDataFor()

    /**
     * Keys must match OVERALL_DATA_ITEMS exactly, and completedCalls's boxed type must match
     * SimpleType.LONG, or CompositeDataSupport rejects the map.
     */
    void addItemsToMap (final Map<String,Object> result) {
      result.put("completedCalls", completedCalls);
      result.put("totalCpuSeconds", cpuSeconds);
      result.put("totalUserSeconds", userSeconds);
      result.put("totalBlockedSeconds", blockedSeconds);
      result.put("totalWaitedSeconds", waitedSeconds);
      result.put("totalCallSeconds", callSeconds);
      result.put("maximumCallSeconds", maxCallNanos / NANOSECONDS_PER_SECOND);
      result.put("averageCpuSeconds", cpuSeconds / completedCalls);
      result.put("averageUserSeconds", userSeconds / completedCalls);
      result.put("averageCallSeconds", callSeconds / completedCalls);
    } // addItemsToMap()

  }; // class StatsDataBucket

  // static constants

  static final String []
    OVERALL_DATA_ITEMS =
        { "completedCalls",
          "totalCpuSeconds",
          "totalUserSeconds",
          "totalBlockedSeconds",
          "totalWaitedSeconds",
          "totalCallSeconds",
          "maximumCallSeconds",
          "averageCpuSeconds",
          "averageUserSeconds",
          "averageCallSeconds" } ;

  /**
   * Allocated at length 12 (10 + 2) here, but left null-filled until the static block below copies
   * the names in.
   */
  static final String []
    HISTO_BUCKET_KEY_ITEMS = { "targetClass", "targetMethod" },
    HISTO_BUCKET_DATA_ITEMS =
    new String [OVERALL_DATA_ITEMS.length + HISTO_BUCKET_KEY_ITEMS.length];

  /**
   * Assigned in the static blocks below, which run in textual order after the fields above are
   * initialized.
   */
  static final CompositeType
    OVERALL_DATA_TYPE,
    HISTO_BUCKET_DATA_TYPE;

  static final TabularType HISTOGRAM_TYPE;

  static final String [] STATS_DATA_ITEMS;

  static final CompositeType STATS_DATA_TYPE;

  static final String [] RAW_TOTALS_DATA_ITEMS;

  private static final CompositeType RAW_TOTALS_DATA_TYPE;

  // static initialization (parallel arrays)

  static {
    // The overall items fill slots 2 to 11, leaving slots 0 and 1 for the key items, so index 2
    // holds "completedCalls".
    System.arraycopy(OVERALL_DATA_ITEMS, 0,
                     HISTO_BUCKET_DATA_ITEMS, HISTO_BUCKET_KEY_ITEMS.length,
                     OVERALL_DATA_ITEMS.length);
    // Keys first: targetClass at 0 and targetMethod at 1, the same layout used for the names and
    // types below.
    System.arraycopy(HISTO_BUCKET_KEY_ITEMS, 0,
                     HISTO_BUCKET_DATA_ITEMS, 0,
                     HISTO_BUCKET_KEY_ITEMS.length);
  } // static initialization (HISTO_BUCKET_DATA_ITEMS)

  static {
    try {
      // Descriptions parallel to OVERALL_DATA_ITEMS by position; the CompositeType constructor
      // requires equal lengths.
      final String [] overallNames =
                      { RESOURCE.getString("13"),
                        RESOURCE.getString("14"),
                        RESOURCE.getString("15"),
                        RESOURCE.getString("35"),
                        RESOURCE.getString("36"),
                        RESOURCE.getString("16"),
                        RESOURCE.getString("17"),
                        RESOURCE.getString("18"),
                        RESOURCE.getString("19"),
                        RESOURCE.getString("20") } ;
      // Only the first type is LONG, for completedCalls; every derived seconds value is DOUBLE.
      final OpenType [] overallTypes =
                        { SimpleType.LONG,
                          SimpleType.DOUBLE,
                          SimpleType.DOUBLE,
                          SimpleType.DOUBLE,
                          SimpleType.DOUBLE,
                          SimpleType.DOUBLE,
                          SimpleType.DOUBLE,
                          SimpleType.DOUBLE,
                          SimpleType.DOUBLE,
                          SimpleType.DOUBLE } ;
      // The type name is qualified by this class's name so it differs from the other open types
      // defined here.
      OVERALL_DATA_TYPE = new CompositeType(CLASSNAME + ".overallData",
                                            RESOURCE.getString("21"),
                                            OVERALL_DATA_ITEMS,
                                            overallNames,
                                            overallTypes);

      final String [] bucketKeyNames =
                      { RESOURCE.getString("22"),
                        RESOURCE.getString("23") } ;
      // Built with the same key-first layout as HISTO_BUCKET_DATA_ITEMS so that names and
      // descriptions line up by index.
      final String [] nestedBucketDataNames =
                      new String [overallNames.length + bucketKeyNames.length];
      // Copying order does not matter because the two ranges do not overlap; only the offsets must
      // match the item array.
      System.arraycopy(overallNames, 0, nestedBucketDataNames,
                                        bucketKeyNames.length,
                                        overallNames.length);
      System.arraycopy(bucketKeyNames, 0, nestedBucketDataNames,
                                          0,
                                          bucketKeyNames.length);
      final OpenType [] bucketKeyTypes =
                        { SimpleType.STRING,
                          SimpleType.STRING } ;
      final OpenType [] nestedBucketDataTypes =
                        new OpenType [overallTypes.length + bucketKeyTypes.length];
      System.arraycopy(overallTypes, 0, nestedBucketDataTypes,
                                        bucketKeyTypes.length,
                                        overallTypes.length);
      System.arraycopy(bucketKeyTypes, 0, nestedBucketDataTypes,
                                          0,
                                          bucketKeyTypes.length);
      // Uses HISTO_BUCKET_DATA_ITEMS, which the earlier static block must already have filled.
      HISTO_BUCKET_DATA_TYPE =
        new CompositeType(CLASSNAME + ".histogramGroupingData",
                          RESOURCE.getString("24"),
                          HISTO_BUCKET_DATA_ITEMS,
                          nestedBucketDataNames,
                          nestedBucketDataTypes);
    }
    catch(final OpenDataException odx) {
      LogR.getLogger(CLASSNAME).error("Failed to set up nested CompositeTypes", odx);

      // Rethrowing fails class initialization, so no instance can be created and later uses of the
      // class get NoClassDefFoundError.
      throw new ExceptionInInitializerError(odx);
    } // try...catch
  } // static initialization (nested types)

  static {
    try {
      // Needs HISTO_BUCKET_DATA_TYPE from the previous block; the index names are all twelve
      // items.
      HISTOGRAM_TYPE =
        new TabularType(CLASSNAME + ".histogramType",
                        RESOURCE.getString("25"),
                        HISTO_BUCKET_DATA_TYPE,
                        HISTO_BUCKET_DATA_ITEMS);
    }
    catch(final OpenDataException odx) {
      LogR.getLogger(CLASSNAME).error("Failed to set up TabularType", odx);

      throw new ExceptionInInitializerError(odx);
    } // try...catch
  } // static initialization (TabularType)

  static {
    // Parallel with the description and type arrays below: start and end as DATE, elapsed as
    // DOUBLE, then the two nested types.
    STATS_DATA_ITEMS =
      new String []
      { "startTime",
        "endTime",
        "elapsedSeconds",
        "overallStatistics",
        "histogramStatistics" };
    try {
      // Embeds OVERALL_DATA_TYPE and HISTOGRAM_TYPE, so this block must come after both are built.
      STATS_DATA_TYPE =
        new CompositeType(CLASSNAME + ".statsDataType",
                          RESOURCE.getString("26"),
                          STATS_DATA_ITEMS,
                          new String []
                          { MB_RESOURCE.getString("66"),
                            MB_RESOURCE.getString("67"),
                            MB_RESOURCE.getString("70"),
                            RESOURCE.getString("21"),
                            RESOURCE.getString("25") },
                          new OpenType [] { SimpleType.DATE,
                                            SimpleType.DATE,
                                            SimpleType.DOUBLE,
                                            OVERALL_DATA_TYPE,
                                            HISTOGRAM_TYPE });
    }
    catch(final OpenDataException odx) {
      LogR.getLogger(CLASSNAME).error("Failed to set up top-level CompositeType", odx);

      throw new ExceptionInInitializerError(odx);
    } // try...catch
  } // static initialization (top-level CompositeType)

  static {
    // Order must match the value array built in getRawTotals: the two timestamps, then the six
    // totals.
    RAW_TOTALS_DATA_ITEMS =
        new String [] { "timeMillis", "timeNanos",
                        "totalCalls", "totalCpuNanos", "totalUserNanos",
                        "totalBlockedMillis", "totalWaitedMillis",
                        "totalCallNanos" } ;
    try {
      // All eight items are LONG because getRawTotals passes raw counters and clock readings
      // without conversion.
      RAW_TOTALS_DATA_TYPE =
        new CompositeType(
              CLASSNAME + ".rawTotalsType",
              RESOURCE.getString("27"),
              RAW_TOTALS_DATA_ITEMS,
              new String []
              { RESOURCE.getString("28"), RESOURCE.getString("29"),
                RESOURCE.getString("13"),
                RESOURCE.getString("30"), RESOURCE.getString("31"),
                RESOURCE.getString("37"), RESOURCE.getString("38"),
                RESOURCE.getString("32") },
              new OpenType [] { SimpleType.LONG, SimpleType.LONG,
                                SimpleType.LONG, SimpleType.LONG,
                                SimpleType.LONG, SimpleType.LONG,
                                SimpleType.LONG, SimpleType.LONG });
    }
    catch(final OpenDataException odx) {
      LogR.getLogger(CLASSNAME).error("Failed to set up raw totals CompositeType", odx);

      throw new ExceptionInInitializerError(odx);
    } // try...catch
  } // RAW_TOTALS_DATA_ITEMS & _TYPE

  // member data

  private final PeriodicTaskSupport resetDataTask =
                                      new PeriodicTaskSupport () {
                                            // Called by PeriodicTaskSupport to obtain the Runnable
                                            // it schedules; each task runs resetData on this
                                            // monitor.
                                            protected final Runnable createTask () {
                                              return new ResetDataTask();
                                            } // createTask()
                                          } ; // resetDataTask
  /**
   * Volatile because the JMX setter and the reset task run on different threads.
   */
  private volatile boolean logOnReset;

}; // class IncomingRmiStatsMonitor
