/*
 * Stand-in for the ROM's build-info class android.os.FtBuild, which is not available off the
 * device. Reads the same ROM system properties the app's own fallbacks read; off the ROM they are
 * unset, so it answers like a device of another maker: rom version 0, empty OS name and version.
 */
package android.os;

public class FtBuild {

    /** ROM version from ro.vivo.rom.version ("rom_3.5" gives 3.5); 0 when unset or unparsable. */
    public static float getRomVersion() {
        String rom = SystemProperties.get("ro.vivo.rom.version", "");
        if (rom.startsWith("rom_")) {
            rom = rom.substring("rom_".length());
        }
        try {
            return Float.parseFloat(rom);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /** OS name from ro.vivo.os.name; empty when unset. */
    public static String getOsName() {
        return SystemProperties.get("ro.vivo.os.name", "");
    }

    /** OS version from ro.vivo.os.version; empty when unset. */
    public static String getOsVersion() {
        return SystemProperties.get("ro.vivo.os.version", "");
    }
}
