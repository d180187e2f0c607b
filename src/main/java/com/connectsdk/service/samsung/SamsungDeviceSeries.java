/*
 * Classifies a device by model name, first into a series and then into connection families:
 * pairing, legacy or Tizen, with Tizen split at 2020. series() must run first, because every
 * predicate reads the model name stored on the constant it returns. That name lives on the shared
 * enum constant, so each series() call that yields the same constant overwrites the name seen by
 * all holders of it. requiresPairing and isLegacy are the base tests, isTizen holds when neither
 * does, and the before and after 2020 checks build on isTizen.
 */
package com.connectsdk.service.samsung;

public enum SamsungDeviceSeries {
    UNKNOWN_SERIES,
    E_SERIES,
    F_SERIES,
    H_SERIES,
    J_SERIES,
    K_SERIES,
    M_SERIES,
    N_SERIES,
    R_SERIES,
    TIZEN_SERIES;

    private String modelName;

    /**
     * Legacy means E or F series without one of the first markers below, or any model name
     * carrying one of the second markers.
     */
    public static Boolean isLegacy(SamsungDeviceSeries deviceSeries) {
        // The marker checks below are plain substring tests on the full stored model name, hyphens
        // included.
        boolean eOrFseries = deviceSeries == E_SERIES || deviceSeries == F_SERIES;
        // The E/F match is cancelled when the name contains any one of these markers.
        boolean noExclusionMarker = !(deviceSeries.getModelName().contains("VF39S") ||
                deviceSeries.getModelName().contains("BERTB") ||
                deviceSeries.getModelName().contains("BERTA") ||
                deviceSeries.getModelName().contains("BEA_HB") ||
                deviceSeries.getModelName().contains("TD390S"));

        // A legacy marker counts for any series, even one that is E or F and also carries an
        // exclusion marker.
        boolean hasLegacyMarker = deviceSeries.getModelName().contains("US9CN") ||
                deviceSeries.getModelName().contains("KS9C") ||
                deviceSeries.getModelName().contains("US9") ||
                deviceSeries.getModelName().contains("US9V") ||
                deviceSeries.getModelName().contains("US9VCN");

        return (eOrFseries && noExclusionMarker) || hasLegacyMarker;
    }

    public static Boolean isTizenAbove2020(String modelName) {
        // Parses the name and stores it on the resulting constant before testing.
        return isTizenAbove2020(series(modelName));
    }

    public static Boolean isTizenBelow2020(SamsungDeviceSeries deviceSeries) {
        Boolean below2020;
        if (isTizen(deviceSeries)) {
            boolean isKSeries = deviceSeries == K_SERIES;
            boolean isMseries = deviceSeries == M_SERIES;
            boolean isNseries = deviceSeries == N_SERIES;
            boolean isRseries = deviceSeries == R_SERIES;

            // These markers make a name count as pre-2020 even when its series letter is not K, M,
            // N or R.
            boolean hasUnderModel = deviceSeries.getModelName().contains("MLS07R")
                    || deviceSeries.getModelName().contains("LS01R")
                    || deviceSeries.getModelName().contains("LS03R")
                    || deviceSeries.getModelName().contains("LS05R")
                    || deviceSeries.getModelName().contains("RUF58T")
                    || deviceSeries.getModelName().contains("BERTB")
                    || deviceSeries.getModelName().contains("BERTA")
                    || deviceSeries.getModelName().contains("TH39S")
                    || deviceSeries.getModelName().contains("VF39S")
                    || deviceSeries.getModelName().contains("TE390S");

            // Example: UN55KS9000 parses to K_SERIES and has no pairing or legacy marker, so it is
            // Tizen and below 2020.
            below2020 = isKSeries || isMseries || isNseries || isRseries || hasUnderModel;
        } else {
            below2020 = false;
        }

        return below2020;
    }

    public static Boolean isTizen(SamsungDeviceSeries deviceSeries) {
        Boolean isTizen;

        // Tizen is the fallback: any constant, TIZEN_SERIES included, whose name is neither
        // pairing nor legacy.
        if (!requiresPairing(deviceSeries) && !isLegacy(deviceSeries)) {
            isTizen = true;
        } else {
            isTizen = false;
        }
        return isTizen;
    }

    public static Boolean isTizenAbove2020(SamsungDeviceSeries deviceSeries) {
        Boolean above2020;
        if (isTizen(deviceSeries)) {
            above2020 = !isTizenBelow2020(deviceSeries);
        } else {
            above2020 = false;
        }

        return above2020;
    }

    public static Boolean requiresPairing(SamsungDeviceSeries deviceSeries) {
        boolean isHOrJseries = deviceSeries == H_SERIES || deviceSeries == J_SERIES;
        // A TH39S name cancels the H or J match but does not cancel a pairing marker.
        boolean notTH39Sseries = !deviceSeries.getModelName().contains("TH39S");

        boolean hasPairingMarker = deviceSeries.getModelName().contains("TE390S")
                || deviceSeries.getModelName().contains("US9WB")
                || deviceSeries.getModelName().contains("US9WAF")
                || deviceSeries.getModelName().contains("US9CAF")
                || deviceSeries.getModelName().contains("US9VF")
                || deviceSeries.getModelName().contains("US9BF")
                || deviceSeries.getModelName().contains("US9B")
                || deviceSeries.getModelName().contains("TD390S")
                || deviceSeries.getModelName().contains("US9A");

        return (isHOrJseries && notTH39Sseries) || hasPairingMarker;
    }

    public static SamsungDeviceSeries series(String modelName) {
        SamsungDeviceSeries series = TIZEN_SERIES;
        // Hyphens are removed before positions are counted, so UE-40F6400 and UE40F6400 parse
        // alike.
        String sub = modelName.replaceAll("-", "");

        // Names shorter than three characters after hyphen removal fall back to TIZEN_SERIES.
        if (sub.length() < 3) {
            return series.setModelName(modelName);
        }

        // The first two characters are skipped and all digits dropped, and the first remaining
        // letter picks the series. Example: UE40F6400 becomes 40F6400, which is F once the digits
        // go, giving F_SERIES.
        sub = sub.substring(2);
        sub = sub.replaceAll("[0-9]", "");

        // No letter after the first two characters, as in AB1234, also means TIZEN_SERIES.
        if (sub.isEmpty()) {
            return series.setModelName(modelName);
        }

        sub = sub.substring(0, 1);

        if (sub.equalsIgnoreCase("e")) {
            series = E_SERIES;
        } else if (sub.equalsIgnoreCase("f")) {
            series = F_SERIES;
        } else if (sub.equalsIgnoreCase("h")) {
            series = H_SERIES;
        } else if (sub.equalsIgnoreCase("j")) {
            series = J_SERIES;
        } else if (sub.equalsIgnoreCase("k")) {
            series = K_SERIES;
        } else if (sub.equalsIgnoreCase("m")) {
            series = M_SERIES;
        } else if (sub.equalsIgnoreCase("n")) {
            series = N_SERIES;
        } else if (sub.equalsIgnoreCase("r")) {
            // Any other letter leaves TIZEN_SERIES in place.
            series = R_SERIES;
        }

        return series.setModelName(modelName);
    }

    public String getModelName() {
        return modelName;
    }

    /**
     * Returns this so series() can set the name and return the constant in one step.
     */
    public SamsungDeviceSeries setModelName(String modelName) {
        this.modelName = modelName;
        return this;
    }
}
