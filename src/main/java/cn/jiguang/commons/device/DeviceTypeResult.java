package cn.jiguang.commons.device;

/** One device-type verdict: the type, the number of the rule that gave it, and that rule's source. */
final class DeviceTypeResult {
    final int result;
    final int desc;
    final String source;

    DeviceTypeResult(int result, int desc, String source) {
        this.result = result;
        this.desc = desc;
        this.source = source;
    }
}
