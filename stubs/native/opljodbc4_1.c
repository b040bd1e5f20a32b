/*
 * Stand-in for the native agent library (libopljodbc4_1.so) that CApi loads, used by the tests and
 * the README; it is not shipped. Each native method of CApi forwards to the static method of
 * openlink.jdbc4.AgentStandIn of the same name (less the underscore) with the same arguments. When
 * that throws DRVException, CApi.CheckError(handle, errcode) raises it or lets an event consume it;
 * any other exception stays pending.
 */
#include <jni.h>

static jclass agent, drv, capi;

static jmethodID find(JNIEnv *e, const char *name, const char *sig)
{
  if (!agent) {
    jclass a = (*e)->FindClass(e, "openlink/jdbc4/AgentStandIn");
    jclass d = a ? (*e)->FindClass(e, "openlink/jdbc4/DRVException") : NULL;
    jclass c = d ? (*e)->FindClass(e, "openlink/jdbc4/CApi") : NULL;
    if (!c)
      return NULL;
    drv = (*e)->NewGlobalRef(e, d);
    capi = (*e)->NewGlobalRef(e, c);
    agent = (*e)->NewGlobalRef(e, a);
  }
  return (*e)->GetStaticMethodID(e, agent, name, sig);
}

static void check(JNIEnv *e, jobject self, jint h)
{
  jthrowable t = (*e)->ExceptionOccurred(e);
  if (!t)
    return;
  (*e)->ExceptionClear(e);
  if (!drv || !(*e)->IsInstanceOf(e, t, drv)) {
    (*e)->Throw(e, t);
    return;
  }
  jint code = (*e)->GetIntField(e, t, (*e)->GetFieldID(e, drv, "errcode", "I"));
  jmethodID m = (*e)->GetMethodID(e, capi, "CheckError", "(II)V");
  if (m)
    (*e)->CallVoidMethod(e, self, m, h, code);
}

#define S "Ljava/lang/String;"
#define C "[Lopenlink/jdbc4/Coldesc;"
#define D "Lopenlink/jdbc4/Dataset;"
#define B "[Lopenlink/jdbc4/Bindesc;"
#define R(x) ")Lopenlink/jdbc4/" #x ";"
#define P(...) __VA_ARGS__
#define NAME(n) JNICALL Java_openlink_jdbc4_CApi__1##n

/* T: the JNI result type; K: the kind of CallStatic<K>Method; N: the name; G: its signature; A: the
   parameters after the handle, in parentheses with a leading comma; then the arguments after it. */
#define FWD(T, K, N, G, A, ...) JNIEXPORT T NAME(N)(JNIEnv *e, jobject self, jint h P A) { \
  jmethodID m = find(e, #N, G); \
  T res = m ? (*e)->CallStatic##K##Method(e, agent, m, h, ##__VA_ARGS__) : 0; \
  check(e, self, h); return res; }
#define VOID(N, G, A, ...) JNIEXPORT void NAME(N)(JNIEnv *e, jobject self, jint h P A) { \
  jmethodID m = find(e, #N, G); \
  if (m) (*e)->CallStaticVoidMethod(e, agent, m, h, ##__VA_ARGS__); \
  check(e, self, h); }
#define STR4 , jstring a, jstring b, jstring c, jstring cs
#define STR5 , jstring a, jstring b, jstring c, jstring d, jstring cs

FWD(jobject, Object, getdrvparameter, "(II" S ")Ljava/lang/Object;", (, jint p, jstring cs), p, cs)
VOID(setdrvparameter, "(IILjava/lang/Object;" S ")V", (, jint p, jobject v, jstring cs), p, v, cs)
FWD(jobject, Object, errinfo, "(I" S R(ErrInfo), (, jstring cs), cs)
FWD(jint, Int, cursor, "(I)I", ())
VOID(endcursor, "(I)V", ())
FWD(jobject, Object, getcursorname, "(I" S ")" S, (, jstring cs), cs)
VOID(setcursorname, "(I" S S ")V", (, jstring n, jstring cs), n, cs)
VOID(prepare, "(I" S S ")V", (, jstring s, jstring cs), s, cs)
VOID(parameters, "(I" D ")V", (, jobject d), d)
VOID(execute, "(I)V", ())
FWD(jobject, Object, describecolumns, "(I" S ")" C, (, jstring cs), cs)
FWD(jobject, Object, describeparams, "(I" S ")" C, (, jstring cs), cs)
FWD(jobject, Object, nativesql, "(I" S S ")" S, (, jstring s, jstring cs), s, cs)
VOID(bind, "(I" B ")V", (, jobject b), b)
FWD(jobject, Object, fetch, "(IS" C ")" D, (, jshort n, jobject c), n, c)
VOID(close, "(I)V", ())
VOID(commit, "(I)V", ())
VOID(rollback, "(I)V", ())
VOID(moreresults, "(I)V", ())
FWD(jobject, Object, getdata, "(IIII" R(Getdatares), (, jint r, jint c, jint n), r, c, n)
VOID(columnprivileges, "(I" S S S S S ")V", (STR5), a, b, c, d, cs)
VOID(columns, "(I" S S S S S ")V", (STR5), a, b, c, d, cs)
VOID(foreignkeys, "(I" S S S S S S S ")V", (, jstring a, jstring b, jstring c, jstring d, jstring f, jstring g, jstring cs), a, b, c, d, f, g, cs)
VOID(primarykeys, "(I" S S S S ")V", (STR4), a, b, c, cs)
VOID(procedurecolumns, "(I" S S S S S ")V", (STR5), a, b, c, d, cs)
VOID(procedures, "(I" S S S S ")V", (STR4), a, b, c, cs)
VOID(specialcolumns, "(I" S S S "SSS" S ")V", (, jstring a, jstring b, jstring c, jshort t, jshort s, jshort n, jstring cs), a, b, c, t, s, n, cs)
VOID(statistics, "(I" S S S "SS" S ")V", (, jstring a, jstring b, jstring c, jshort u, jshort x, jstring cs), a, b, c, u, x, cs)
VOID(tableprivileges, "(I" S S S S ")V", (STR4), a, b, c, cs)
VOID(tables, "(I" S S S S S ")V", (STR5), a, b, c, d, cs)
VOID(typeinfo, "(IS)V", (, jshort t), t)
VOID(execute2, "(I" S D B S ")V", (, jstring s, jobject d, jobject b, jstring cs), s, d, b, cs)
FWD(jobject, Object, fetchprocj, "(I" S R(Fetchprocjres), (, jstring cs), cs)
VOID(savepointj, "(II" S S ")V", (, jint t, jstring n, jstring cs), t, n, cs)
VOID(cancel, "(I)V", ())
VOID(endconnect, "(I)V", ())
FWD(jobject, Object, extendedfetch, "(II" C R(Xfetchres), (, jint n, jobject c), n, c)
FWD(jobject, Object, extendedfetch2, "(III" C R(Xfetchres), (, jint n, jint b, jobject c), n, b, c)
FWD(jobject, Object, extendedfetch2j, "(III" C R(Xfetchres), (, jint n, jint b, jobject c), n, b, c)
FWD(jobject, Object, setpos, "(IISS" D "[S)[S", (, jint r, jshort o, jshort l, jobject d, jobject x), r, o, l, d, x)
FWD(jobject, Object, executej, "(I" S D B "I" S R(Executejres), (, jstring s, jobject d, jobject b, jint o, jstring cs), s, d, b, o, cs)
FWD(jint, Int, preparej, "(I" S "II" S ")I", (, jstring s, jint r, jint o, jstring cs), s, r, o, cs)
FWD(jobject, Object, getdataj, "(IIII" R(Getdatares), (, jint r, jint c, jint n), r, c, n)

JNIEXPORT jint NAME(connect)(JNIEnv *e, jobject self, jstring a, jstring b, jstring c, jstring d, jstring f,
    jstring g, jint ev, jstring cs, jstring o)
{
  jmethodID m = find(e, "connect", "(" S S S S S S "I" S S ")I");
  jint r = m ? (*e)->CallStaticIntMethod(e, agent, m, a, b, c, d, f, g, ev, cs, o) : 0;
  check(e, self, 0);
  return r;
}
