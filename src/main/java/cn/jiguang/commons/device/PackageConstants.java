package cn.jiguang.commons.device;

import cn.jiguang.commons.schedule.DigestAlgorithms;

/**
 * Names that PackageUtils looks up. The host's service class names are not part of this module
 * and stay blank, so a package is never found to declare them.
 */
final class PackageConstants {
    static final String FIRST_SIGNATURE_DIGEST = DigestAlgorithms.md5Algorithm;
    static final String SECOND_SIGNATURE_DIGEST = DigestAlgorithms.sha1Algorithm;
    static final String THIRD_SIGNATURE_DIGEST = DigestAlgorithms.sha256Algorithm;
    static final String PUSH_SERVICE_CLASS = "";
    static final String AUTH_SERVICE_CLASS = "";
    static final String OLD_AUTH_SERVICE_CLASS = "";

    private PackageConstants() {
    }
}
