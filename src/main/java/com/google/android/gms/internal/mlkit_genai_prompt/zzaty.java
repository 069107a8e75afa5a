/*
 * Logging hooks used by zzaun: zza when it is constructed, zzc on close, zzd after a successful
 * streaming request, and zzb, zzg, zzh and zzj on failures. The token-count hooks throw unless a
 * logger overrides them. zzk turns numeric error codes into zzant values for such logs.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import java.time.Duration;

public interface zzaty {
  void zzb(int modelVersion, int errorCode);

  void zzd(zzars metadata, Object request, Object response);

  void zza();

  void zzc();

  /**
   * Throws by default, so token-count failures need a logger that overrides this method or zzj.
   */
  default void zzg(int modelVersion, int errorCode) {
    throw new UnsupportedOperationException("Count tokens not supported for this logger");
  }

  /**
   * Drops the request and forwards the model value and error code to zzb.
   */
  default void zzh(Object request, int modelVersion, int errorCode) {
    zzb(modelVersion, errorCode);
  }

  default void zzi(zzars metadata, Object request, int tokenCount, Duration latency) {
    throw new UnsupportedOperationException("Count tokens not supported for this logger");
  }

  /**
   * Drops the request and forwards to zzg, so a logger that overrides neither zzg nor zzj throws
   * UnsupportedOperationException here.
   */
  default void zzj(Object request, int modelVersion, int errorCode) {
    zzg(modelVersion, errorCode);
  }

  /**
   * Maps listed codes one to one and every other code to UNKNOWN_ERROR. For example -101, the code
   * zzaun uses when the compatibility check fails, gives SAPI_AICORE_INCOMPATIBLE, while 0, 1, 19
   * to 26 or 29 give UNKNOWN_ERROR.
   */
  static zzant zzk(int errorCode) {
    switch (errorCode) {
      case -102:
        return zzant.SAPI_INVALID_INPUT_IMAGE;
      case -101:
        return zzant.SAPI_AICORE_INCOMPATIBLE;
      case -100:
        return zzant.SAPI_REQUEST_TOO_SMALL;
      case 2:
        return zzant.SAPI_BAD_DATA;
      case 3:
        return zzant.SAPI_BAD_REQUEST;
      case 4:
        return zzant.SAPI_REQUEST_PROCESSING_ERROR;
      case 5:
        return zzant.SAPI_COMPUTE_ERROR;
      case 6:
        return zzant.SAPI_IPC_ERROR;
      case 7:
        return zzant.SAPI_CANCELLED;
      case 8:
        return zzant.SAPI_NOT_AVAILABLE;
      case 9:
        return zzant.SAPI_BUSY;
      case 10:
        return zzant.SAPI_SERVICE_PROCESSING_ERROR;
      case 11:
        return zzant.SAPI_RESPONSE_PROCESSING_ERROR;
      case 12:
        return zzant.SAPI_REQUEST_TOO_LARGE;
      case 13:
        return zzant.SAPI_SUSPENDED;
      case 14:
        return zzant.SAPI_INTERNAL_ERROR;
      case 15:
        return zzant.SAPI_RESPONSE_GENERATION_ERROR;
      case 16:
        return zzant.SAPI_NOT_SUPPORTED;
      case 17:
        return zzant.SAPI_SUSPENDED_STATELESS;
      case 18:
        return zzant.SAPI_INTERNAL_ERROR_DOUBLE_MODEL_LOAD_ATTEMPT;
      case 27:
        return zzant.SAPI_PER_APP_BATTERY_USE_QUOTA_EXCEEDED;
      case 28:
        return zzant.SAPI_PER_DEVICE_BATTERY_USE_QUOTA_EXCEEDED;
      case 30:
        return zzant.SAPI_BACKGROUND_USE_BLOCKED;
      case 501:
        return zzant.SAPI_NOT_ENOUGH_DISK_SPACE;
      case 601:
        return zzant.SAPI_BINDING_FAILURE;
      case 602:
        return zzant.SAPI_SERVICE_DISCONNECTED;
      case 603:
        return zzant.SAPI_BINDING_DIED;
      case 604:
        return zzant.SAPI_NEEDS_SYSTEM_UPDATE;
      case 605:
        return zzant.SAPI_NULL_BINDING;
      case 606:
        return zzant.SAPI_FEATURE_NOT_FOUND;
      case 607:
        return zzant.SAPI_APK_SERVING_GROUP_MISMATCH;
    } 
    return zzant.UNKNOWN_ERROR;
  }
}
