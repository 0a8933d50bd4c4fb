/*
 * Geodesic and map-projection helpers, working mostly on {latitude, longitude} pairs in degrees.
 * The Vincenty inverse and direct solutions on an ellipsoid measure distance and bearing, and walk
 * a distance along a bearing. rotatePoint chains the two to turn a point about a pivot. The screen
 * conversions use it to apply or undo a Bounds rotation around the bounds center, around a linear
 * mapping between the bounds box and a pixel rectangle. haversineDistance and destinationPoint
 * assume a 6371 km sphere, and trilaterate combines the small 3-vector helpers on unit-sphere
 * Cartesian coordinates. All methods are static and share no mutable state; several write into
 * caller-supplied output arrays.
 */
package app.util;

import android.graphics.PointF;

import app.data.Stand;
import geo.Bounds;

public final class GeoMath {
    /**
     * axisRatio equals 1 − flattening. It turns a geodetic latitude φ into a reduced latitude
     * through atan(axisRatio·tan φ).
     */
    private static final double axisRatio = 0.996647189296812d;
    private static final double flattening = 0.0033528107031880554d;
    /**
     * maxIter caps the passes of both Vincenty loops. convergenceLimit is the change in radians
     * between passes below which a loop stops.
     */
    private static final double maxIter = 100;
    private static final double convergenceLimit = 1.0E-12d;
    /**
     * EarthRadius and PolarRadius are the equatorial and polar radii in meters used by the
     * Vincenty series. MeanEarthRadius converts meters into radians in trilaterate.
     */
    private static final double EarthRadius = 6378137d;
    private static final double PolarRadius = 6356752.314d;
    private static final double MeanEarthRadius = 6371000d;


    /**
     * Computes the result of multiplying a vector with a scalar
     *
     * @param scalar
     * @param vector
     * @return vector
     */
    public static double[] scaleVector(double scalar, double[] vector) {
        // Only the first three components are read, and a new array is returned with the input
        // left as is.
        final double[] result = {0.0, 0.0, 0.0};
        result[0] = vector[0] * scalar;
        result[1] = vector[1] * scalar;
        result[2] = vector[2] * scalar;
        return result;
    }

    public static float angleBetween(final float x1, final float y1, final float x2, final float y2) {
        // The cosine is the dot product divided by both lengths. It is clamped to [-1, 1] because
        // rounding can push it just outside, where acos would return NaN. The result is in radians
        // in [0, π]; for (1,0) and (0,1) it is π/2 ≈ 1.5708. A zero-length vector gives 0/0, and
        // NaN passes the clamp unchanged.
        double res = (x1 * x2 + y1 * y2) / (Math.sqrt(x1 * x1 + y1 * y1) * Math.sqrt(x2 * x2 + y2 * y2));
        if (res > 1) {
            res = 1;
        } else if (res < -1) {
            res = -1;
        }
        return (float) Math.acos(res);
    }


    public static double radToDeg(double rad) {
        return rad * 180 / Math.PI;
    }


    public static double degToRad(double x) {
        return x * Math.PI / 180;
    }


    /**
     * The sum is taken modulo 360, and Java's % keeps the sign of the dividend: x = 190 yields 10,
     * and x = -190 yields -10.
     */
    public static double normalizeLongitude(double x) {
        return (x + 180) % 360;
    }

    public static double toDegrees(double x) {
        return x * 180 / Math.PI;
    }

    public static double toRadians(double x) {
        return x * Math.PI / 180;
    }

    /**
     * Vincenty inverse method: writes the distance in meters to output[0] and the initial bearing in degrees to output[1]
     */
    public static void vincentyInverse(double[] from, double[] to, double[] output) {
        // from and to are {lat, lon} in degrees. The reduced latitudes U1 and U2 and their sines
        // and cosines are fixed for the whole loop; only λ changes between passes.
        double dist = 0;

        double f1 = degToRad(from[0]);
        double f2 = degToRad(to[0]);

        double U1 = Math.atan(axisRatio * Math.tan(f1));
        double U2 = Math.atan(axisRatio * Math.tan(f2));
        double sU1 = Math.sin(U1);
        double sU2 = Math.sin(U2);
        double cU1 = Math.cos(U1);
        double cU2 = Math.cos(U2);
        double L1 = degToRad(from[1]);
        double L2 = degToRad(to[1]);
        double L = L2 - L1;

        // λ is the longitude difference being iterated, starting at L.
        double λ = L;


        double sA = 0,
                csA = 0,
                c2σm = 0,
                σ = 0,
                sσ = 0,
                cσ = 0;

        int limit = (int) maxIter;

        do {
            double sλ = Math.sin(λ);
            double cλ = Math.cos(λ);

            double inner = cU2 * sλ;
            inner = Math.pow(inner, 2);
            double outer = cU1 * sU2 - sU1 * cU2 * cλ;
            outer = Math.pow(outer, 2);
            double inside = inner + outer;
            sσ = Math.sqrt(inside);

            // A zero sin σ means the two points coincide. The method then returns without writing
            // output, so the caller's array keeps whatever it held.
            if (sσ == 0)
                return;
            cσ = sU1 * sU2 + cU1 * cU2 * cλ;
            σ = Math.atan2(sσ, cσ);
            sA = cU1 * cU2 * sλ / sσ;

            csA = Math.pow(sA, 2);
            csA = 1 - csA;

            // csA holds cos²α, which is 0 for a line along the equator. There sU1·sU2 is also 0,
            // so the quotient is 0/0 = NaN and is replaced by 0.
            c2σm = cσ - 2 * sU1 * sU2 / csA;
            if (Double.isNaN(c2σm))
                c2σm = 0;
            double C = flattening / 16 * csA * (4 + flattening * (4 - 3 * csA));
            double LL = λ;
            // The new λ adds the ellipsoidal correction to the spherical longitude difference L.
            // The loop feeds it back until successive values agree.
            λ = L + (1 - C) * flattening * sA * (σ + C * sσ * (c2σm + C * cσ * (-1 + 2 * Math.pow(c2σm, 2))));

            limit--;
            // Stops when λ changes by less than convergenceLimit between passes, or after maxIter passes.
            if (Math.abs(λ - LL) > convergenceLimit && limit > 0) {
                continue;
            } else {
                break;
            }

        } while (true);


        // A zero count after the loop is treated as non-convergence, which can happen for nearly
        // antipodal points. Both outputs are then set to -1 as a marker.
        if (limit == 0) {
            output[0] = -1;
            output[1] = -1;
            return;
        }

        // u2, A and B are the series terms from the converged cos²α. The distance is
        // PolarRadius·A·(σ − Δσ).
        double u2 = csA * (Math.pow(EarthRadius, 2) - Math.pow(PolarRadius, 2)) / Math.pow(PolarRadius, 2);
        double A = 1 + u2 / 16384 * (4096 + u2 * (-768 + u2 * (320 - 175 * u2)));
        double B = u2 / 1024 * (256 + u2 * (-128 + u2 * (74 - 47 * u2)));
        double Δσ = B * sσ * (c2σm + B / 4 * (cσ * (-1 + 2 * Math.pow(c2σm, 2)) - B * (1.0 / 6) * c2σm * (-3 + 4 * Math.pow(sσ, 2) * (-3 + 4 * Math.pow(c2σm, 2)))));


        dist = PolarRadius * A * (σ - Δσ);


        // The initial bearing uses the final λ. atan2 gives (−180°, 180°], and negative values are
        // shifted by 360 into [0, 360).
        double αi = Math.atan2(cU2 * Math.sin(λ), cU1 * sU2 - sU1 * cU2 * Math.cos(λ));
        output[1] = radToDeg(αi);
        if (output[1] < 0)
            output[1] += 360;
        output[0] = dist;
    }

    /**
     * Vincenty direct method: moves from center by distance s (meters) along bearing a (degrees) and writes the result to dest
     */
    public static void vincentyDirect(double[] center, double[] dest, double a, double s) {
        // center is {lat, lon} in degrees, a is the bearing in degrees clockwise from north, and s
        // is meters. The result goes to dest as {lat, lon} in degrees. center is read fully before
        // dest is written, so both may be the same array.
        a = degToRad(a);
        double φ1 = degToRad(center[0]),
                L1 = degToRad(center[1]);


        double A, B,
                U1, σ1,
                σ, σm, C, λ,
                φ2,
                u2;

        double tU1 = axisRatio * Math.tan(φ1);
        U1 = Math.atan(tU1);


        double cosa = Math.cos(a),
                sina = Math.sin(a),
                cU1 = Math.cos(U1);

        // σ1 is the angular distance along the geodesic from the equator crossing to the start
        // point.
        σ1 = Math.atan2(tU1, cosa);


        // sinα is the sine of the bearing at the equator crossing; csinα is its squared cosine,
        // which feeds u2 and C.
        double sinα = cU1 * sina;


        double sqsinα = Math.pow(sinα, 2);
        double csinα = 1 - sqsinα;


        u2 = (Math.pow(EarthRadius, 2) - Math.pow(PolarRadius, 2)) * csinα / Math.pow(PolarRadius, 2);
        A = 1 + u2 / 16384 * (4096 + u2 * (-768 + u2 * (320 - 175 * u2)));
        B = u2 / 1024 * (256 + u2 * (-128 + u2 * (74 - 47 * u2)));
        double Δσ = 0;
        double cσm = 0, SQcσm = 0, SQC = 0, sinσ = 0;

        // The first guess is the distance divided by PolarRadius·A. Each pass adds the correction
        // Δσ computed from the previous σ.
        final double σs = s / (A * PolarRadius);
        σ = σs;
        int limit = (int) maxIter;
        do {
            // σm holds 2σ1 + σ, so cσm is the cosine of that doubled term. SQC holds cos σ itself,
            // not a square.
            σm = 2 * σ1 + σ;
            cσm = Math.cos(σm);
            SQcσm = Math.pow(cσm, 2);
            SQC = Math.cos(σ);
            sinσ = Math.sin(σ);
            double SQsC = Math.pow(sinσ, 2);
            Δσ = B * sinσ * (cσm + B / 4 * (SQC * (-1 + 2 * SQcσm) - B * (1.0 / 6) * cσm * (-3 + 4 * SQsC) * (-3 + 4 * SQcσm)));
            double pσ = σ;
            σ = σs + Δσ;
            limit--;
            if (Math.abs(σ - pσ) > convergenceLimit && limit > 0)
                continue;

            break;
        } while (true);

        // sin/cos of σ and cos(2σm) come from the last iteration
        double sU1 = Math.sin(U1);
        double sUsσ = sU1 * sinσ;
        double cUcσ = cU1 * SQC;

        // The latitude and the longitude difference λv on the auxiliary sphere come from the last
        // pass's values. λ then subtracts the ellipsoidal correction that uses C.
        φ2 = Math.atan2(sU1 * SQC + cU1 * sinσ * cosa, Math.sqrt(sqsinα + Math.pow(sUsσ - cUcσ * cosa, 2)) * axisRatio);
        double λv = Math.atan2(sinσ * sina, cUcσ - sUsσ * cosa);
        C = flattening / 16 * csinα * (4 + flattening * (4 - 3 * csinα));
        λ = λv - (1 - C) * flattening * sinα * (σ + sinσ * C * (cσm + C * SQC * (-1 + 2 * SQcσm)));

        dest[0] = radToDeg(φ2);
        // The longitude is L1 plus the offset and is not wrapped, so it can fall outside [-180,
        // 180].
        dest[1] = radToDeg(λ + L1);
    }


    /**
     * Initial bearing in degrees between two points given in radians
     */
    public static double initialBearing(final double _lat1, final double _lon1, final double _lat2, final double _lon2) {
        // Inputs are radians and the result is degrees in [0, 360). From (0, 0) to (0, π/2): y =
        // 1, x = 0, θ = π/2, giving 90.
        final double δ = _lon2 - _lon1;

        final double y = Math.sin(δ) * Math.cos(_lat2);
        final double x = Math.cos(_lat1) * Math.sin(_lat2) - Math.sin(_lat1) * Math.cos(_lat2) * Math.cos(δ);

        final double θ = Math.atan2(y, x);
        return (toDegrees(θ) + 360) % 360;
    }


    /**
     * Haversine formula
     */
    public static double haversineDistance(final double lat1, final double lon1, final double lat2, final double lon2) {
        // Inputs are degrees and the result is meters on a sphere of radius 6371000. From (0,0) to
        // (0,1): a ≈ 7.615e-5, c ≈ 0.0174533 rad, d ≈ 111195 m.
        final int R = 6371000;

        final double φ1 = toRadians(lat1);
        final double φ2 = toRadians(lat2);
        final double Δφ = toRadians(lat2 - lat1);
        final double Δλ = toRadians(lon2 - lon1);

        final double a = Math.sin(Δφ / 2) * Math.sin(Δφ / 2) + Math.cos(φ1) * Math.cos(φ2) * Math.sin(Δλ / 2) * Math.sin(Δλ / 2);
        final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        final double d = R * c;

        return d;

    }

    /**
     * φ1 and λ1 are degrees and d is meters, but θ goes straight into sin and cos, so it must be
     * in radians. The result {lat, lon} is in degrees with the longitude unwrapped. From (0, 0)
     * with d = 111195 and θ = 0 the result is about (1, 0).
     */
    public static Double[] destinationPoint(final double φ1, final double λ1, final double d, final double θ) {
        final int R = 6371000;
        // σ = angular distance d/R; R = 6371 km
        // θ = the bearing (clockwise from north)

        final double φ2 = toDegrees(Math.asin(Math.sin(toRadians(φ1)) * Math.cos(d / R) + Math.cos(toRadians(φ1)) * Math.sin(d / R) * Math.cos(θ)));
        final double λ2 = λ1 + toDegrees(Math.atan2(Math.sin(θ) * Math.sin(d / R) * Math.cos(toRadians(φ1)), Math.cos(d / R) - Math.sin(toRadians(φ1)) * Math.sin(toRadians(φ2))));

        return new Double[]{φ2, λ2};
    }

    public static Double[] interpolateGreatCircle(final double _lat1, final double _lon1, final double _lat2, final double _lon2, double _fraction) {
        // The fraction is clamped to [0, 1], so the result always lies on the arc between the two
        // points.
        if (_fraction > 1) {
            _fraction = 1;
        } else if (_fraction < 0) {
            _fraction = 0;
        }
        final double φ1 = toRadians(_lat1);
        final double λ1 = toRadians(_lon1);
        final double φ2 = toRadians(_lat2);
        final double λ2 = toRadians(_lon2);

        final double Δφ = (φ2 - φ1) / 2;
        final double Δλ = (λ2 - λ1) / 2;

        final double a = Math.sin(Δφ) * Math.sin(Δφ) + Math.cos(φ1) * Math.cos(φ2) * Math.sin(Δλ) * Math.sin(Δλ);
        final double δ = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // δ is the angular distance from the haversine formula, and A and B are the spherical
        // interpolation weights. For identical endpoints δ = 0, the weights become 0/0, and the
        // result is NaN.
        final double A = Math.sin((1 - _fraction) * δ) / Math.sin(δ);
        final double B = Math.sin(_fraction * δ) / Math.sin(δ);

        // The weighted unit vectors are summed and converted back to degrees. From (0,0) to (0,90)
        // at 0.5: δ = π/2, A = B ≈ 0.7071, x = y ≈ 0.7071, z = 0, giving (0, 45).
        final double x = A * Math.cos(φ1) * Math.cos(λ1) + B * Math.cos(φ2) * Math.cos(λ2);
        final double y = A * Math.cos(φ1) * Math.sin(λ1) + B * Math.cos(φ2) * Math.sin(λ2);
        final double z = A * Math.sin(φ1) + B * Math.sin(φ2);

        final double ψ = Math.atan2(z, Math.sqrt(y * y + x * x));
        final double Ž = Math.atan2(y, x);

        final Double[] point = new Double[2];
        point[0] = toDegrees(ψ);
        point[1] = toDegrees(Ž);

        return point;
    }

    public static void latLngToScreen(final double _lat, final double _lon, final float[] _output, final float _width, final float _height, final Bounds _bounds) {
        latLngToScreenWithFlag(_lat, _lon, _output, _width, _height, _bounds, false);
    }

    /**
     * The point is first rotated about the bounds center, which rotatePoint reads as {lat, lon},
     * unless ignoreRotation is set. Longitude then maps linearly from west to x, and latitude from
     * north downward to y.
     */
    public static void latLngToScreenWithFlag(final double _lat, final double _lon, final float[] _output, final float _width, final float _height, final Bounds _bounds, boolean ignoreRotation) {
        final double centerX = _bounds.getCenterX();
        final double centerY = _bounds.getCenterY();
        final double[] pivot = {centerX, centerY};

        final double[] point = {_lat, _lon};
        rotatePoint(point, pivot, ignoreRotation ? 0 : _bounds.getRotation());

        // Example: west 10, east 12, north 50, south 48 and a 200×200 view; the point (49, 11)
        // maps to x = 100·1 = 100 and y = 100·1 = 100.
        final float x = (float) (_width / (_bounds.getEast() - _bounds.getWest()) * (point[1] - _bounds.getWest()));
        final float y = (float) (_height / (_bounds.getNorth() - _bounds.getSouth()) * (_bounds.getNorth() - point[0]));

        _output[0] = x;
        _output[1] = y;
    }

    /**
     * Stands with equal ids return the point unchanged. Otherwise the point goes through latitude
     * and longitude from stand1's polygon and size to stand2's.
     */
    public static PointF convertScreenPoint(final float _x, final float _y, final Stand _stand1, final Stand _stand2) {
        if (_stand1.getId().equals(_stand2.getId())) {
            return new PointF(_x, _y);
        }
        final double[] latlon = new double[2];
        screenToLatLng(_x, _y, latlon, _stand1.getWidth(), _stand1.getHeight(), _stand1.getPolygon());
        final float[] result = new float[2];
        latLngToScreen(latlon[0], latlon[1], result, _stand2.getWidth(), _stand2.getHeight(), _stand2.getPolygon());
        return new PointF(result[0], result[1]);
    }

    public static void screenToLatLng(final float _x, final float _y, final double[] _output, final float _width, final float _height, final Bounds _bounds) {
        screenToLatLngWithFlag(_x, _y, _output, _width, _height, _bounds, false);
    }

    /**
     * This is the inverse of latLngToScreenWithFlag. It applies the linear mapping first and then
     * rotates by the negated bounds rotation to undo the forward turn.
     */
    public static void screenToLatLngWithFlag(final float _x, final float _y, final double[] _output, final float _width, final float _height, final Bounds _bounds, boolean ignoreRotation) {
        _output[0] = _bounds.getNorth() - _y * (_bounds.getNorth() - _bounds.getSouth()) / _height;
        _output[1] = _bounds.getWest() + _x * (_bounds.getEast() - _bounds.getWest()) / _width;

        final double centerX = _bounds.getCenterX();
        final double centerY = _bounds.getCenterY();

        final double[] pivot = {centerX, centerY};
        rotatePoint(_output, pivot, ignoreRotation ? 0 : -_bounds.getRotation());
    }

    /**
     * The three positions become unit vectors on a sphere. Each distance becomes a central angle
     * in radians and is used directly as a length in that unit-sphere space.
     */
    public static Double[] trilaterate(double lat1, double lon1, double _distance1, double lat2, double lon2, double _distance2, double lat3, double lon3, double _distance3) {
        // Find intersections Ps_x and Ps_y of the tree spheres described by the 3 coordinates

        final double[] p1 = toCartesian(lat1, lon1);
        final double[] p2 = toCartesian(lat2, lon2);
        final double[] p3 = toCartesian(lat3, lon3);

        // meter to radians
        final double distance1 = _distance1 / MeanEarthRadius;
        final double distance2 = _distance2 / MeanEarthRadius;
        final double distance3 = _distance3 / MeanEarthRadius;

        // e_x points from p1 to p2. e_y is the part of p1→p3 at right angles to e_x, so i and j
        // are p3's coordinates in that plane.
        final double[] e_x = normalize(subtractVector(p2, p1));
        final double i = dot(e_x, subtractVector(p3, p1));
        final double[] e_y = normalize(subtractVector(subtractVector(p3, p1), scaleVector(i, e_x)));
        final double d = length(subtractVector(p2, p1));
        final double j = dot(e_y, subtractVector(p3, p1));
        // Ps_x and Ps_y locate the point in the plane that matches all three distances. They
        // follow from subtracting the circle equations, with d as the p1–p2 separation.
        final double Ps_x = (distance1 * distance1 - distance2 * distance2 + d * d) / (2 * d);
        final double Ps_y = (distance1 * distance1 - distance3 * distance3 + i * i + j * j) / (2 * j) - (i * Ps_x) / j;

        // A zero d or j with a nonzero numerator makes a coordinate infinite, and then no point is
        // returned.
        if (Double.isInfinite(Ps_x) || Double.isInfinite(Ps_y)) {
            return null;
        } else {
            // The point is rebuilt from p1 plus the two plane offsets. toLatLng reads only its
            // direction, so it need not lie on the unit sphere.
            return toLatLng(addVector(addVector(p1, scaleVector(Ps_x, e_x)), scaleVector(Ps_y, e_y)));
        }
    }

    /**
     * Computes the result of adding two given vectors
     *
     * @param a
     * @param b
     * @return vector a+b
     */
    public static double[] addVector(double[] a, double[] b) {
        double[] v = {0.0, 0.0, 0.0};
        v[0] = a[0] + b[0];
        v[1] = a[1] + b[1];
        v[2] = a[2] + b[2];
        return v;
    }

    /**
     * Computes the result of subtracting two given vectors
     *
     * @param a
     * @param b
     * @return vector a-b
     */
    public static double[] subtractVector(double[] a, double[] b) {
        double[] v = {0.0, 0.0, 0.0};
        v[0] = a[0] - b[0];
        v[1] = a[1] - b[1];
        v[2] = a[2] - b[2];
        return v;
    }

    /**
     * Computes the result of a given vector with a given scalar
     *
     * @param vector
     * @param scalar
     * @return vector/scalar
     */
    public static double[] divideVector(double[] vector, double scalar) {
        // A zero scalar yields infinite components, or NaN for zero components.
        double[] v = {0.0, 0.0, 0.0};
        v[0] = vector[0] / scalar;
        v[1] = vector[1] / scalar;
        v[2] = vector[2] / scalar;
        return v;
    }

    /**
     * A zero vector has length 0, so every component becomes NaN.
     */
    public static double[] normalize(double[] vector) {
        double length = length(vector);
        return divideVector(vector, length);
    }

    /**
     * Produces a unit vector with x toward longitude 0, y toward longitude 90 and z toward the
     * north pole; (0, 90) gives about (0, 1, 0).
     */
    public static double[] toCartesian(double lat, double lng) {
        double lat_2 = toRadians(lat);
        double lng_2 = toRadians(lng);
        double[] vec = {Math.cos(lat_2) * Math.cos(lng_2), Math.cos(lat_2) * Math.sin(lng_2), Math.sin(lat_2)};
        return vec;
    }

    public static Double[] toLatLng(double[] vec) {
        // Any array other than three components returns null. Both angles come from atan2, so the
        // vector's length does not affect the result.
        if(vec!=null && vec.length == 3) {
            double lat = Math.atan2(vec[2], Math.sqrt(Math.pow(vec[0], 2) + Math.pow(vec[1], 2)));
            double lng = Math.atan2(vec[1], vec[0]);
            return new Double[]{toDegrees(lat), toDegrees(lng)};
        }
        return null;
    }

    /**
     * Rotates point in place around origin by rotation degrees
     */
    public static void rotatePoint(double[] point, double[] origin, double rotation) {
        // Both arrays are {lat, lon} in degrees. The point is measured from origin with the
        // Vincenty inverse and then rebuilt with the Vincenty direct at the same distance and the
        // bearing plus rotation, written back into point.
        if (rotation == 0) {
            return;
        }
        final double[] r = new double[]{0, 0};
        // r receives {distance, bearing}. If point equals origin, the inverse leaves r at {0, 0},
        // so the direct step moves zero meters.
        vincentyInverse(origin, point, r);
        vincentyDirect(origin, point, r[1] + rotation, r[0]);
    }

    /**
     * Computes the length of a given vector
     *
     * @param vector
     * @return the length of vector
     */
    public static double length(double[] vector) {
        return Math.sqrt(dot(vector, vector));
    }

    /**
     * Computes the dot product of two given vectors
     *
     * @param a
     * @param b
     * @return the result of dot(a, b)
     */
    public static double dot(double[] a, double[] b) {
        // Only the first three components take part, as in the other vector helpers.
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

}
