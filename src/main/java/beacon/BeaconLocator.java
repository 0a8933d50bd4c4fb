/*
 * Estimates a position from the beacons in range, in one shared instance from getInstance.
 * updateLocation sorts the beacons and can keep only those sharing the dominant KartenId and drop
 * outliers. It then gathers candidate points from circle intersections of each beacon pair and
 * trilateration of each triple. pickClosestPoint takes the densest candidate or the one nearest
 * the first beacon. Smoothing averages it with earlier results in history, which is cleared when
 * the KartenId changes. getLocation, getAccuracy and getIdentifier expose the outcome.
 */
package beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import app.model3.Beacon;
import app.settings.AppLogger;
import app.util.GeoMath;

public class BeaconLocator
{
  private static BeaconLocator instance;

  private static float scaleFactor = 0.75f;

  private static float maxScale = 2.0f;

  /**
   * accuracy threshold for dominant filter
   */
  private static double accuracyThreshold = 5;

  private BeaconLocator()
  {
  }

  private String identifier;
  /**
   * Latitude and longitude of the last estimate; null until updateLocation first succeeds.
   */
  private Double[] location;
  private float accuracy;
  /**
   * Past estimates and their capture times, appended together by addToHistory and averaged when
   * smoothLocation is set.
   */
  private List<Double[]> history = new ArrayList<Double[]>();
  private List<Long> timestamps = new ArrayList<Long>();
  private boolean useCircleIntersection = true;
  private boolean useTriangulation = true;
  private boolean filterOutliers = true;
  private int outlierTolerance = 10; // m

  private float offset = 5;

  private int historySize = 5;
  private long historyTimeout = 60 * 1000;
  private boolean smoothLocation = true;
  private boolean clusterBeacons = true;
  private boolean useWeighting = true;

  private long lastUpdateTime;

  /**
   * holds current position and removes the oldest entry
   * once the history is full and timed out
   */
  private List<Double[]> addToHistory(final Double[] current)
  {
    if (this.history == null || this.timestamps == null) {
      this.history = new ArrayList<Double[]>();
      this.timestamps = new ArrayList<Long>();
    }

    this.history.add(current);
    this.timestamps.add(System.currentTimeMillis());

    // At most one entry goes per call, and only when the list exceeds historySize and the oldest
    // timestamp is older than historyTimeout, or the timeout is 0. Example: with size 5 and 60 s,
    // a sixth point added 30 s after the first is kept, leaving six entries.
    if (this.history.size() > this.historySize &&
 // history timeout
        (this.historyTimeout == 0 || (System.currentTimeMillis() - this.timestamps.get(0)) > this.historyTimeout)) 
    {
      this.history.remove(0);
      this.timestamps.remove(0);
    }

    return this.history;
  }

  /**
   * Intersects the circle of radius r1 around the first beacon with the circle of radius r2 around
   * the second, returning one or two lat/lng points.
   */
  private Double[][] computeCircleIntersections(double lat1, double lng1, double r1, double lat2, double lng2, double r2)
  {
    Double[][] points;

    final double d = GeoMath.haversineDistance(lat1, lng1, lat2, lng2);
    // initialBearing takes radians and gives degrees in 0..360, which destinationPoint takes as
    // radians again.
    final double bearing = GeoMath.initialBearing(GeoMath.toRadians(lat1), GeoMath.toRadians(lng1), GeoMath.toRadians(lat2), GeoMath.toRadians(lng2));
    // Law of cosines: the angle at the first centre between the line to the second centre and the
    // line to an intersection; NaN when the cosine falls outside -1..1.
    final double angle = GeoMath.toDegrees(Math.acos((Math.pow(r1, 2) + Math.pow(d, 2) - Math.pow(r2, 2)) / (2 * r1 * d)));

    double dr12 = r1 + r2;

    /*
     * no (exact) intersection:
     * single point on the connecting line,
     * split in the ratio r1 : r2
     */
    if (dr12 < d + 2) {
      // Example: r1 = 3, r2 = 6, d = 20 gives 9 < 22, so the point lies 20 × 3 / 9 ≈ 6.7 along the
      // line. The +2 margin also sends circles overlapping by less than 2 here, and radii summing
      // to zero or less give the midpoint.
      double d12 = (dr12 <= 0) ? d / 2.0 : d * (r1 / dr12);
      // nur ein Punkt, mittlere Verbinbdungslinie
      points = new Double[][]
      {
          GeoMath.interpolateGreatCircle(lat1, lng1, lat2, lng2, d12 / d) };
    }
    // angle undefined: single point on the first circle towards the second
    else if (Double.isNaN(angle)) {
      // Reached for example when one circle lies inside the other: r1 = 10, r2 = 2, d = 5 give a
      // cosine of 1.21, so the point is placed r1 from the first beacon toward the second.
      points = new Double[][]
      {
          GeoMath.destinationPoint(lat1, lng1, r1, GeoMath.toRadians(bearing)) };
    }
    // two intersection points
    else {
      double a = bearing + angle;
      double b = bearing - angle;

      // Wraps both bearings into 0..360; bearing 350 with angle 20 gives 370, wrapped to 10, and
      // 330.
      if (a > 360) a = a - 360;
      else if (a < 0) a = a + 360;

      if (b > 360) b = b - 360;
      else if (b < 0) b = b + 360;

      points = new Double[][]
      {
          GeoMath.destinationPoint(lat1, lng1, r1, GeoMath.toRadians(a)),
          GeoMath.destinationPoint(lat1, lng1, r1, GeoMath.toRadians(b)) };
    }

    return points;
  }

  private void resetHistoryOnChange(final String name)
  {
    // Clears only when both the previous and the new KartenId are known and differ, so an update
    // with no previous id never clears.
    if (this.identifier != null && name != null && 
        this.history != null && (this.identifier.compareTo(name) != 0)) 
    {
      this.history.clear();
    }
  }

  /**
   * Keeps only beacons sharing the dominant KartenId. The map is filled only when the reference is
   * farther than the threshold or has a negative distance. When the reference is closer, the map
   * stays empty and only beacons sharing the reference's id are kept.
   */
  private void filterByDominantName(final List<Beacon> beaconsInRange, Beacon referenceBeacon)
  {
    if (beaconsInRange != null && beaconsInRange.size() > 0) {

      Map<String, Integer> map = new HashMap<String, Integer>();
      String dominantID = null;
      int max = 0;

      dominantID = (referenceBeacon != null) ? referenceBeacon.getKartenId() : null;

      // (inner) area beacon
      // special - ignore count of other beacons
      double distance = (referenceBeacon != null) ? referenceBeacon.getEstimatedDistance() : -1;
      if (distance < 0 || distance > getAccuracyThreshold()) {
        for (int idx = 0; idx < beaconsInRange.size(); idx++) {
          Beacon beacon = beaconsInRange.get(idx);
          Integer count = map.get(beacon.getKartenId());
          if (count == null)
            count = 0;
          map.put(beacon.getKartenId(), count + 1);
        }

        // Only a strictly larger count replaces max, so ties keep the id the HashMap yields first.
        // Example: ids A, A, B with the reference 8 away, above 5, make A dominant.
        for (String id : map.keySet()) {
          Integer count = map.get(id);
          if (count != null) {
            if (max < count) {
              max = count;
              dominantID = id;
            }
          }
        }
      }

      /*
       * keep only beacons of the dominant ID: the reference's own when it is
       * within the threshold, otherwise the most frequent one
       */
      if (dominantID != null) {
        List<Beacon> toRemove = new ArrayList<Beacon>();
        for (Beacon beacon : beaconsInRange) {
          if (dominantID.compareTo(beacon.getKartenId()) != 0) {
            toRemove.add(beacon);
          }
        }
        beaconsInRange.removeAll(toRemove);
      }
    }
  }

  private void removeOutliers(final List<Beacon> beaconsInRange)
  {
    // Needs at least three beacons. The mean uses getDistance, not the estimated distance used
    // elsewhere, and only beacons more than outlierTolerance below it go. Example: 2, 20 and 26
    // give mean 16, so the beacon at 2 is dropped.
    float size = (float)beaconsInRange.size();
    if (size > 2) {
      double mean = 0;
      for (int idx = 0; idx < beaconsInRange.size(); idx++) {
        Beacon beacon = beaconsInRange.get(idx);
        double d = beacon.getDistance();
        mean += d;
      }
      mean = mean / size;

      List<Beacon> toRemove = new ArrayList<Beacon>();
      for (Beacon beacon : beaconsInRange) {
        if (beacon.getDistance() < (mean - this.outlierTolerance))
          toRemove.add(beacon);
      }

      beaconsInRange.removeAll(toRemove);
    }
  }

  /**
   * Each point counts only later points within q degrees on both axes. q is 0.000001 at depth 0,
   * 0.00001 at depth 1 and 0.0001 at depth 2. If no pair is close even at depthMax, null is
   * returned.
   */
  private Double[] findDensestPoint(final List<Double[]> points, int depth, int depthMax)
  {
    Double[] densest = null;
    int densestCount = -1;

    // Punkte mit mind. lokaler Nähe gruppieren
    double q = Math.pow(10, depth) * 0.000001;

    for (int i = 0; i < points.size(); i++) {
      int cluster = 0;
      Double[] a = points.get(i);

      // j starts at i, so each pair counts only for its earlier point; the first point of a
      // cluster scores highest and ties keep the earlier point.
      for (int j = i; j < points.size(); j++) {
        if (i != j) {
          Double[] b = points.get(j);

          // nahe (quadratische nähe q)
          if (Math.abs(a[0] - b[0]) < q && Math.abs(a[1] - b[1]) < q) {
            cluster++;
          }
        }
      }

      // Example: P0 and P1 within q of each other and P2 far away give counts 1, 0, 0, so P0 wins.
      if (cluster > densestCount) {
        densest = a;
        densestCount = cluster;
      }
    }

    // no cluster found: retry with a larger neighbourhood
    if (densestCount <= 0) {
      densest = (depth < depthMax) ? findDensestPoint(points, depth + 1, depthMax) : null;
    }

    return densest;
  }

  /**
   * referenceBeacon is a lat/lng pair. A single candidate is returned as is; otherwise the densest
   * point wins, and the haversine-nearest candidate is taken only if none is dense enough; an
   * empty list yields null.
   */
  private Double[] pickClosestPoint(List<Double[]> points, Double[] referenceBeacon)
  {
    Double[] closest = null;

    // closest beacon 
    if (points.size() == 1) {
      closest = points.get(0);
    }
    /*
     * try get dense intersections
     */
    else {
      closest = findDensestPoint(points, 0, 2);

      /*
       * fallback: point nearest to the reference beacon
       */
      if (closest == null && referenceBeacon != null) {
        double min = Double.MAX_VALUE;
        for (int idx = 0; idx < points.size(); idx++) {
          Double[] point = points.get(idx);

          // close to closest beacon

          double d = GeoMath.haversineDistance(referenceBeacon[0], referenceBeacon[1], point[0], point[1]);
          if (d < min) {
            min = d;
            closest = point;
          }
        }
      }
    }

    return closest;
  }

  public static BeaconLocator getInstance()
  {
    // Created on the first call and reused afterwards, so history and location carry over between
    // updates.
    if (instance == null) {
      instance = new BeaconLocator();
    }

    return instance;
  }

  private Double[] averagePoint(final List<Double[]> points)
  {
    Double[] average = null;
    if (points != null) {
      double[] vector = new double[3];

      for (int idx = 0; idx < points.size(); idx++) {
        Double[] point = points.get(idx);

        double[] next = GeoMath.toCartesian(point[0], point[1]);
        if (idx == 0) {
          vector = new double[]
          { next[0], next[1], next[2] };
        }
        else {
          vector = GeoMath.addVector(vector, next);
        }
      }

      // Averages the Cartesian forms of the points and converts the mean back rather than
      // averaging raw degrees; a null list gives null.
      vector = GeoMath.divideVector(vector, points.size());
      average = GeoMath.toLatLng(vector);
    }

    return average;
  }

  /**
   * Estimates the current location from the beacons in range.
   * 
   * @param beaconsInRange
   * @return true if a location was calculated
   */
  public boolean updateLocation(List<Beacon> beaconsInRange)
  {
    boolean found = false;

    if (beaconsInRange != null && beaconsInRange.size() > 0) {
      try {
        // Sorting uses Beacon's own ordering; the first element is the reference for filtering,
        // fallback coordinates, identifier and accuracy.
        Collections.sort(beaconsInRange);

        Beacon current = beaconsInRange.get(0);

        if (this.clusterBeacons) {
          filterByDominantName(beaconsInRange, current);
          // The reference may have been filtered out, so the first remaining beacon replaces it.
          if (beaconsInRange.size() > 0) current = beaconsInRange.get(0);
        }

        if (current != null) {
          resetHistoryOnChange(current.getKartenId());

          if (this.filterOutliers) {
            // current stays the reference even if outlier removal drops it from the list.
            removeOutliers(beaconsInRange);
          }

          List<Double[]> points = new ArrayList<Double[]>();
          Double[] referenceCoord = new Double[]
          { current.getLatitude(), current.getLongitude() };

          for (int i = 0; i < beaconsInRange.size(); i++) {
            Beacon a = beaconsInRange.get(i);

            // i < j visits each pair once and k > j each triple once; four beacons give 6 pairs
            // with up to 12 intersection points plus 4 trilaterations.
            for (int j = i; j < beaconsInRange.size(); j++) {

              if (i != j) {
                Beacon b = beaconsInRange.get(j);

                /*
                 * find circle intersections
                 */
                if (this.useCircleIntersection) {
                  Double[][] solutions = computeCircleIntersections(a.getLatitude(), a.getLongitude(), a.getEstimatedDistance(), b.getLatitude(), b.getLongitude(), b.getEstimatedDistance());
                  if (solutions.length > 0 &&
                  // aint no number
                      !(Double.isNaN(solutions[0][0]) || Double.isNaN(solutions[0][1]))) {
                    points.add(solutions[0]);
                  }

                  if (solutions.length > 1 &&
                  // aint no number
                      !(Double.isNaN(solutions[1][0]) || Double.isNaN(solutions[1][1]))) {
                    points.add(solutions[1]);
                  }
                }

                /*
                 * find trilaterated intersection
                 */
                if (this.useTriangulation) {
                  for (int k = j; k < beaconsInRange.size(); k++) {

                    if (j != k) {
                      Beacon c = beaconsInRange.get(k);

                      Double[] solution = GeoMath.trilaterate(a.getLatitude(), a.getLongitude(), a.getEstimatedDistance(), b.getLatitude(), b.getLongitude(), b.getEstimatedDistance(), c.getLatitude(), c.getLongitude(), c.getEstimatedDistance());
                      // Trilateration can give null or NaN coordinates; those candidates are
                      // skipped.
                      if (solution != null && !(Double.isNaN(solution[0]) || Double.isNaN(solution[1]))) {
                        points.add(solution);
                      }
                    }

                  }
                }

              } // if (i != j) 

            }
          }

          Double[] coordinates = null;

          if (points.size() > 0) {
            coordinates = pickClosestPoint(points, referenceCoord);
          }

          // With no usable candidate the reference beacon's own position is used.
          if (coordinates == null) {
            coordinates = new Double[]
            { current.getLatitude(), current.getLongitude() };
          }

          if (this.smoothLocation) {
            addToHistory(coordinates);
            this.location = averagePoint(this.history);
          }
          else {
            this.location = coordinates;
          }

          this.identifier = current.getKartenId();
          // Example: a reference estimated 3.2 away gives an accuracy of 8.2 with the offset of 5.
          this.accuracy = (float)current.getEstimatedDistance() + this.offset;
          this.lastUpdateTime = System.currentTimeMillis();

          found = true;
        }
      }
      catch (Exception ex) {
        // Any exception is logged and false returned; fields assigned before the throw keep their
        // new values.
        ex.printStackTrace();
        AppLogger.error("BeaconNotificationManager: error while calculating beacon location " + ex.getMessage());
      }
    }

    return found;
  }

  public static double getAccuracyThreshold()
  {
    return accuracyThreshold;
  }

  public static float getMaxScale()
  {
    return maxScale;
  }

  public static float getScaleFactor()
  {
    return scaleFactor;
  }

  public float getAccuracy()
  {
    return accuracy;
  }

  public Double[] getLocation()
  {
    return location;
  }

  public String getIdentifier()
  {
    return identifier;
  }

  /**
   * Takes effect on the next addToHistory call, which still drops at most one surplus entry.
   */
  public void setHistorySize(int size)
  {
    this.historySize = size;
  }

  /**
   * A timeout of 0 makes pruning depend on size alone.
   */
  public void setHistoryTimeout(long timeout)
  {
    this.historyTimeout = timeout;
  }
}
