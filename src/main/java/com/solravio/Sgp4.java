/*
 * Parses one two-line element set in the constructor, converts its fields to radians and
 * per-minute units, recovers the un-Kozai mean motion and stores the drag coefficients and secular
 * rates in private fields. propagate applies those secular terms for an offset in minutes, adds
 * long-period terms, solves Kepler's equation, applies short-period corrections and returns a TEME
 * position and velocity. at turns wall-clock milliseconds into that offset through jdOf and
 * epochJd. Nothing is written after construction, so propagate can be called any number of times
 * in any order.
 */
package com.solravio;

/**
 * Lightweight SGP4 satellite propagator for two-line element sets, using the
 * near-Earth model and the WGS-72 constants below.
 */
public final class Sgp4 {

    // --- WGS-72 constants ----------------------------------------------------
    static final double TWOPI = 2.0 * Math.PI;
    static final double XKE = 60.0 / Math.sqrt(650942.9922085947); // earth radii^3/2 per minute
    static final double J2 = 0.001082616;
    static final double J3 = -2.53881e-06;
    static final double J4 = -1.65597e-06;
    static final double RE = 6378.135;          // km
    static final double MU = 398600.8;          // km^3/s^2
    /**
     * Multiplying by RE and dividing by 60 turns a velocity in earth radii per minute, the unit
     * propagate works in, into km/s.
     */
    static final double VKMPERSEC = (RE * XKE / 60.0); // km/s
    static final double X2O3 = 2.0 / 3.0;
    static final double J3OJ2 = -0.002345069720011528;

    // --- element set (parsed from the TLE) ----------------------------------
    public final String name;
    public final int catalog;
    /** TLE epoch as Julian Date (UT). */
    public final double epochJd;
    /**
     * Angles are held in radians, and no is the recovered mean motion in radians per minute rather
     * than the value written in the TLE.
     */
    final double bstar, inclo, nodeo, ecco, argpo, mo, no;
    public final boolean deepSpace; // period >= 225 min (flagged only; the near-Earth model is always used)

    // --- derived (initl) -----------------------------------------------------
    private double con41, x1mth2, x7thm1, mdot, argpdot, nodedot, eta,
            cc1, cc4, cc5, d2, d3, d4, delmo, sinmao, omgcof, xmcof,
            nodecf, t2cof, xlcof, aycof, t3cof, t4cof, t5cof;
    /**
     * A value of 1 makes propagate skip delomg and the d2..t5cof terms; those fields then stay 0.
     */
    private int isimp;

    /** Parse a 3-line element set: name + two TLE lines ("1 ..." / "2 ..."). */
    public Sgp4(String name, String tle1, String tle2) {
        // A null name becomes empty, but tle1 and tle2 must be long enough for every fixed-column
        // substring, or substring throws; malformed numbers throw NumberFormatException.
        this.name = (name == null) ? "" : name.trim();

        catalog = Integer.parseInt(tle1.substring(2, 7).trim());

        int epochYr = Integer.parseInt(tle1.substring(18, 20).trim());
        double epochDays = Double.parseDouble(tle1.substring(20, 32).trim());
        // Two-digit year pivot: 56 gives 2056, 57 gives 1957.
        int fullYr = (epochYr < 57) ? epochYr + 2000 : epochYr + 1900;
        double jan0 = jd(fullYr, 1, 1, 0, 0, 0.0);
        // Day 1.0 is 0h on 1 January, hence the minus one: epochDays 1.5 lands at jan0 + 0.5, noon
        // on 1 January.
        epochJd = jan0 - 1.0 + epochDays;

        bstar = expo(tle1.substring(53, 61));

        inclo = Math.toRadians(Double.parseDouble(tle2.substring(8, 16).trim()));
        nodeo = Math.toRadians(Double.parseDouble(tle2.substring(17, 25).trim()));
        // The eccentricity column has an implied leading decimal point, so "0001234" becomes
        // 0.0001234.
        ecco = Double.parseDouble("0." + tle2.substring(26, 33).trim());
        argpo = Math.toRadians(Double.parseDouble(tle2.substring(34, 42).trim()));
        mo = Math.toRadians(Double.parseDouble(tle2.substring(43, 51).trim()));
        // Revolutions per day times 2π/1440 gives radians per minute; 15 rev/day becomes about
        // 0.06545 rad/min.
        double no0 = Double.parseDouble(tle2.substring(52, 63).trim()) * TWOPI / 1440.0; // rad/min (Kozai)

        // ---- initl: recover original (un-Kozai) mean motion -------------------
        double cosio = Math.cos(inclo);
        double cosio2 = cosio * cosio;
        double eooSq = 1.0 - ecco * ecco;
        double betao = Math.sqrt(eooSq);
        // Semi-major axis in earth radii from the Kozai mean motion, from Kepler's third law
        // scaled by XKE.
        double ak = Math.pow(XKE / no0, X2O3);
        double d1 = (cosio2 * 3.0 - 1.0) * 0.0008119620000000001 / (betao * eooSq);
        double del = d1 / (ak * ak);
        double adel = ak * (1.0 - del * del - del * (134.0 * del * del / 81.0 + 0.3333333333333333));
        // Every derived term below uses this recovered no, not no0.
        no = no0 / (d1 / (adel * adel) + 1.0);
        // Period in minutes is 2π/no; no = 0.0279 rad/min gives about 225.2 minutes, which sets
        // the flag.
        deepSpace = (TWOPI / no >= 225.0);

        double ao = Math.pow(XKE / no, X2O3);              // semi-major axis, earth radii
        double sinio = Math.sin(inclo);
        double posq = ao * eooSq;
        double con42 = 1.0 - cosio2 * 5.0;
        con41 = -con42 - cosio2 - cosio2;
        double rp = (1.0 - ecco) * ao;                     // perigee radius, earth radii

        isimp = (rp < 1.034492841559484) ? 1 : 0;          // perigee < 220 km

        // drag terms depend on perigee altitude
        double qzms24 = Math.pow(0.006584997024992416, 4.0);
        double perige = (rp - 1.0) * RE;                   // perigee altitude, km
        double sfour;
        // Below 156 km the drag parameter s4 is perigee minus 78 km, and below 98 km it is held at
        // 20 km; a 120 km perigee gives s4 = 42 and qzms24 = ((120 − 42)/RE)^4.
        if (perige < 156.0) {
            double s4 = perige - 78.0;
            if (perige < 98.0) {
                s4 = 20.0;
            }
            qzms24 = Math.pow((120.0 - s4) / RE, 4.0);
            sfour = s4 / RE + 1.0;
        } else {
            sfour = 1.0122292801892716;
        }

        double pinvsq = 1.0 / (posq * posq);
        // tsi and eta feed every drag coefficient that follows.
        double tsi = 1.0 / (ao - sfour);
        eta = ao * ecco * tsi;
        double etasq = eta * eta;
        double eeta = eta * ecco;
        // The absolute value keeps psisq non-negative, since Math.pow of a negative base to the
        // 3.5 power is NaN.
        double psisq = Math.abs(1.0 - etasq);
        double coef = qzms24 * Math.pow(tsi, 4.0);
        double coef1 = coef / Math.pow(psisq, 3.5);
        cc1 = bstar * (coef1 * no * ((etasq * 1.5 + 1.0 + (etasq + 4.0) * eeta) * ao
                + 0.00040598100000000003 * tsi / psisq * con41 * (etasq * 3.0 * (etasq + 8.0) + 8.0)));
        // cc3 and xmcof divide by ecco, so orbits with ecco at or below 1e-4 get 0 for both, which
        // also zeroes omgcof and the xmcof part of delomg.
        double cc3 = (ecco > 0.0001)
                ? -2.0 * coef * tsi * J3OJ2 * no * sinio / ecco : 0.0;
        x1mth2 = 1.0 - cosio2;
        double etasq2 = etasq * 2.0;
        cc4 = no * 2.0 * coef1 * ao * eooSq * (eta * (etasq * 0.5 + 2.0) + (etasq2 + 0.5) * ecco - tsi * J2
                / (ao * psisq) * (con41 * -3.0 * (1.0 - eeta * 2.0 + (1.5 - eeta * 0.5) * etasq)
                + x1mth2 * 0.75 * (etasq2 - (etasq + 1.0) * eeta) * Math.cos(argpo * 2.0)));
        cc5 = coef1 * 2.0 * ao * eooSq * ((etasq + eeta) * 2.75 + 1.0 + eeta * etasq);

        // first/second-order secular rates
        double cosio4 = cosio2 * cosio2;
        double temp1 = pinvsq * 0.0016239240000000001 * no;
        double temp1h = temp1 * 0.5;
        double temp2 = J2 * temp1h * pinvsq;
        double temp3 = 7.762359375e-07 * pinvsq * pinvsq * no;
        double temp2s = 0.0625 * temp2;
        mdot = no + temp1h * betao * con41 + betao * temp2s * (13.0 - 78.0 * cosio2 + 137.0 * cosio4);
        argpdot = -0.5 * temp1 * con42 + temp2s * (7.0 - 114.0 * cosio2 + 395.0 * cosio4)
                + (3.0 - 36.0 * cosio2 + cosio4 * 49.0) * temp3;
        double xhdot1 = -temp1 * cosio;
        double cosio2x7 = cosio2 * 7.0;
        nodedot = xhdot1 + (temp2 * 0.5 * (4.0 - 19.0 * cosio2) + temp3 * 2.0 * (3.0 - cosio2x7)) * cosio;
        omgcof = Math.cos(argpo) * (cc3 * bstar);
        xmcof = (ecco > 0.0001) ? coef * -X2O3 * bstar / eeta : 0.0;
        nodecf = eooSq * 3.5 * xhdot1 * cc1;
        t2cof = cc1 * 1.5;
        double cosio1 = cosio + 1.0;
        // cosio1 approaches zero as the inclination nears 180°, so below 1.5e-12 that floor is the
        // divisor.
        xlcof = (Math.abs(cosio1) > 1.5e-12) ? 0.000586267430002882 * sinio * (cosio * 5.0 + 3.0) / cosio1
                : 0.000586267430002882 * sinio * (cosio * 5.0 + 3.0) / 1.5e-12;
        aycof = sinio * 0.001172534860005764;
        // delmo, sinmao carry mean anomaly at epoch
        delmo = Math.pow(eta * Math.cos(mo) + 1.0, 3.0);
        sinmao = Math.sin(mo);
        x7thm1 = cosio2x7 - 1.0;

        // higher-order drag terms (only for the non-simplified model)
        if (isimp != 1) {
            double c1 = cc1 * cc1;
            d2 = ao * 4.0 * tsi * c1;
            double temp = d2 * tsi * cc1 / 3.0;
            d3 = (17.0 * ao + sfour) * temp;
            d4 = temp * 0.5 * ao * tsi * (221.0 * ao + 31.0 * sfour) * cc1;
            t3cof = c1 * 2.0 + d2;
            t4cof = (d3 * 3.0 + (12.0 * d2 + 10.0 * c1) * cc1) * 0.25;
            t5cof = (d4 * 3.0 + cc1 * 12.0 * d3 + 6.0 * d2 * d2 + 15.0 * c1 * (d2 * 2.0 + c1)) * 0.2;
        }
    }

    /** Propagate to minutes-since-epoch, return TEME [x,y,z,vx,vy,vz] in km, km/s. */
    public double[] propagate(double tsince) {
        // --- secular gravity and drag -----------------------------------------
        double xmdf = mo + mdot * tsince;
        double argpdf = argpo + argpdot * tsince;
        double nodedf = nodeo + nodedot * tsince;
        double t2 = tsince * tsince;
        double nodem = nodedf + nodecf * t2;
        // tempa scales the semi-major axis, tempe lowers eccentricity, templ adds to mean anomaly;
        // the simplified model keeps only their first-order drag terms.
        double tempa = 1.0 - cc1 * tsince;
        double tempe = bstar * cc4 * tsince;
        double templ = t2cof * t2;
        if (isimp != 1) {
            // At tsince 0 this is zero, because delmo holds the same cube evaluated at mo.
            double delomg = omgcof * tsince + xmcof * (Math.pow(eta * Math.cos(xmdf) + 1.0, 3.0) - delmo);
            xmdf += delomg;
            argpdf -= delomg;
            double t3 = t2 * tsince;
            double t4 = t3 * tsince;
            tempa = tempa - d2 * t2 - d3 * t3 - d4 * t4;
            tempe += bstar * cc5 * (Math.sin(xmdf) - sinmao);
            templ = templ + t3cof * t3 + t4 * (t4cof + t5cof * tsince);
        }
        // am is ao scaled by tempa squared, so drag shrinks the orbit and nm, derived from am,
        // rises.
        double am = Math.pow(XKE / no, X2O3) * tempa * tempa;
        double nm = XKE / Math.pow(am, 1.5);
        double em = ecco - tempe;
        // Drag can drive em to zero or below; the floor keeps it positive.
        if (em < 1e-06) {
            em = 1e-06;
        }
        double mm = xmdf + no * templ;
        // Java's % keeps the sign, so a negative node or perigee argument stays negative after the
        // reduction.
        double nodeMod = nodem % TWOPI;
        double argpm = argpdf % TWOPI;
        double sinip = Math.sin(inclo);
        double cosip = Math.cos(inclo);

        // --- long-period periodics --------------------------------------------
        double axnl = Math.cos(argpm) * em;
        double temp = 1.0 / ((1.0 - em * em) * am);
        double aynl = em * Math.sin(argpm) + aycof * temp;
        // The node terms cancel apart from multiples of 2π, so xl is congruent modulo 2π to mm +
        // argpdf plus the xlcof long-period term.
        double xl = (((mm + argpdf + nodem) % TWOPI - argpm - nodeMod) % TWOPI + argpm + nodeMod
                + temp * xlcof * axnl - nodeMod) % TWOPI;

        // --- solve Kepler's equation, steps limited to 0.95 rad ----------------
        double tem5 = 9999.9;
        double eo1 = xl;
        double sineo1 = 0.0;
        double coseo1 = 0.0;
        // Newton iteration for eo1 in xl = eo1 − axnl·sin eo1 + aynl·cos eo1, starting at xl and
        // stopping after 10 passes or when the step falls below 1e-12.
        for (int ktr = 1; Math.abs(tem5) >= 1e-12 && ktr <= 10; ktr++) {
            sineo1 = Math.sin(eo1);
            coseo1 = Math.cos(eo1);
            double step = (xl - aynl * coseo1 + axnl * sineo1 - eo1) / (1.0 - coseo1 * axnl - sineo1 * aynl);
            // Steps are clamped to ±0.95 rad because the denominator can become small and
            // overshoot far past the root.
            if (Math.abs(step) >= 0.95) {
                tem5 = step > 0.0 ? 0.95 : -0.95;
            } else {
                tem5 = step;
            }
            eo1 += tem5;
        }

        // --- short-period preliminary quantities ------------------------------
        double esine = axnl * sineo1 - aynl * coseo1;
        // el2 is one minus the squared eccentricity, so pl is the semi-latus rectum and rl the
        // radius before short-period terms.
        double el2 = 1.0 - (axnl * axnl + aynl * aynl);
        double pl = am * el2;
        double rl = (1.0 - (axnl * coseo1 + aynl * sineo1)) * am;
        double rdotl = Math.sqrt(am) * esine / rl;
        double rvdotl = Math.sqrt(pl) / rl;
        double betal = Math.sqrt(el2);
        double esineb = esine / (betal + 1.0);
        double ar = am / rl;
        double sinu = ar * (sineo1 - aynl - axnl * esineb);
        double cosu = ar * (coseo1 - axnl + aynl * esineb);
        double su = Math.atan2(sinu, cosu);
        double sin2u = (cosu + cosu) * sinu;
        double cos2u = 1.0 - 2.0 * sinu * sinu;
        double invPl = 1.0 / pl;
        double temp1 = 0.000541308 * invPl;
        double temp2 = invPl * temp1;
        double temp2x = temp2 * 1.5;

        // --- update for short-period periodics --------------------------------
        double mrt = rl * (1.0 - betal * temp2x * con41) + 0.5 * temp1 * x1mth2 * cos2u;
        double suk = su - temp2 * 0.25 * x7thm1 * sin2u;
        double ang = temp2x * cosip;
        double xnode = nodeMod + ang * sin2u;
        double xinc = inclo + ang * sinip * cos2u;
        double nmTemp1 = nm * temp1;
        double mvt = rdotl - nmTemp1 * x1mth2 * sin2u / XKE;
        double rvdot = rvdotl + nmTemp1 * (x1mth2 * cos2u + con41 * 1.5) / XKE;

        // --- orientation vectors ----------------------------------------------
        double sinsu = Math.sin(suk);
        double cossu = Math.cos(suk);
        double snod = Math.sin(xnode);
        double cnod = Math.cos(xnode);
        double sini = Math.sin(xinc);
        double cosi = Math.cos(xinc);
        // (ux, uy, uz) is the unit position vector; the (xmx·cossu − cnod·sinsu, ...) combination
        // below is the in-plane direction perpendicular to it, used for velocity.
        double xmx = -snod * cosi;
        double xmy = cosi * cnod;
        double ux = xmx * sinsu + cnod * cossu;
        double uy = xmy * sinsu + snod * cossu;
        double uz = sini * sinsu;

        double[] state = new double[6];
        // Position comes out in earth radii and is scaled to km.
        state[0] = mrt * ux * RE;
        state[1] = mrt * uy * RE;
        state[2] = mrt * uz * RE;
        state[3] = (ux * mvt + (xmx * cossu - cnod * sinsu) * rvdot) * VKMPERSEC;
        state[4] = (uy * mvt + (xmy * cossu - snod * sinsu) * rvdot) * VKMPERSEC;
        state[5] = (mvt * uz + rvdot * (sini * cossu)) * VKMPERSEC;
        return state;
    }

    /** Propagate to a wall-clock time in milliseconds since the Unix epoch. */
    public double[] at(long millis) {
        // Days since the TLE epoch times 1440 gives minutes; times before the epoch give a
        // negative tsince.
        return propagate((jdOf(millis) - epochJd) * 1440.0);
    }

    // ---- TLE helpers ------------------------------------------------------

    /** Convert packed E-notation ("-11606-4" etc.) to a double. */
    static double expo(String s) {
        // Example: "-11606-4" loses its sign, splits at index 5 into mantissa 0.11606 and exponent
        // -4, and returns -1.1606e-5.
        s = s.trim();
        if (s.isEmpty()) return 0.0;
        int sign = 1;
        if (s.charAt(0) == '-') { sign = -1; s = s.substring(1); }
        else if (s.charAt(0) == '+') { s = s.substring(1); }
        // The leading sign is already gone, so a sign at index 0 or none at all means there is no
        // exponent.
        int e = s.lastIndexOf('-');
        if (e <= 0) e = s.lastIndexOf('+');
        if (e <= 0) {
            // With no exponent the digits are only a mantissa: "12345" gives 0.12345.
            return sign * Double.parseDouble("0." + s);
        }
        double mant = Double.parseDouble("0." + s.substring(0, e));
        int exponent = Integer.parseInt(s.substring(e)); // may be negative
        return sign * mant * Math.pow(10.0, exponent);
    }

    /** Julian Date from a calendar date (UT). */
    public static double jd(int yr, int mo, int dy, int hr, int mi, double se) {
        // Worked case: jd(2000, 1, 1, 12, 0, 0) is 734000 − 3500 + 30 + 1 + 1721013.5 = 2451544.5
        // at midnight, plus 0.5 for noon, giving 2451545.0.
        double j2000 = 367.0 * yr
                - Math.floor((yr + Math.floor((mo + 9) / 12.0)) * 7.0 * 0.25)
                + Math.floor(mo * 275 / 9.0) + dy + 1721013.5;
        return j2000 + ((se / 60.0 + mi) / 60.0 + hr) / 24.0;
    }

    /** Greenwich Mean Sidereal Time (radians) at a Julian Date. */
    public static double gmst(double jd) {
        // t counts Julian centuries from 2451545.0, the J2000 noon.
        double t = (jd - 2451545.0) / 36525.0;
        // The polynomial gives sidereal time in seconds; converting to radians and dividing by 240
        // maps 86400 seconds onto 360°.
        double theta = Math.toRadians(-6.2e-6 * t * t * t + 0.093104 * t * t + t * 3164400184.812866
                + 67310.54841) / 240.0 % TWOPI;
        // % can leave a negative angle, so it is shifted into 0..2π.
        if (theta < 0) theta += TWOPI;
        return theta;
    }

    /** Milliseconds since the Unix epoch → Julian Date. */
    public static double jdOf(long millis) { return millis / 86400000.0 + 2440587.5; }
}
