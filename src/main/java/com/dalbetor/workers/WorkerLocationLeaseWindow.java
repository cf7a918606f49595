package com.dalbetor.workers;

/**
 * Bounds a location lease expressed in elapsed time: validates its window and
 * derives the remaining duration and deadline.
 */
final class WorkerLocationLeaseWindow {
  static final long MAX_DURATION_MILLIS = 12L * 60L * 60L * 1000L;
  static final long MAX_FUTURE_ISSUED_MILLIS = 30_000L;

  static long remainingMillis(
    long elapsedNow,
    long expiresElapsed,
    long issuedElapsed
  ) {
    // Example: now 1000, expires 61000, issued 500 gives remaining 60000 and span 60500, so 60000
    // is returned.
    try {
      // An overflow in any subtraction is reported as the same invalid-window error.
      final long remaining = Math.subtractExact(expiresElapsed, elapsedNow);
      final long issueAge = Math.subtractExact(issuedElapsed, elapsedNow);
      if (remaining <= 0L ||
        remaining > MAX_DURATION_MILLIS ||
        issueAge > MAX_FUTURE_ISSUED_MILLIS ||
        expiresElapsed <= issuedElapsed) {
        throw invalid();
      }
      // The nearer of the remaining time and the full lease span wins.
      final long duration = Math.min(
        remaining,
        Math.subtractExact(expiresElapsed, issuedElapsed)
      );
      return duration;
    } catch (ArithmeticException exception) {
      throw invalid();
    }
  }

  /** Returns a last-accepted-fix + lease deadline, never extending it by inspection time. */
  static long deadlineElapsed(
    long elapsedNow,
    long expiresElapsed,
    long issuedElapsed,
    long lastAcceptedFixElapsed
  ) {
    // Negative fix times are rejected. Example: a fix at 5000 with 60000 remaining gives a
    // deadline of 65000.
    if (lastAcceptedFixElapsed < 0L) throw invalid();
    final long remaining = remainingMillis(
      elapsedNow,
      expiresElapsed,
      issuedElapsed
    );
    try {
      return Math.addExact(lastAcceptedFixElapsed, remaining);
    } catch (ArithmeticException exception) {
      throw invalid();
    }
  }

  private static IllegalArgumentException invalid() {
    return new IllegalArgumentException("LOCATION_LEASE_WINDOW_INVALID");
  }
}
