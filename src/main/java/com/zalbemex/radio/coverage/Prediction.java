/*
 * The coverage prediction map of one repeater, for MapDialog and the web map. run reads what was
 * measured for the repeater key (median rx squares and key-up squares from CoverageStore), picks
 * the range, loads the Terrain tiles of the area and, with no antenna height set, fits one to the
 * readings. It then runs Predictor over a square grid out to the range: the downlink grid holds
 * the predicted dBm where it stays above the bottom of the colour scale, and the uplink grid the
 * margin in dB where a handheld should key the repeater. Both are calibrated by the readings when
 * there are enough of them. The Progress callback carries status text and can stop the run.
 */
package com.zalbemex.radio.coverage;

import android.content.Context;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.repeaters.GeoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Predicted coverage of a repeater, calibrated by what was logged. */
public final class Prediction {

    /** Status text of each step; false asks the run to stop. */
    public interface Progress {
        boolean step(String statusText);
    }

    /** Range without a cap: 30 mi, stretched to the readings and the user up to 50 mi. */
    static final double AUTO_M = 30 * 1609.344, MAX_AUTO_M = 50 * 1609.344;
    /** Grid squares per side at most; the square grows past CELL_M for long ranges. */
    static final int MAX_SIDE = 160;
    /** Antenna height and power assumed when none is set; 146 MHz when no frequency is known. */
    static final double DEFAULT_ANT_M = 30, DEFAULT_W = 50, DEFAULT_HZ = 146e6;
    /** Heights tried when fitting the antenna to the readings, metres; the default first. */
    static final double[] FIT_M = {30, 10, 15, 20, 45, 60, 90, 120, 180};
    /** Readings (median squares) needed to calibrate, and to fit the antenna height. */
    static final int MIN_CAL = 3, MIN_FIT = 8;
    /** The handheld: antenna height, power, and the repeater receiver's threshold. */
    static final double HANDHELD_AGL = 1.5, HANDHELD_W = 5, REPEATER_SENS_DBM = -120;

    private Prediction() {}

    public static final class Result {
        /** Downlink squares (value = dBm) and uplink squares (value = margin dB). */
        public final List<CoverageStore.Cell> rx = new ArrayList<>(), tx = new ArrayList<>();
        public boolean antennaFitted;
        /** Antenna height the prediction used, metres. */
        public double antennaUsed;
        private String rxText, txText;

        /** How the downlink (rxLayer) or uplink prediction was made. */
        public String summary(boolean rxLayer) { return rxLayer ? rxText : txText; }
    }

    /**
     * Predicts the coverage of the transmitter at (lat, lon) on hz. antennaM, powerW and
     * rangeCapM are 0 when not set; userLat/userLon NaN without a fix. Null when p stopped it.
     */
    public static Result run(Context ctx, CoverageStore store, String key, double lat, double lon,
            double hz, double antennaM, double powerW, double rangeCapM, double userLat,
            double userLon, Progress p) {
        if (hz <= 0) hz = DEFAULT_HZ;
        List<CoverageStore.Cell> heard = store.rxCells(key), keyups = store.txCells(key);
        double cap = rangeCapM;
        if (cap <= 0) {
            cap = AUTO_M;
            List<CoverageStore.Cell> all = new ArrayList<>(heard);
            all.addAll(keyups);
            for (CoverageStore.Cell c : all)
                cap = Math.max(cap, Math.min(MAX_AUTO_M, 1.2 * dist(lat, lon, c)));
            if (!Double.isNaN(userLat) && !Double.isNaN(userLon))
                cap = Math.max(cap, Math.min(MAX_AUTO_M,
                        1.2 * GeoUtil.haversineMeters(lat, lon, userLat, userLon)));
        }
        double dLat = cap / 111_320.0, dLon = dLat / Math.cos(Math.toRadians(lat));

        Terrain terrain = new Terrain(ctx);
        String missing = terrain.load(lat - dLat, lon - dLon, lat + dLat, lon + dLon,
                (done, total) -> p.step(Txt.s(R.string.modes_fox_downloading_n, done, total)));
        // Tiles that could not be had read as flat ground; the run goes on over what there is.
        if (missing != null && !p.step(missing)) return null;

        Result r = new Result();
        double erpDbm = 10 * Math.log10((powerW > 0 ? powerW : DEFAULT_W) * 1000);
        double ant = antennaM > 0 ? antennaM : DEFAULT_ANT_M;
        double[] fit = null;   // {offset, spread} of the readings against the prediction
        if (antennaM <= 0 && heard.size() >= MIN_FIT) {
            if (!p.step(Txt.s(R.string.packet_cov_pred_fitting, heard.size()))) return null;
            for (double h : FIT_M) {
                double[] f = calibrate(heard, new Predictor(terrain, lat, lon, hz, h, HANDHELD_AGL), erpDbm);
                // Another height must fit clearly better: over flat ground all fit alike.
                if (fit == null || f[1] < fit[1] - 0.1) { fit = f; ant = h; }
            }
            r.antennaFitted = true;
        }
        r.antennaUsed = ant;
        Predictor pr = new Predictor(terrain, lat, lon, hz, ant, HANDHELD_AGL);
        if (fit == null && heard.size() >= MIN_CAL) fit = calibrate(heard, pr, erpDbm);
        double rxOffset = fit != null ? fit[0] : 0;

        // Uplink: the offset that best splits keyed from unanswered squares, else the downlink's.
        double handheldDbm = 10 * Math.log10(HANDHELD_W * 1000);
        double txOffset = rxOffset;
        int keyed = 0;
        if (keyups.size() >= MIN_CAL) {
            double[] margin = new double[keyups.size()];
            for (int i = 0; i < margin.length; i++) {
                CoverageStore.Cell c = keyups.get(i);
                margin[i] = handheldDbm - REPEATER_SENS_DBM
                        - pr.lossDb((c.s + c.n) / 2, (c.w + c.e) / 2);
                if (c.keyed > 0) keyed++;
            }
            int bestScore = -1;
            for (double m : margin) {
                int score = 0;
                for (int i = 0; i < margin.length; i++)
                    score += margin[i] - m >= 0 ? keyups.get(i).keyed : keyups.get(i).failed;
                if (score > bestScore || score == bestScore
                        && Math.abs(-m - rxOffset) < Math.abs(txOffset - rxOffset)) {
                    bestScore = score;
                    txOffset = -m;
                }
            }
        }

        double cellM = Math.max(CoverageMath.CELL_M, 2 * cap / MAX_SIDE);
        int side = (int) Math.ceil(2 * cap / cellM);
        double cLat = cellM / 111_320.0, cLon = cLat / Math.cos(Math.toRadians(lat));
        double s0 = lat - side * cLat / 2, w0 = lon - side * cLon / 2;
        for (int y = 0; y < side; y++) {
            if (!p.step(Txt.decimal(100.0 * y / side, 0) + "%")) return null;
            for (int x = 0; x < side; x++) {
                double la = s0 + (y + 0.5) * cLat, lo = w0 + (x + 0.5) * cLon;
                if (GeoUtil.haversineMeters(lat, lon, la, lo) > cap) continue;
                double loss = pr.lossDb(la, lo);
                double dbm = erpDbm + rxOffset - loss;
                double up = handheldDbm - REPEATER_SENS_DBM - loss + txOffset;
                if (dbm >= CoverageMath.SCALE_LOW) r.rx.add(cell(la, lo, cLat, cLon, dbm));
                if (up >= 0) r.tx.add(cell(la, lo, cLat, cLon, up));
            }
        }

        if (fit != null)
            r.rxText = Txt.s(r.antennaFitted ? R.string.packet_cov_pred_rx_cal_fitted
                    : R.string.packet_cov_pred_rx_cal, heard.size(), (int) Math.round(fit[1]));
        else r.rxText = powerW > 0 ? Txt.s(R.string.packet_cov_pred_rx_uncal_erp, (int) Math.round(powerW))
                : Txt.s(R.string.packet_cov_pred_rx_uncal, (int) DEFAULT_W);
        r.txText = keyups.size() >= MIN_CAL ? Txt.s(R.string.packet_cov_pred_tx_cal, keyups.size(), keyed)
                : Txt.s(fit != null ? R.string.packet_cov_pred_tx_from_rx : R.string.packet_cov_pred_tx_uncal,
                        (int) HANDHELD_W);
        return r;
    }

    /** {median of measured - predicted, median distance from it} over the heard squares, dB. */
    private static double[] calibrate(List<CoverageStore.Cell> heard, Predictor pr, double erpDbm) {
        double[] res = new double[heard.size()];
        for (int i = 0; i < res.length; i++) {
            CoverageStore.Cell c = heard.get(i);
            res[i] = c.value - (erpDbm - pr.lossDb((c.s + c.n) / 2, (c.w + c.e) / 2));
        }
        double offset = median(res);
        double[] dev = new double[res.length];
        for (int i = 0; i < res.length; i++) dev[i] = Math.abs(res[i] - offset);
        return new double[]{offset, median(dev)};
    }

    private static double median(double[] a) {
        double[] s = a.clone();
        Arrays.sort(s);
        int n = s.length;
        return n % 2 == 1 ? s[n / 2] : (s[n / 2 - 1] + s[n / 2]) / 2;
    }

    private static double dist(double lat, double lon, CoverageStore.Cell c) {
        return GeoUtil.haversineMeters(lat, lon, (c.s + c.n) / 2, (c.w + c.e) / 2);
    }

    private static CoverageStore.Cell cell(double la, double lo, double cLat, double cLon, double value) {
        CoverageStore.Cell c = new CoverageStore.Cell();
        c.s = la - cLat / 2;
        c.n = la + cLat / 2;
        c.w = lo - cLon / 2;
        c.e = lo + cLon / 2;
        c.value = (int) Math.round(value);
        c.predicted = true;
        return c;
    }
}
