/*
 * Smooths a stream of angles by filtering their sine and cosine in two separate LowPassFilter
 * instances and recombining them with atan2, so inputs near 350 and 10 degrees blend toward 0
 * rather than 180.
 */
package com.esri.android.map;

/**
 * Helper class to smooth heading data noise.
 *
 */
class HeadingSmoother {

  final GpsLocationLayer layer;

  private double radians;
  private LowPassFilter cosFilter;
  private LowPassFilter sinFilter;

  public HeadingSmoother(GpsLocationLayer gpsLocationLayer, double processNoise, double measurementNoise) {
    this.layer = gpsLocationLayer;
    cosFilter = new LowPassFilter(layer, processNoise, measurementNoise);
    sinFilter = new LowPassFilter(layer, processNoise, measurementNoise);
  }

  public void updateHeading(double degrees) {
    sinFilter.filter(Math.sin(Math.toRadians(degrees)));
    cosFilter.filter(Math.cos(Math.toRadians(degrees)));

    radians = Math.atan2(sinFilter.getValue(), cosFilter.getValue());
    // atan2 returns values in (-π, π]; adding 2π moves the result into [0, 2π), so getDegrees
    // stays in [0, 360).
    if (radians < 0) {
      radians += 2 * Math.PI;
    }
  }

  public double getRadians() {
    return radians;
  }

  public double getDegrees() {
    return Math.toDegrees(radians);
  }
}
