#include <jni.h>
#include <cstdlib>
#include <string>

/*
 * Each region position's shadowsocks origin, "method:password@host:port". The list comes from the
 * SKYEYE_SERVERS environment setting, one comma-separated entry per position; without it every
 * region points at a server on this machine.
 */
static const char *DEFAULT_SERVERS =
        "aes-256-cfb:skyeye@127.0.0.1:8388,"
        "aes-256-cfb:skyeye@127.0.0.1:8388,"
        "aes-256-cfb:skyeye@127.0.0.1:8388";

extern "C" JNIEXPORT jstring JNICALL
Java_mobi_renrodor_skyeye_ui_MainActivity_getOriginUrl(JNIEnv *env, jobject, jint position) {
    const char *setting = getenv("SKYEYE_SERVERS");
    std::string servers = (setting != nullptr && *setting != '\0') ? setting : DEFAULT_SERVERS;
    size_t start = 0;
    for (jint i = 0; i < position && start != std::string::npos; i++) {
        start = servers.find(',', start);
        if (start != std::string::npos) {
            start++;
        }
    }
    // A position past the last entry gives an empty origin.
    std::string entry;
    if (position >= 0 && start != std::string::npos) {
        entry = servers.substr(start, servers.find(',', start) - start);
    }
    return env->NewStringUTF(entry.c_str());
}
