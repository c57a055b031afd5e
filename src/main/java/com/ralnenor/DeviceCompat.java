/*
 * Holds per-device audio settings, chosen by matching the upper-cased Build manufacturer and model
 * against fixed lists. The static initializer fixes isLegacyAudioDevice and useRecordLoop once per
 * class load. getVolumeOffset and needsLegacyAudio evaluate their lists on each call and also read
 * the hasQuirk flags inherited from DeviceBase. AudioSwipeReader adds getVolumeOffset to the
 * maximum music volume, asks needsLegacyAudio whether to use legacy command encoding, and runs its
 * one-second warm-up reads only when useRecordLoop is true.
 */
package com.ralnenor;

import android.os.Build;

import java.util.Locale;

final class DeviceCompat extends DeviceBase {

    /**
     * Upper-cased with Locale.ENGLISH so the result does not follow the device locale's case
     * rules. The tests still use equalsIgnoreCase, so the case of the literals does not matter.
     */
    private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ENGLISH);

    private static final String model = Build.MODEL.toUpperCase(Locale.ENGLISH);
    /**
     * True for every device of one manufacturer and for seven listed models.
     */
    static boolean isLegacyAudioDevice;
    /**
     * True for thirteen listed models; AudioSwipeReader then reads and discards one second of
     * microphone input before playing a command.
     */
    static boolean useRecordLoop;

    static {
        // Result not used
        model.equalsIgnoreCase("ZTE N881E");

        isLegacyAudioDevice =
                manufacturer.equalsIgnoreCase("HTC") ||
                model.equalsIgnoreCase("ZTE-U V880") ||
                model.equalsIgnoreCase("GT-I9100G") ||
                model.equalsIgnoreCase("GT-I8268") ||
                model.equalsIgnoreCase("Lenovo A60") ||
                model.equalsIgnoreCase("Lenovo A288t") ||
                model.equalsIgnoreCase("ST25i") ||
                model.equalsIgnoreCase("HM NOTE 1TD");

        // Result not used
        if (!model.equalsIgnoreCase("HTC One") &&
                !model.equalsIgnoreCase("HTC One S") &&
                !model.equalsIgnoreCase("HTC One X") &&
                !model.equalsIgnoreCase("HTC Wildfire") &&
                !model.equalsIgnoreCase("HTC T328w") &&
                !model.equalsIgnoreCase("HTC T528w") &&
                !model.equalsIgnoreCase("HTC S720t") &&
                !model.equalsIgnoreCase("HTC Z560e") &&
                !model.equalsIgnoreCase("HTC 603e") &&
                !model.equalsIgnoreCase("HTC 802t") &&
                !model.equalsIgnoreCase("HTC X920e") &&
                !model.equalsIgnoreCase("HTC6435LVW") &&
                !model.equalsIgnoreCase("GT-I9082i")) {
            model.equalsIgnoreCase("GT-I9128");
        }

        useRecordLoop =
                model.equalsIgnoreCase("HTC Wildfire") ||
                        model.equalsIgnoreCase("TOOKY T85") ||
                        model.equalsIgnoreCase("TOOKY T1982") ||
                        model.equalsIgnoreCase("HYUNDAI H6") ||
                        model.equalsIgnoreCase("Lenovo A360") ||
                        model.equalsIgnoreCase("Lenovo A680") ||
                        model.equalsIgnoreCase("Lenovo A690") ||
                        model.equalsIgnoreCase("Lenovo S880") ||
                        model.equalsIgnoreCase("HUAWEI C8800") ||
                        model.equalsIgnoreCase("HUAWEI C8812") ||
                        model.equalsIgnoreCase("P-02D") ||
                        model.equalsIgnoreCase("P-07C") ||
                        model.equalsIgnoreCase("ACER-A500");
    }

    // Per-device offset added to the maximum stream volume
    static int getVolumeOffset() {
        // The first manufacturer group that matches decides, and inside it the first matching test
        // wins. Results run from 0 down to -8. Only this first group has a default other than 0:
        // an unlisted model gets -3. For example, a model matched by its third test returns -2, so
        // with a stream maximum of 15 AudioSwipeReader targets 13.
        if (manufacturer.equalsIgnoreCase("motorola")
                || manufacturer.equalsIgnoreCase("moto")
                || manufacturer.equalsIgnoreCase("mot")) {
            if (model.equalsIgnoreCase("MT620")
                    || model.equalsIgnoreCase("MT680")
                    || model.equalsIgnoreCase("Nexus 6")) return 0;

            if (model.equalsIgnoreCase("milestone")
                    || model.equalsIgnoreCase("XT702")) return -4;

            if (model.equalsIgnoreCase("MB525")
                    || model.equalsIgnoreCase("DROIDX")) return -2;

            if (model.equalsIgnoreCase("MT870")
                    || model.equalsIgnoreCase("XT702")) return -2;

            return -3;
        } else if (manufacturer.equalsIgnoreCase("samsung")) {
            // Any of four quirk flags, or three listed models, gives -1. This test runs before the
            // quirk A and quirk D tests, so a device with several flags gets -1.
            if (hasQuirkB || hasQuirkC || hasQuirkE || hasQuirkF
                    || model.equalsIgnoreCase("GT-S7568")
                    || model.equalsIgnoreCase("SCH-R930")
                    || model.equalsIgnoreCase("GT-I9082i")) return -1;

            if (hasQuirkA
                    || model.equalsIgnoreCase("GT-I9103")
                    || model.equalsIgnoreCase("SGH-T759")
                    || model.equalsIgnoreCase("GT-I9128")) return -2;

            if (model.equalsIgnoreCase("GT-S5570I") || hasQuirkD) return -3;

            if (model.equalsIgnoreCase("Galaxy Nexus")) return -3;
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            if (model.equalsIgnoreCase("HTC One")) return -2;

            if (model.equalsIgnoreCase("HTC 603e") || model.equalsIgnoreCase("HTC 603e")
                    || model.equalsIgnoreCase("HTC M8t")) return -3;
        } else if (manufacturer.equalsIgnoreCase("Sony")) {
            if (model.equalsIgnoreCase("S36H")) return -1;
        } else if (manufacturer.equalsIgnoreCase("Lenovo")) {
            if (model.equalsIgnoreCase("Lenovo A288t") || model.equalsIgnoreCase("Lenovo K900"))
                return -3;

            if (model.equalsIgnoreCase("Lenovo Idea TabA1020-T")) return -3;
        } else {
            // For manufacturers outside the four groups above, three model names are tested before
            // the manufacturer-specific checks.
            if (model.equalsIgnoreCase("T9200")
                    || model.equalsIgnoreCase("U9200")
                    || model.equalsIgnoreCase("U9500")) return -2;

            if (manufacturer.equalsIgnoreCase("MEIZU")) {
                if (model.equalsIgnoreCase("M355")) return -8;
            } else if (manufacturer.equalsIgnoreCase("XIAOMI")) {
                if (model.equalsIgnoreCase("HM NOTE 1TD")) return -6;
            } else if (manufacturer.equalsIgnoreCase("COOLPAD")) {
                if (model.equalsIgnoreCase("7260A")
                        || model.equalsIgnoreCase("Coolpad 8297")
                        || model.equalsIgnoreCase("Coolpad 9080W")) return -6;
            } else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
                if (model.equalsIgnoreCase("HUAWEI T8950")) return -6;
            } else if (manufacturer.equalsIgnoreCase("ZTE") || manufacturer.equalsIgnoreCase("BRCM")) {
                if (model.equalsIgnoreCase("ZTE V768")) return -1;
                else if (model.equalsIgnoreCase("X501_USA_Cricket")) return -4;
            }
        }
        // Devices matched by no test, including unlisted models in the groups after the first, get
        // 0 and keep full volume.
        return 0;
    }

    /**
     * True for twelve listed models, or when quirk D or quirk B is set. AudioSwipeReader asks this
     * only when its caller did not request default audio.
     */
    static boolean needsLegacyAudio() {
        // Hardcoded known devices
        return model.equalsIgnoreCase("MB860") || model.equalsIgnoreCase("MB855") ||
                model.equalsIgnoreCase("MT870") || model.equalsIgnoreCase("DROID2") || model.equalsIgnoreCase("ME722") ||
                model.equalsIgnoreCase("DROIDX") || model.equalsIgnoreCase("DROID X2") || model.equalsIgnoreCase("XT882") ||
                model.equalsIgnoreCase("U9200") || model.equalsIgnoreCase("ST25i") ||
                model.equalsIgnoreCase("LT22i") || model.equalsIgnoreCase("LG-LS970") ||
                hasQuirkD || hasQuirkB;
    }
}
