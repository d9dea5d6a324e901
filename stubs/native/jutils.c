/*
 * Stand-in for the native library "jutils" that the SDK's core ships (loaded by
 * cn.jiguang.internal.JNAction). Nothing in this tree calls JNAction's natives, so the stand-in
 * holds none of them: it only lets the load paths run. Built by the pom with gcc.
 */
int JNI_OnLoad(void *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return 0x00010006; /* JNI_VERSION_1_6 */
}
