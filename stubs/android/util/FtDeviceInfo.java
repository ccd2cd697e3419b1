/*
 * Stand-in for the ROM's device-info class android.util.FtDeviceInfo, which is not available off
 * the device. Reads the device type property and the storage sysfs nodes the app itself reads on
 * older releases; where a node or property is absent the answer is empty ("phone" for the type).
 */
package android.util;

import android.os.SystemProperties;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class FtDeviceInfo {

    /** "phone", "tablet", "foldable"... from ro.vivo.device.type; "phone" when unset. */
    public static String getDeviceType() {
        return SystemProperties.get("ro.vivo.device.type", "phone");
    }

    public static String getUFSId() {
        return readNode("/sys/ufs/ufsid");
    }

    public static String getEmmcId() {
        return readNode("/sys/block/mmcblk0/device/cid");
    }

    public static String getUFSModel() {
        return readNode("/sys/block/sda/device/model");
    }

    public static String getEmmcName() {
        return readNode("/sys/block/mmcblk0/device/name");
    }

    /** Life-time estimate A of the storage: UFS node first, then the eMMC one. */
    public static String getStorageLifeTimeA() {
        String life = readNode("/sys/ufs/life_time_a");
        return life.isEmpty() ? readNode("/sys/block/mmcblk0/device/dev_left_time_a") : life;
    }

    /** Life-time estimate B of the storage: UFS node first, then the eMMC one. */
    public static String getStorageLifeTimeB() {
        String life = readNode("/sys/ufs/life_time_b");
        return life.isEmpty() ? readNode("/sys/block/mmcblk0/device/dev_left_time_b") : life;
    }

    private static String readNode(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException | SecurityException e) {
            return "";
        }
    }
}
