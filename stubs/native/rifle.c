/*
 * Stand-in for librifle, the maker's native crash collector, which can't be had.
 * A real signal handler can't run inside a JVM, so nativeCrash() and nativeThreadCrash() stand in for a
 * fault: they write the dump file the collector would write and hand it to the Java callback, then return.
 * getUUID() reads the GNU build id of ELF libraries.
 * Built by the Maven build with gcc into target/native/librifle.so.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <elf.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <sys/time.h>
#include <unistd.h>

static JavaVM *g_vm;
static char *g_dir;
static jobject g_callback;
static jclass g_descriptor_class;

JNIEXPORT void JNICALL Java_com_mm_rifle_NativeCollector_nativeInit(JNIEnv *env, jclass clazz, jstring dir,
        jobject callback, jboolean consume_crash, jboolean print_other_thread) {
    const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
    free(g_dir);
    g_dir = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, dir, chars);
    if (g_callback != NULL) {
        (*env)->DeleteGlobalRef(env, g_callback);
    }
    g_callback = (*env)->NewGlobalRef(env, callback);
    if (g_descriptor_class != NULL) {
        (*env)->DeleteGlobalRef(env, g_descriptor_class);
    }
    /* found here, where the loader of NativeCollector is in reach: a native thread has no Java frame */
    g_descriptor_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/mm/rifle/NativeCrashDescriptor"));
    (*env)->GetJavaVM(env, &g_vm);
}

/* Writes the dump of a SIGSEGV on the calling thread and hands it to the callback. */
static void report_fault(JNIEnv *env, const char *thread_name, jboolean jvm_thread) {
    if (g_dir == NULL || g_callback == NULL) {
        return;
    }
    struct timeval now;
    gettimeofday(&now, NULL);
    long long millis = (long long) now.tv_sec * 1000 + now.tv_usec / 1000;
    int tid = (int) syscall(SYS_gettid);
    char path[4096];
    snprintf(path, sizeof(path), "%s/%lld_%d.dmp", g_dir, millis, tid);
    FILE *dump = fopen(path, "w");
    if (dump != NULL) {
        fprintf(dump, "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\n");
        fprintf(dump, "pid: %d, tid: %d, name: %s\n", getpid(), tid, thread_name);
        fprintf(dump, "time: %lld\n", millis);
        fclose(dump);
    }

    jclass descriptor_class = g_descriptor_class;
    jobject descriptor = (*env)->NewObject(env, descriptor_class,
            (*env)->GetMethodID(env, descriptor_class, "<init>", "()V"));
    (*env)->SetObjectField(env, descriptor, (*env)->GetFieldID(env, descriptor_class, "dumpFilePath",
            "Ljava/lang/String;"), (*env)->NewStringUTF(env, path));
    (*env)->SetObjectField(env, descriptor, (*env)->GetFieldID(env, descriptor_class, "threadName",
            "Ljava/lang/String;"), (*env)->NewStringUTF(env, thread_name));
    (*env)->SetIntField(env, descriptor, (*env)->GetFieldID(env, descriptor_class, "threadId", "I"), tid);
    (*env)->SetBooleanField(env, descriptor, (*env)->GetFieldID(env, descriptor_class, "succeeded", "Z"),
            dump != NULL);
    (*env)->SetBooleanField(env, descriptor, (*env)->GetFieldID(env, descriptor_class, "jvmThread", "Z"),
            jvm_thread);

    jclass callback_class = (*env)->GetObjectClass(env, g_callback);
    (*env)->CallVoidMethod(env, g_callback, (*env)->GetMethodID(env, callback_class, "onCrash",
            "(Lcom/mm/rifle/NativeCrashDescriptor;)V"), descriptor);
}

JNIEXPORT void JNICALL Java_com_mm_rifle_NativeCollector_nativeCrash(JNIEnv *env, jclass clazz) {
    jclass thread_class = (*env)->FindClass(env, "java/lang/Thread");
    jobject thread = (*env)->CallStaticObjectMethod(env, thread_class,
            (*env)->GetStaticMethodID(env, thread_class, "currentThread", "()Ljava/lang/Thread;"));
    jstring name = (jstring) (*env)->CallObjectMethod(env, thread,
            (*env)->GetMethodID(env, thread_class, "getName", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    report_fault(env, chars, JNI_TRUE);
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

static void *native_thread_main(void *arg) {
    char name[] = "rifle-native";
    JavaVMAttachArgs args = {JNI_VERSION_1_6, name, NULL};
    JNIEnv *env;
    pthread_setname_np(pthread_self(), name);
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, &args) != JNI_OK) {
        return NULL;
    }
    report_fault(env, name, JNI_FALSE);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_mm_rifle_NativeCollector_nativeThreadCrash(JNIEnv *env, jclass clazz) {
    pthread_t thread;
    if (g_vm != NULL && pthread_create(&thread, NULL, native_thread_main, NULL) == 0) {
        pthread_join(thread, NULL);
    }
}

/* The GNU build id of an ELF file in hex, into out; 0 when it has none. */
static int read_build_id(const char *path, char *out, size_t out_size) {
    FILE *file = fopen(path, "rb");
    if (file == NULL) {
        return 0;
    }
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    fseek(file, 0, SEEK_SET);
    unsigned char *data = size > EI_NIDENT ? malloc(size) : NULL;
    int found = 0;
    if (data != NULL && fread(data, 1, size, file) == (size_t) size && memcmp(data, ELFMAG, SELFMAG) == 0) {
        int is64 = data[EI_CLASS] == ELFCLASS64;
        Elf64_Ehdr *eh64 = (Elf64_Ehdr *) data;
        Elf32_Ehdr *eh32 = (Elf32_Ehdr *) data;
        size_t phoff = is64 ? eh64->e_phoff : eh32->e_phoff;
        int phnum = is64 ? eh64->e_phnum : eh32->e_phnum;
        size_t phentsize = is64 ? eh64->e_phentsize : eh32->e_phentsize;
        for (int i = 0; i < phnum && !found && phoff + (i + 1) * phentsize <= (size_t) size; i++) {
            unsigned char *ph = data + phoff + i * phentsize;
            unsigned type = is64 ? ((Elf64_Phdr *) ph)->p_type : ((Elf32_Phdr *) ph)->p_type;
            size_t offset = is64 ? ((Elf64_Phdr *) ph)->p_offset : ((Elf32_Phdr *) ph)->p_offset;
            size_t filesz = is64 ? ((Elf64_Phdr *) ph)->p_filesz : ((Elf32_Phdr *) ph)->p_filesz;
            if (type != PT_NOTE || offset + filesz > (size_t) size) {
                continue;
            }
            size_t pos = offset;
            while (pos + sizeof(Elf32_Nhdr) <= offset + filesz) {
                Elf32_Nhdr *note = (Elf32_Nhdr *) (data + pos);
                size_t name_pos = pos + sizeof(Elf32_Nhdr);
                size_t desc_pos = name_pos + ((note->n_namesz + 3) & ~3u);
                if (desc_pos + note->n_descsz > offset + filesz) {
                    break;
                }
                if (note->n_type == NT_GNU_BUILD_ID && note->n_namesz == 4
                        && memcmp(data + name_pos, "GNU", 4) == 0 && note->n_descsz * 2 < out_size) {
                    for (unsigned j = 0; j < note->n_descsz; j++) {
                        sprintf(out + j * 2, "%02x", data[desc_pos + j]);
                    }
                    found = 1;
                    break;
                }
                pos = desc_pos + ((note->n_descsz + 3) & ~3u);
            }
        }
    }
    free(data);
    fclose(file);
    return found;
}

JNIEXPORT jobjectArray JNICALL Java_com_mm_rifle_symbols_SystemSymbolsUploader_getUUID(JNIEnv *env, jobject thiz,
        jobjectArray libs) {
    jclass symbols_class = (*env)->FindClass(env, "com/mm/rifle/symbols/Symbols");
    jmethodID init = (*env)->GetMethodID(env, symbols_class, "<init>", "()V");
    jfieldID lib_name = (*env)->GetFieldID(env, symbols_class, "libName", "Ljava/lang/String;");
    jfieldID uuid = (*env)->GetFieldID(env, symbols_class, "uuid", "Ljava/lang/String;");
    jsize count = libs == NULL ? 0 : (*env)->GetArrayLength(env, libs);
    jobject *found = calloc(count + 1, sizeof(jobject));
    jsize found_count = 0;
    for (jsize i = 0; i < count; i++) {
        jstring lib = (jstring) (*env)->GetObjectArrayElement(env, libs, i);
        const char *path = (*env)->GetStringUTFChars(env, lib, NULL);
        char build_id[256];
        if (read_build_id(path, build_id, sizeof(build_id))) {
            jobject symbols = (*env)->NewObject(env, symbols_class, init);
            (*env)->SetObjectField(env, symbols, lib_name, lib);
            (*env)->SetObjectField(env, symbols, uuid, (*env)->NewStringUTF(env, build_id));
            found[found_count++] = symbols;
        }
        (*env)->ReleaseStringUTFChars(env, lib, path);
    }
    jobjectArray result = (*env)->NewObjectArray(env, found_count, symbols_class, NULL);
    for (jsize i = 0; i < found_count; i++) {
        (*env)->SetObjectArrayElement(env, result, i, found[i]);
    }
    free(found);
    return result;
}
