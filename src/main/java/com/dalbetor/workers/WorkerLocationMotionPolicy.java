/*
 * Adjusts the location update interval from successive samples: update takes a nanosecond
 * timestamp, distance moved, accuracy and reported speed, and returns 60000 or 180000
 * milliseconds. A sample that is out of order, more than five minutes after the last, imprecise or
 * faster than 0.5 m/s resets the state to the moving interval. Otherwise it may add stationary
 * evidence, and three pieces plus a two-minute window switch to the slower interval.
 */
package com.dalbetor.workers;

/** Timestamp-only speed gates with delayed stationary cadence demotion. */
final class WorkerLocationMotionPolicy {
  static final long MOVING_INTERVAL_MILLIS = 60_000L;
  static final long STATIONARY_INTERVAL_MILLIS = 180_000L;
  private static final long MAX_SAMPLE_GAP_NANOS = 5L * 60L * 1_000_000_000L;
  private static final double MAX_STATIONARY_ACCURACY = 50.0;
  private static final double MAX_STATIONARY_SPEED = 0.5;
  private static final long MIN_STATIONARY_WINDOW_NANOS =
    2L * 60L * 1_000_000_000L;
  private static final long MIN_EVIDENCE_GAP_NANOS = 30_000_000_000L;

  private long previousTime;
  private double previousAccuracy;
  private boolean hasPrevious;
  private int stationaryEvidence;
  private long stationarySince;
  private long lastEvidenceTime;
  private long interval = MOVING_INTERVAL_MILLIS;

  long intervalMillis() {
    return interval;
  }

  long update(
    long time,
    double meters,
    double accuracy,
    double nativeSpeed
  ) {
    // The previous values are captured before being overwritten, so even a rejected sample becomes
    // the baseline for the next call.
    long previousTime = this.previousTime;
    double previousAccuracy = this.previousAccuracy;
    boolean hasPrevious = this.hasPrevious;
    this.previousTime = time;
    this.previousAccuracy = accuracy;
    this.hasPrevious = time > 0L;

    // A time of zero or less leaves hasPrevious false, so the following call also resets.
    if (!hasPrevious || time <= previousTime) {
      reset(time);
      return interval;
    }
    long gap = time - previousTime;
    if (
      gap > MAX_SAMPLE_GAP_NANOS ||
      !reliableAccuracy(accuracy) ||
      !reliableAccuracy(previousAccuracy)
    ) {
      reset(time);
      return interval;
    }
    double seconds = gap / 1_000_000_000.0;
    // The computed speed is unknown when meters is negative or not finite, and the sample still
    // passes if the native speed is known.
    double calculated =
      seconds > 0.0 && Double.isFinite(meters) && meters >= 0.0
        ? meters / seconds
        : Double.NaN;
    boolean nativeKnown = Double.isFinite(nativeSpeed) && nativeSpeed >= 0.0;
    boolean calculatedKnown = Double.isFinite(calculated);
    if (
      (!nativeKnown && !calculatedKnown) ||
      (nativeKnown && nativeSpeed > MAX_STATIONARY_SPEED) ||
      (calculatedKnown && calculated > MAX_STATIONARY_SPEED)
    ) {
      reset(time);
      return interval;
    }
    // Evidence grows at most once per 30 s and caps at 3. Example: after a reset at t, slow
    // samples every 30 s reach 3 at t+90 s, but the interval switches to 180000 only at t+120 s.
    if (time - lastEvidenceTime >= MIN_EVIDENCE_GAP_NANOS) {
      stationaryEvidence = Math.min(3, stationaryEvidence + 1);
      lastEvidenceTime = time;
    }
    interval = stationaryEvidence >= 3 &&
        time - stationarySince >= MIN_STATIONARY_WINDOW_NANOS
      ? STATIONARY_INTERVAL_MILLIS
      : MOVING_INTERVAL_MILLIS;
    return interval;
  }

  /**
   * Both the current and the previous sample need an accuracy within [1, 50] meters.
   */
  private static boolean reliableAccuracy(double accuracy) {
    return Double.isFinite(accuracy) &&
      accuracy >= 1.0 &&
      accuracy <= MAX_STATIONARY_ACCURACY;
  }

  private void reset(long time) {
    stationaryEvidence = 0;
    stationarySince = time;
    lastEvidenceTime = time;
    interval = MOVING_INTERVAL_MILLIS;
  }
}
