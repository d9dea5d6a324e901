/*
 * Holds the facts about one installed app: its name, package, version, install type, SDK type,
 * signature digests, install and update times, and requested permissions. All fields are public
 * and mutable. equals and hashCode key on package name plus version code, so changing either field
 * after the object goes into a hash set or map key stops it being found.
 */
package cn.jiguang.commons.model;

import java.util.Arrays;

/**
 * Equality uses only packageName and versionCode. Names, signatures, install times and permissions
 * are ignored.
 */
public class AppInfo {
    /**
     * 应用名称
     */
    public String appName;
    /**
     * 包名
     */
    public String packageName;
    /**
     * 版本名称
     */
    public String versionName;
    /**
     * 版本号
     */
    public int versionCode;

    /**
     * 安装类型
     */
    public int installType;
    /**
     * 第三方SDK类型
     */
    public int thirdSdkType;
    /**
     * 签名MD5
     */
    public String signMd5;
    /**
     * 签名SHA1
     */
    public String signSha1;
    /**
     * 签名SHA256
     */
    public String signSha256;
    /**
     * 首次安装时间
     */
    public long firstInstallTime;
    /**
     * 最后更新时间
     */
    public long lastUpdateTime;

    /**
     * Left out of equality and hashing, like every other field except the two compared below.
     */
    public String[] requestedPermissions;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Needs the exact same runtime class, so a subclass instance never equals a plain AppInfo.
        if (o == null || getClass() != o.getClass())
            return false;

        AppInfo jAppInfo = (AppInfo) o;
        if (versionCode != jAppInfo.versionCode)
            return false;
        // Two instances with null package names compare equal if their version codes match.
        return packageName != null ? packageName.equals(jAppInfo.packageName) : jAppInfo.packageName == null;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals; for example, a null packageName with versionCode
        // 5 hashes to 5.
        return 31 * (packageName != null ? packageName.hashCode() : 0) + versionCode;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for a null permissions array, not throwing.
        return "JAppInfo{" +
                "appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", installType=" + installType +
                ", thirdSdkType=" + thirdSdkType +
                ", signMd5='" + signMd5 + '\'' +
                ", signSha1='" + signSha1 + '\'' +
                ", signSha256='" + signSha256 + '\'' +
                ", firstInstallTime=" + firstInstallTime +
                ", lastUpdateTime=" + lastUpdateTime +
                ", requestedPermissions=" + Arrays.toString(requestedPermissions) +
                '}';
    }
}
