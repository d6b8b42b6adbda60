package com.amazon.kindleautomatictimezone;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;

/**
 * This class channels all the calls to the metrics API. Caller of this
 * class does not know about actual implementation of metrics recording.
 */
public class MetricsManager {
    private static final String TAG = "MetricsManager";

    // The metrics API requires a service name and a source name.
    // Metrics are submitted under the AutomaticTimezoneService namespace
    // with Atz as the default source.
    private static final String DEFAULT_SOURCE = "Atz";
    private static final String DOMAIN = "AutomaticTimezoneService";

    // Android metrics factory used for recording metrics
    private static MetricsFactory sMetricFactory = null;

    // Metric names used by caller of this class

    /** Number of Request attempts made for Connection */
    public static final String METRIC_CONN_ATTEMPT_COUNT = "numberOfAttempts";

    /** Atz Response delay */
    public static final String METRIC_ATZ_RESPONSE_DELAY = "atzResponseDelay";

    /** Failed attempts reason - MAP connection */
    public static final String METRIC_ATZ_FAIL_REASON_MAP = "MapFailure";

    /** Failed attempts reason - DCAS request */
    public static final String METRIC_ATZ_FAIL_REASON_DCAS = "DcasFailure";

    /** Wrong timezone prediction */
    public static final String METRIC_WRONG_TZ_PREDICTION = "WrongTimeZonePrediction";

    /** Timezone cache full */
    public static final String METRIC_ATZ_CACHE_FULL = "atzTimeZoneCacheFull";

    /**
     * Created on first use and cached in a static field, so every later event goes through the
     * same factory. The application context must already be available when the first metric is
     * recorded.
     */
    private static MetricsFactory getMetricsFactory() {
        if (sMetricFactory == null) {
            // App Context is needed to obtain the factory.
            Context context = AtzApplication.getAppContext();

            // Get factory instance, cached for later calls.
            sMetricFactory = AndroidMetricsFactoryImpl.getInstance(context);
        }

        return sMetricFactory;
    }

    /**
     * Increments a counter metric
     * @param source - Source name to be used
     *               null to use default source
     * @param counterName - Name of the counter to be incremented
     */
    public static void recordCounterMetric(String source, String counterName) {
        // A null name is logged and dropped. No event is created and the factory is not touched.
        if (counterName == null) {
            Log.e(TAG, "invalid counterName passed");
            return;
        }

        MetricEvent metricEvent = null;
        // A null source falls back to DEFAULT_SOURCE, so both paths submit under DOMAIN.
        if (source != null)
            metricEvent = createMetricEvent(source);
        else
            metricEvent = createMetricEvent();

        // Each call builds and records its own event, so this counter rises by exactly one per
        // call.
        metricEvent.addCounter(counterName, 1);
        recordMetric(metricEvent);
    }

    /**
     * Discreet value metric must be recorded if run time values must be captured in metrics.
     * For example - Sessionlength, Response delay etc.
     * @param source - Source name to be used
     *               null to use default source
     * @param metricName - Metric name
     * @param metricValue Metric value
     */
    public static void recordDiscreteValueMetric(String source, String metricName, double metricValue) {
        // Same rule as for counters: a null name is logged and nothing is recorded.
        if (metricName == null) {
            Log.e(TAG, "invalid metricName passed");
            return;
        }

        MetricEvent metricEvent = null;
        if (source != null)
            metricEvent = createMetricEvent(source);
        else
            metricEvent = createMetricEvent();

        metricEvent.addCounter(metricName, metricValue);
        recordMetric(metricEvent);
    }

    /**
     * Creates metric event with default source name
     * @return Metric event created
     */
    private static MetricEvent createMetricEvent() {
        return createMetricEvent(DEFAULT_SOURCE);
    }

    /**
     * Creates metric event with provided source name
     * @param source - Source name to be used
     * @return Metric event created
     */
    private static MetricEvent createMetricEvent(String source) {
        MetricsFactory metricsFactory = getMetricsFactory();
        // Every event carries DOMAIN as its service name; only the source differs between callers.
        MetricEvent metricEvent = metricsFactory.createMetricEvent(DOMAIN, source);
        return metricEvent;
    }

    /**
     * Records a MetricEvent
     * @param metricEvent - MetricEvent to be recorded
     */
    private static void recordMetric(MetricEvent metricEvent) {
        // Recording reuses the cached factory, so it matches the factory that created the event.
        MetricsFactory metricsFactory = getMetricsFactory();
        metricsFactory.record(metricEvent);
    }
}
