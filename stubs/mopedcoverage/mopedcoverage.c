/*
 * Stands in for the native model checker behind libmopedcoverage, which cannot be had here.
 * The only native method the project declares, Coverage.setMaximumMemoryNative, hands the
 * memory bound on to the Java checker mopedcoverage.Checker.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_de_cyviria_fmi_szs_jmoped_coverage_Coverage_setMaximumMemoryNative(
		JNIEnv *env, jclass cls, jlong bytes)
{
	jclass checker;
	jmethodID setter;

	(void) cls;
	checker = (*env)->FindClass(env, "mopedcoverage/Checker");
	if (checker == NULL)
		return; /* the NoClassDefFoundError is pending in the caller */
	setter = (*env)->GetStaticMethodID(env, checker, "setMaximumMemory", "(J)V");
	if (setter != NULL)
		(*env)->CallStaticVoidMethod(env, checker, setter, bytes);
	(*env)->DeleteLocalRef(env, checker);
}
