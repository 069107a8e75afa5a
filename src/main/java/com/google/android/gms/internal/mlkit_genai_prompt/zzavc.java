/*
 * Builds metric events for one feature and hands them to a sink. The constructor captures the
 * package name and app version, starts background lookups of the library version and SDK instance
 * id, and reads a remote module version when the feature name is in the module map. zza fills each
 * event on a worker thread, reusing those values, and falls back to a synchronous lookup when a
 * background task has not succeeded.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.google.android.gms.common.internal.LibraryVersion;
import com.google.android.gms.dynamite.DynamiteModule;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.sdkinternal.CommonUtils;
import com.google.mlkit.common.sdkinternal.MLTaskExecutor;
import com.google.mlkit.common.sdkinternal.SharedPrefManager;

public final class zzavc {
  /**
   * One-entry map from a feature name to a module name. Only that feature name gets a remote
   * version.
   */
  private static final zzmo zzb = zzmo.zzb("optional-module-barcode",
      "com.google.android.gms.vision." + "barcode");
  private static zzml zza;
  private final String zzd;
  private final String zzi;
  private final Task zzh;
  private final Task zzg;
  private final zzauv zze;
  private final String zzc;
  private final int zzj;
  private final SharedPrefManager zzf;

  public zzavc(Context context, SharedPrefManager sharedPrefManager, zzauv metricsSink, String featureName) {
    this.zzc = context.getPackageName();
    this.zzd = CommonUtils.getAppVersion(context);
    this.zzf = sharedPrefManager;
    this.zze = metricsSink;
    zzavl.zza();
    this.zzi = featureName;
    this.zzg = MLTaskExecutor.getInstance()
        .scheduleCallable(() -> {
          return LibraryVersion.getInstance().getVersion(this.zzi);
        });
    this.zzh =
        MLTaskExecutor.getInstance().scheduleCallable(sharedPrefManager::getMlSdkInstanceId);
    // Stays -1 for any feature name not in the map.
    int remoteVersion = -1;
    zzmo moduleNames = zzb;
    if (moduleNames.containsKey(this.zzi)) {
      remoteVersion = DynamiteModule.getRemoteVersion(context, ((String) moduleNames.get(this.zzi)));
    }
    this.zzj = remoteVersion;
  }

  /**
   * Builds the system language-tag list on the first call and caches it statically.
   * Synchronization means concurrent first calls share one list.
   */
  private static synchronized zzml zzd() {
    zzml tags = zza;
    if (tags != null) {
      return tags;
    }

    LocaleListCompat locales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
    zzmh builder = new zzmh();

    for (int index = 0; index < locales.size(); ++index) {
      builder.zzd(CommonUtils.languageTagFromLocale(locales.get(index)));
    }

    zza = builder.zze();
    return zza;
  }

  public final void zza(zzauu metricsRecord, zzanu metricsContext) {
    String libraryVersion;
    // isSuccessful is false while the task is still running or after it failed. In both cases the
    // version is read synchronously on the caller's thread.
    if (zzg.isSuccessful()) {
      libraryVersion = (String) zzg.getResult();
    } else {
      String featureName = this.zzi;
      libraryVersion = LibraryVersion.getInstance().getVersion(featureName);
    }
    // The event, including the cached locale list, is assembled on a worker thread, so zza returns
    // before the sink is called.
    MLTaskExecutor.workerThreadExecutor().execute(() -> {
      metricsRecord.zzc(metricsContext);
      String eventName = metricsRecord.zzd();
      zzasz metricsEvent = new zzasz();
      metricsEvent.zza(this.zzc);
      metricsEvent.zzb(this.zzd);
      metricsEvent.zze(zzavc.zzd());
      metricsEvent.zzh(true);
      metricsEvent.zzd(eventName);
      metricsEvent.zzc(libraryVersion);
      // Same fallback for the instance id, done here on the worker thread.
      metricsEvent.zzf(zzh.isSuccessful() ? (String) zzh.getResult() :
          zzf.getMlSdkInstanceId());
      metricsEvent.zzj(10);
      metricsEvent.zzk(zzj);
      metricsRecord.zzb(metricsEvent);
      zze.zza(metricsRecord);
    });
  }
}
