package com.taldenex.face;

/**
 * 算法版本信息
 */
public class VersionInfo {
    // 算法库版本号
    private final String version = null;
    // 算法库编译时间
    private final String buildDate = null;
    // 版权说明
    private final String copyRight = null;

    /**
     * The fields are private and final, so only FaceEngine.getVersion's native call sets them; a
     * fresh instance returns null from every getter.
     */
    public String getVersion() {
        return version;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public String getCopyRight() {
        return copyRight;
    }

    @Override
    public String toString() {
        return "VersionInfo{" +
                "version='" + version + '\'' +
                ", buildDate='" + buildDate + '\'' +
                ", copyRight='" + copyRight + '\'' +
                '}';
    }
}
