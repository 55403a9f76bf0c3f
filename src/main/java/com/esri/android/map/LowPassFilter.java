/*
 * Scalar Kalman-style smoother. Each call adds process noise to the error covariance, sets gain to
 * covariance / (covariance + measurementNoise), and moves value by that fraction toward the input.
 */
package com.esri.android.map;

/**
 * Helper class to smooth out signal noise
 *
 */
class LowPassFilter {

  final GpsLocationLayer layer;
  private boolean initialized;
  private double errorCovariance;
  private double processNoise;
  private double measurementNoise;

  private double value;

  public LowPassFilter(GpsLocationLayer gpsLocationLayer, double processNoise, double measurementNoise) {
    this.layer = gpsLocationLayer;
    this.processNoise = processNoise;
    this.measurementNoise = measurementNoise;
  }

  public double filter(double x) {
    // The first sample seeds value, so the first update moves it by zero. With 0.022 and 0.4, the
    // first gain is about 0.052.
    if (!initialized) {
      value = x;
      initialized = true;
    }

    errorCovariance += processNoise;

    double kalmanGain = errorCovariance * (1 / (errorCovariance + measurementNoise));
    errorCovariance *= (1 - kalmanGain);
    value += (kalmanGain * (x - value));

    return value;
  }

  public double getValue() {
    return value;
  }
}
