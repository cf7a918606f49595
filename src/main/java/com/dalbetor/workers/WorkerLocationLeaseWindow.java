package com.dalbetor.workers;

/**
 * Bounds a location lease given in wall-clock milliseconds: validates its window and
 * derives the remaining duration and its deadline on the elapsed clock.
 */
final class WorkerLocationLeaseWindow {
  static final long MAX_DURATION_MILLIS = 12L * 60L * 60L * 1000L;
  static final long MAX_FUTURE_ISSUED_MILLIS = 30_000L;

  static long remainingMillis(
    long nowMillis,
    long expiresAtMillis,
    long issuedAtMillis
  ) {
    // Example: now 1000, expires 61000, issued 500 gives remaining 60000 and span 60500, so 60000
    // is returned.
    try {
      // An overflow in any subtraction is reported as the same invalid-window error.
      final long remaining = Math.subtractExact(expiresAtMillis, nowMillis);
      final long issuedAhead = Math.subtractExact(issuedAtMillis, nowMillis);
      if (remaining <= 0L ||
        remaining > MAX_DURATION_MILLIS ||
        issuedAhead > MAX_FUTURE_ISSUED_MILLIS ||
        expiresAtMillis <= issuedAtMillis) {
        throw invalid();
      }
      // The nearer of the remaining time and the full lease span wins.
      return Math.min(
        remaining,
        Math.subtractExact(expiresAtMillis, issuedAtMillis)
      );
    } catch (ArithmeticException exception) {
      throw invalid();
    }
  }

  /** Returns elapsedNow plus the remaining time: the lease's deadline on the elapsed clock. */
  static long deadlineElapsed(
    long nowMillis,
    long expiresAtMillis,
    long issuedAtMillis,
    long elapsedNow
  ) {
    // A negative elapsedNow is rejected. Example: elapsedNow 5000 with 60000 remaining gives a
    // deadline of 65000.
    if (elapsedNow < 0L) throw invalid();
    final long remaining = remainingMillis(
      nowMillis,
      expiresAtMillis,
      issuedAtMillis
    );
    try {
      return Math.addExact(elapsedNow, remaining);
    } catch (ArithmeticException exception) {
      throw invalid();
    }
  }

  private static IllegalArgumentException invalid() {
    return new IllegalArgumentException("LOCATION_LEASE_WINDOW_INVALID");
  }
}
