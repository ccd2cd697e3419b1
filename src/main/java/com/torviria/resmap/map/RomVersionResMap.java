/*
 * Redirects a resource id whose entry name ends in a ROM version suffix (such as _rom12_0, or
 * .Rom12_0 for styles) to the nearby variant whose suffix is closest to a target version. getMapId
 * strips the suffix and asks findBigger whether to walk up or down the id space. getTarget then
 * steps through adjacent ids while their names keep the same prefix. Results are cached per
 * instance, with hits in targetResMap and misses in noTargetResMap, so each id is resolved once.
 * Two lazily created singletons hold the merged target version and the device's real version.
 */
package com.torviria.resmap.map;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseIntArray;

import com.torviria.core.utils.VLogUtils;
import com.torviria.core.utils.VReflectionUtils;
import com.torviria.core.utils.VRomVersionUtils;
import com.torviria.resmap.attr.ParserUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RomVersionResMap implements MapInterface {

    private static final String TAG = "vresmap_ex_5.0.2.0";

    // rom 版本号后缀识别描述串
    private static final String romPatternStr;
    private static final Pattern romPattern;

    static {
        // Overseas builds use a one-digit _vos suffix and others a two-digit _rom suffix, each
        // optionally followed by _ and one digit; the $ ties the suffix to the end of the entry
        // name.
        romPatternStr = (VReflectionUtils.isOverSeas()) ? "_vos\\d{1}(_\\d)?$" : "_rom\\d{2}(_\\d)?$";
        romPattern = Pattern.compile(romPatternStr);
    }

    // rom 版本号后缀识别描述串 (用于识别style)
    private static final String styleRomPatternStr;
    private static final Pattern styleRomPattern;

    static {
        // Style names carry a dot-separated, capitalized form of the same suffix, e.g. .Rom12_0.
        styleRomPatternStr = (VReflectionUtils.isOverSeas()) ? "\\.Vos\\d{1}(_\\d)?$" : "\\.Rom\\d{2}(_\\d)?$";
        styleRomPattern = Pattern.compile(styleRomPatternStr);
    }

    private final String targetSuffix;   // 目标版本的rom后缀
    private final String styleTargetSuffix;   // 目标版本的rom后缀（style）
    /**
     * Both singletons are volatile so the double-checked locking in get and getRealVer publishes
     * fully constructed instances.
     */
    private static volatile RomVersionResMap INSTANCE_MERGED = null;   // 优先设置的rom目标版本
    private static volatile RomVersionResMap INSTANCE = null;   // 系统的rom目标版本
    /**
     * SparseIntArray returns 0 for absent keys, which getMapId treats as a cache miss.
     */
    private final SparseIntArray targetResMap = new SparseIntArray(); // 当前id与目标id的map集，
    /**
     * Ids that resolved to themselves; checked before the positive cache so repeated misses skip
     * the name lookup and scan.
     */
    private final Set<Integer> noTargetResMap = new HashSet<>(); // 无需替换的资源id集

    //rom版本号 小数点替换为下划线  11.0=> 11_0
    public RomVersionResMap(float rom_ver) {
        //格式化保留一位小数来保证逻辑一致性
        DecimalFormat floatDecimalFormat = new DecimalFormat("0.0");
        // English symbols force '.' as the decimal separator so the replace below also works in
        // locales that use ','; e.g. 11f formats as 11.0 and becomes _rom11_0.
        floatDecimalFormat.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        String strRomVer = floatDecimalFormat.format(rom_ver);
        this.targetSuffix = ((VReflectionUtils.isOverSeas()) ? ("_vos" + strRomVer.replace('.', '_')) : ("_rom" + strRomVer.replace('.', '_')));
        this.styleTargetSuffix = ((VReflectionUtils.isOverSeas()) ? (".Vos" + strRomVer.replace('.', '_')) : (".Rom" + strRomVer.replace('.', '_')));
        VLogUtils.i(TAG, "RomVersionResMap<>(), romVer:" + targetSuffix);
    }

    /**找的是相比当前suffix  更大 还是 更小；相同时返回null**/
    private Boolean findBigger(String currentSuffix, boolean isStyle) {
        String who = isStyle ? styleTargetSuffix : targetSuffix;
        // Suffixes are compared as strings, not numbers: _rom13_0 against _rom12_5 first differs
        // at 3 versus 2, so the result is positive and the search moves up.
        int compare = who.compareTo(currentSuffix);
        if(VLogUtils.sIsDebugOn) {
            VLogUtils.i(TAG, "findBigger(), currentSuffix:"+currentSuffix+", targetSuffix:"+who + "  compare:" + compare);
        }
        return (compare == 0) ? null : ((compare > 0)  ? true : false);
    }

    public static RomVersionResMap get(Context context) {
        // 第一次检测
        if (INSTANCE_MERGED == null) {
            synchronized (RomVersionResMap.class) {
                // 第二次检测（保证下面new操作只走一次即可）
                if (INSTANCE_MERGED == null) {
                    INSTANCE_MERGED = new RomVersionResMap(VRomVersionUtils.getMergedRomVersion(context));
                }
            }
        }
        return INSTANCE_MERGED;
    }

    //获取系统真实版本
    public static RomVersionResMap getRealVer()   {
        if (INSTANCE == null) {
            synchronized (RomVersionResMap.class) {
                if (INSTANCE == null) {
                    INSTANCE = new RomVersionResMap(VRomVersionUtils.getCurrentRomVersion());
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 从当前查找尽可能大或小的最接近的Id
     */
    private int getTarget(Resources res, int currentId, String currentName, Boolean findBigger, boolean isStyle) {
        int targetId = currentId;
        int offset = 0;

        // currentName is spliced into the regex, so this matches neighbors with the same prefix
        // followed by any version suffix; find is not anchored at the start.
        Pattern pattern = isStyle ? Pattern.compile(currentName + styleRomPatternStr) : Pattern.compile(currentName + romPatternStr);
        Pattern xPattern = isStyle ? styleRomPattern : romPattern;
        String tmpEntryName;
        // Each pass moves one id further in the chosen direction and ends at a missing id, a name
        // without the prefix or suffix, or by the version checks below, so the scan relies on
        // variants of one name sitting at consecutive ids.
        while (true) {
            if (findBigger) {
                offset++;
            } else {
                offset--;
            }
            Matcher matcher;
            String xSuffix;
            try {
                tmpEntryName = res.getResourceEntryName(currentId + offset);
            } catch (Resources.NotFoundException ignored) {
                break;
            }
            if (!pattern.matcher(tmpEntryName).find()) break;
            matcher = xPattern.matcher(tmpEntryName);
            if (matcher.find()) {
                xSuffix = matcher.group();
            } else {
                break;
            }

            // Example with target _rom13_0 walking up from x_rom12_0: x_rom12_5 is below target,
            // so it is kept and the scan goes on; x_rom13_5 is above, so the scan stops and
            // returns the x_rom12_5 id. Walking down keeps each variant above target and stops at
            // the first one at or below it.
            Boolean xBigger = findBigger(xSuffix, isStyle);
            if(VLogUtils.sIsDebugOn) {
                VLogUtils.i(TAG, "getTarget(), bigger:"+xBigger+", findBigger:"+findBigger+"  current:"+tmpEntryName);
            }
            // 找到的资源rom版本与目标版本相同，取该资源并终止
            if (xBigger == null){
                targetId = currentId + offset;
                break;
            } else if (xBigger) {
                // 找到的资源rom版本比目标版本小
                if(findBigger) {
                    targetId = currentId + offset;
                    continue;
                } else {
                    targetId = currentId + offset;
                    break;
                }
            }
            // 找到的资源rom版本比目标版本大
            else {
                if(findBigger) {
                    break;
                } else {
                    targetId = currentId + offset;
                    continue;
                }
            }

        }

        // Stays currentId when no neighbor qualified.
        return targetId;
    }

    @Override
    public int getMapId(Resources res, int currentId) {
        if(VLogUtils.sIsDebugOn) {
            String resName;
            try {
                resName = res.getResourceName(currentId);
                VLogUtils.d(TAG, "resName=" + resName + "resId=" + Integer.toHexString(currentId));
            } catch (Exception e) {
                VLogUtils.d(TAG, "resName error=" + Integer.toHexString(currentId));
            }
        }
        // Invalid ids are passed through without being cached.
        if (!ParserUtil.isValidResId(currentId)) {
            return currentId;
        }

        if (noTargetResMap.contains(currentId)) {
            return currentId;
        }
        // 首先从 targetResMap 中查找当前资源对应的缓存
        int targetId = targetResMap.get(currentId);
        if (targetId != 0) {
            return targetId;
        }

        String resName = res.getResourceEntryName(currentId);
        // A dot in the entry name marks a style, which selects the style pattern and the style
        // suffix.
        boolean isStyle = resName.contains(".");
        Matcher m = (isStyle) ? styleRomPattern.matcher(resName) : romPattern.matcher(resName);
        if (!m.find()){
            noTargetResMap.add(currentId);
            VLogUtils.d(TAG, "getMapId(), resName:"+resName +", isStyle:"+isStyle+", no match.");
            return currentId;
        }
        // The name without its suffix, which getTarget uses to recognize sibling variants.
        String prefix = resName.replace(m.group(), "");
        Boolean findBigger = findBigger(m.group(), isStyle);
        if(VLogUtils.sIsDebugOn) {
            VLogUtils.d(TAG, "getMapId(), resName:"+resName + ", findBigger:"+findBigger);
        }
        // null means the resource already carries the target suffix, so it maps to itself.
        if(findBigger != null){
            targetId = getTarget(res, currentId, prefix, findBigger, isStyle);
            if (targetId == currentId) {
                noTargetResMap.add(currentId);
            } else {
                // A neighbor of a different resource type is rejected, and the id is cached as
                // unmapped.
                if (Objects.equals(res.getResourceTypeName(currentId), res.getResourceTypeName(targetId))) {
                    targetResMap.put(currentId, targetId);
                }else {
                    noTargetResMap.add(currentId);
                    targetId = currentId;
                }
            }
            if(VLogUtils.sIsDebugOn) {
                VLogUtils.d(TAG, "getMapId(), resName:" + resName
                        + ", target:" + res.getResourceEntryName(targetId) + ", " + " find?:" + (targetId != currentId));
            }
        }else{
            noTargetResMap.add(currentId);
            targetId = currentId;
        }

        return targetId;
    }
}
