/* Stand-in for the native game libgame.so: each native method of the Java layer records its call in stubs.NativeGame. */
#include <jni.h>
#include <stdarg.h>
#include <string.h>

static jobject box(JNIEnv *env, const char *className, const char *signature, ...)
{
    va_list ap;
    jclass cls = (*env)->FindClass(env, className);
    jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", signature);
    jobject boxed;

    va_start(ap, signature);
    boxed = (*env)->CallStaticObjectMethodV(env, cls, valueOf, ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, cls);
    return boxed;
}

/* types holds one JNI letter per argument (Z boolean, I int, J long, D double, L String or byte[]). */
static void record(JNIEnv *env, const char *method, const char *types, ...)
{
    va_list ap;
    jsize i, count = (jsize) strlen(types);
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray args = (*env)->NewObjectArray(env, count, objectClass, NULL);
    jclass nativeGame;

    va_start(ap, types);
    for (i = 0; i < count; i++) {
        jobject arg = NULL;
        switch (types[i]) {
        case 'Z': arg = box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", va_arg(ap, int)); break;
        case 'I': arg = box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", va_arg(ap, jint)); break;
        case 'J': arg = box(env, "java/lang/Long", "(J)Ljava/lang/Long;", va_arg(ap, jlong)); break;
        case 'D': arg = box(env, "java/lang/Double", "(D)Ljava/lang/Double;", va_arg(ap, jdouble)); break;
        case 'L': (*env)->SetObjectArrayElement(env, args, i, va_arg(ap, jobject)); continue;
        }
        if ((*env)->ExceptionCheck(env)) {
            va_end(ap);
            return;
        }
        (*env)->SetObjectArrayElement(env, args, i, arg);
        (*env)->DeleteLocalRef(env, arg);
    }
    va_end(ap);

    nativeGame = (*env)->FindClass(env, "stubs/NativeGame");
    if (nativeGame == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, nativeGame,
            (*env)->GetStaticMethodID(env, nativeGame, "record", "(Ljava/lang/String;[Ljava/lang/Object;)V"),
            (*env)->NewStringUTF(env, method), args);
}

/* kr.co.sysavan.SSGameBoard */

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameBoard_onSSGameBoardViewClose(JNIEnv *env, jclass cls)
{
    record(env, "onSSGameBoardViewClose", "");
}

/* kr.co.sysavan.SSGameContentProxy */

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameContentProxy_onSSGameContentProxyDownloadState(JNIEnv *env, jclass cls, jstring url, jlong recv, jlong total, jint result)
{
    record(env, "onSSGameContentProxyDownloadState", "LJJI", url, recv, total, result);
}

/* kr.co.sysavan.SSGameCoupon */

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameCoupon_onSSGameCouponRegister(JNIEnv *env, jclass cls, jboolean succeed, jstring itemid)
{
    record(env, "onSSGameCouponRegister", "ZL", succeed, itemid);
}

/* kr.co.sysavan.SSGameIAP */

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIAP_SSGameIAP_1ProductInfoResult(JNIEnv *env, jclass cls, jstring productId, jstring productName, jstring productPriceStr, jstring productPriceAmount, jstring productPriceCurrencyCode, jstring productPriceCountryCode)
{
    record(env, "SSGameIAP_ProductInfoResult", "LLLLLL", productId, productName, productPriceStr, productPriceAmount, productPriceCurrencyCode, productPriceCountryCode);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIAP_SSGameIAP_1PurchaseProductResult(JNIEnv *env, jclass cls, jstring productId, jint purchaseType)
{
    record(env, "SSGameIAP_PurchaseProductResult", "LI", productId, purchaseType);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIAP_SSGameIAP_1RestoreProductResult(JNIEnv *env, jclass cls, jstring productIdsArray, jint purchaseType)
{
    record(env, "SSGameIAP_RestoreProductResult", "LI", productIdsArray, purchaseType);
}

/* kr.co.sysavan.SSGameIServiceAPI */

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIServiceAPI_onPlayerRegisterToRealm(JNIEnv *env, jclass cls, jboolean isSuccess, jboolean is_new_player)
{
    record(env, "onPlayerRegisterToRealm", "ZZ", isSuccess, is_new_player);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIServiceAPI_onPlayerRegisterToFacebook(JNIEnv *env, jclass cls, jboolean isSuccess, jboolean is_new_user)
{
    record(env, "onPlayerRegisterToFacebook", "ZZ", isSuccess, is_new_user);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIServiceAPI_onPlayerRegisterToKakao(JNIEnv *env, jclass cls, jboolean isSuccess, jboolean is_new_user)
{
    record(env, "onPlayerRegisterToKakao", "ZZ", isSuccess, is_new_user);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIServiceAPI_onPlayerSetMetaByKey(JNIEnv *env, jclass cls, jboolean is_success)
{
    record(env, "onPlayerSetMetaByKey", "Z", is_success);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIServiceAPI_onPlayerSetMetaExtensionByKey(JNIEnv *env, jclass cls, jboolean is_success, jstring data, jstring key)
{
    record(env, "onPlayerSetMetaExtensionByKey", "ZLL", is_success, data, key);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIServiceAPI_onPlayerGetMetaByKey(JNIEnv *env, jclass cls, jboolean is_success, jstring data)
{
    record(env, "onPlayerGetMetaByKey", "ZL", is_success, data);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIServiceAPI_onPlayerGetMetaByKakaoId(JNIEnv *env, jclass cls, jboolean is_success, jstring data, jstring key)
{
    record(env, "onPlayerGetMetaByKakaoId", "ZLL", is_success, data, key);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIServiceAPI_onPlayerGetMetaByFacebookId(JNIEnv *env, jclass cls, jboolean is_success, jstring data, jstring key)
{
    record(env, "onPlayerGetMetaByFacebookId", "ZLL", is_success, data, key);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIServiceAPI_onPlayerClearMetaByKey(JNIEnv *env, jclass cls, jboolean is_success, jstring key)
{
    record(env, "onPlayerClearMetaByKey", "ZL", is_success, key);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIServiceAPI_onCounter(JNIEnv *env, jclass cls, jboolean is_success, jstring key, jint value)
{
    record(env, "onCounter", "ZLI", is_success, key, value);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIServiceAPI_onEventList(JNIEnv *env, jclass cls, jboolean is_success, jstring eventListJsonStr)
{
    record(env, "onEventList", "ZL", is_success, eventListJsonStr);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIServiceAPI_onEventApply(JNIEnv *env, jclass cls, jboolean is_success, jint event_id, jint error_code)
{
    record(env, "onEventApply", "ZII", is_success, event_id, error_code);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameIServiceAPI_onSendPaymentToKakao(JNIEnv *env, jclass cls, jboolean is_success)
{
    record(env, "onSendPaymentToKakao", "Z", is_success);
}

/* kr.co.sysavan.SSGameImagePicker */

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameImagePicker_onSSGameImagePickerResult(JNIEnv *env, jclass cls, jstring filePath)
{
    record(env, "onSSGameImagePickerResult", "L", filePath);
}

/* kr.co.sysavan.SSGameMediaPlayer */

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameMediaPlayer_onSSGameMediaPlayerPlayState(JNIEnv *env, jclass cls, jint playState)
{
    record(env, "onSSGameMediaPlayerPlayState", "I", playState);
}

/* kr.co.sysavan.SSGameMsgBox */

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameMsgBox_onSSGameMsgBoxResult(JNIEnv *env, jclass cls, jint seq, jint idx)
{
    record(env, "onSSGameMsgBoxResult", "II", seq, idx);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGameMsgBox_onSSGameMsgInputBoxResult(JNIEnv *env, jclass cls, jint seq, jint idx, jstring input)
{
    record(env, "onSSGameMsgInputBoxResult", "IIL", seq, idx, input);
}

/* kr.co.sysavan.SSGamePatcher */

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGamePatcher_onNotiDownloadStatus(JNIEnv *env, jclass cls, jint fileCount, jint totalCount)
{
    record(env, "onNotiDownloadStatus", "II", fileCount, totalCount);
}

JNIEXPORT jstring JNICALL Java_kr_co_sysavan_SSGamePatcher_onCheckToBeUpdatedFile(JNIEnv *env, jclass cls, jstring conf)
{
    record(env, "onCheckToBeUpdatedFile", "L", conf);
    return conf;
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGamePatcher_onFirstTimeAppInstall(JNIEnv *env, jclass cls)
{
    record(env, "onFirstTimeAppInstall", "");
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGamePatcher_onEventPopupClosed(JNIEnv *env, jclass cls, jboolean closeByGoto)
{
    record(env, "onEventPopupClosed", "Z", closeByGoto);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_SSGamePatcher_onPatchComplete(JNIEnv *env, jclass cls)
{
    record(env, "onPatchComplete", "");
}

/* kr.co.sysavan.babysharkjump.base.CameraProxy */

JNIEXPORT void JNICALL Java_kr_co_sysavan_babysharkjump_base_CameraProxy_nativeNotifyOnCameraProxyState(JNIEnv *env, jclass cls, jint state)
{
    record(env, "nativeNotifyOnCameraProxyState", "I", state);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_babysharkjump_base_CameraProxy_nativeNotifyOnCameraProxyCaptureComplete(JNIEnv *env, jclass cls, jstring path, jboolean succeeded, jstring errorStr)
{
    record(env, "nativeNotifyOnCameraProxyCaptureComplete", "LZL", path, succeeded, errorStr);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_babysharkjump_base_CameraProxy_nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete(JNIEnv *env, jclass cls, jstring path, jint result)
{
    record(env, "nativeNotifyOnCameraProxyRegisterPhotoAlbumComplete", "LI", path, result);
}

/* kr.co.sysavan.babysharkjump.base.GameActivity */

JNIEXPORT void JNICALL Java_kr_co_sysavan_babysharkjump_base_GameActivity_onDidCloseAd(JNIEnv *env, jobject self, jstring type)
{
    record(env, "onDidCloseAd", "L", type);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_babysharkjump_base_GameActivity_onDidFailToReceiveAdWithError(JNIEnv *env, jobject self, jstring type, jstring message)
{
    record(env, "onDidFailToReceiveAdWithError", "LL", type, message);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_babysharkjump_base_GameActivity_onDidReceiveAd(JNIEnv *env, jobject self, jstring type)
{
    record(env, "onDidReceiveAd", "L", type);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_babysharkjump_base_GameActivity_onDidStartAd(JNIEnv *env, jobject self, jstring type)
{
    record(env, "onDidStartAd", "L", type);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_babysharkjump_base_GameActivity_onDidRewardedAd(JNIEnv *env, jobject self, jstring type, jstring rewardType, jdouble amount)
{
    record(env, "onDidRewardedAd", "LLD", type, rewardType, amount);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_babysharkjump_base_GameActivity_onPostWall(JNIEnv *env, jclass cls, jboolean success, jstring errMsg)
{
    record(env, "onPostWall", "ZL", success, errMsg);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_babysharkjump_base_GameActivity_onAppReqResult(JNIEnv *env, jclass cls, jboolean success, jstring requestID)
{
    record(env, "onAppReqResult", "ZL", success, requestID);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_babysharkjump_base_GameActivity_onConfirmPermissions(JNIEnv *env, jclass cls, jboolean result)
{
    record(env, "onConfirmPermissions", "Z", result);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_babysharkjump_base_GameActivity_nativeOnWindowFocus(JNIEnv *env, jclass cls)
{
    record(env, "nativeOnWindowFocus", "");
}

/* kr.co.sysavan.babysharkjump.base.ShareHelper */

JNIEXPORT void JNICALL Java_kr_co_sysavan_babysharkjump_base_ShareHelper_nativeOnShareImageResult(JNIEnv *env, jclass cls, jint result)
{
    record(env, "nativeOnShareImageResult", "I", result);
}

/* kr.co.sysavan.anicommon.MoviePlayerProxy */

JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_MoviePlayerProxy_nativeNotifyOnMoviePlayerComplete(JNIEnv *env, jclass cls)
{
    record(env, "nativeNotifyOnMoviePlayerComplete", "");
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_MoviePlayerProxy_nativeNotifyOnMoviePlayerError(JNIEnv *env, jclass cls)
{
    record(env, "nativeNotifyOnMoviePlayerError", "");
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_MoviePlayerProxy_nativeNotifyOnPlayingInfo(JNIEnv *env, jclass cls, jboolean playing, jint currentMills, jint totalMills)
{
    record(env, "nativeNotifyOnPlayingInfo", "ZII", playing, currentMills, totalMills);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_MoviePlayerProxy_nativeNotifyOnPrepareComplete(JNIEnv *env, jclass cls, jboolean isVideo, jint currentMills, jint totalMills)
{
    record(env, "nativeNotifyOnPrepareComplete", "ZII", isVideo, currentMills, totalMills);
}

JNIEXPORT void JNICALL Java_kr_co_sysavan_anicommon_MoviePlayerProxy_nativeNotifyOnScreenShotReceived(JNIEnv *env, jclass cls, jbyteArray rgbaBuffer)
{
    record(env, "nativeNotifyOnScreenShotReceived", "L", rgbaBuffer);
}
