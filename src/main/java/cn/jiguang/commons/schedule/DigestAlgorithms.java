package cn.jiguang.commons.schedule;

import cn.jiguang.commons.device.CacheKeys;

/** Digest algorithm names that util/DigestUtils reads, and the stats file names. */
public final class DigestAlgorithms {
    public static final String md5Algorithm = "MD5";
    public static final String sha1Algorithm = "SHA-1";
    public static final String sha256Algorithm = "SHA-256";

    /** The exception stats' names for the files of {@link CacheKeys}. */
    public static final class CacheConfig {
        public static final String exceptionStatsFile = CacheKeys.EXCEPTION_STATS_FILE;
        public static final String exceptionStatsTempFile = CacheKeys.EXCEPTION_STATS_TEMP_FILE;
    }

    private DigestAlgorithms() {
    }
}
