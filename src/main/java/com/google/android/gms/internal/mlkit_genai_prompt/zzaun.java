/*
 * Base for a feature client that resolves a model handle from an inference engine, builds one zzdp
 * session from it, and runs requests, downloads and token counts as futures chained on the
 * engine's executor. Subclasses supply the request conversion (zze), session construction (zzd)
 * and response mapping (zzf). Every public chain ends in zzc, which catches any Throwable and
 * hands it to a zzaua mapper. Request paths also report timing, a first-inference flag and
 * failures to the zzaty logger.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.os.SystemClock;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.genai.common.DownloadCallback;
import com.google.mlkit.genai.common.GenAiException;
import com.google.mlkit.genai.common.StreamingCallback;
import com.google.mlkit.genai.common.internal.GenAiUtils;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

public abstract class zzaun implements AutoCloseable {
  /**
   * Engine built once in the constructor. Its executor runs every continuation, and close closes
   * it.
   */
  private final zzdi zza;
  private final int zzb;
  /**
   * True until an inference succeeds. It is copied into the metadata, then cleared, and close sets
   * it back to true.
   */
  private boolean zzf = true;
  private final zzaty zzc;
  /**
   * Volatile because zzb's fast path and the error loggers read it without this object's lock. It
   * is set by zzx.
   */
  private volatile zzdq zzd;
  /**
   * Written only under this object's lock in zzo and never cleared.
   */
  private zzdp zze;

  protected zzaun(ExecutorService executor, int featureId, int reserved, zzaty logger) {
    zzdk builder = zzdn.zzh(MlKitContext.getInstance().getApplicationContext());
    builder.zzd(Duration.ofMinutes(10));
    if (executor != null) {
      builder.zza(executor);
    }
    this.zza = new zzgl(builder.zzi());
    this.zzb = featureId;
    this.zzc = logger;
    // The logger hears zza once here and zzc on close.
    logger.zza();
  }

  /**
   * Checks compatibility before contacting the engine. On failure it returns a failed future with
   * code -101, which zzaty.zzk maps to SAPI_AICORE_INCOMPATIBLE.
   */
  private final synchronized ListenableFuture zzb() {
    if (this.zzd != null) {
      return zzot.zza(this.zzd);
    }
    zzdi inferenceEngine = this.zza;
    if (!GenAiUtils.isAiCoreCompatible(inferenceEngine.zzg())) {
      return zzot.zzc(new GenAiException(null, -101));
    }
    ListenableFuture fetchModelFuture = inferenceEngine.zza(zzb, -1);
    zzauk callback = new zzauk(this);

    return zzot.zzg(fetchModelFuture, callback, inferenceEngine.zze());
  }

  /**
   * Reports -1 when no handle has been resolved yet, for example when a request fails before the
   * model is fetched.
   */
  private static int zza(zzdq modelHandle) {
    return modelHandle != null ? modelHandle.zzf() : -1;
  }

  private final ListenableFuture zzc(ListenableFuture future, zzaua errorMappers) {
    return zzot.zze(future, Throwable.class, new zzauc(errorMappers),
        this.zza.zze());
  }

  /**
   * Failures of the subclass's conversion become a failed future instead of escaping from the
   * transform.
   */
  private final ListenableFuture zzg(Object request, zzdp session) throws Exception {
    try {
      Object input = zze(request, null);
      return session.zzc(input, true);
    } catch (GenAiException e) {
      return zzot.zzc(e);
    }
  }

  @Override
  public final void close() {
    this.zza.close();
    this.zzf = true;
    this.zzc.zzc();
  }

  protected abstract Object zzf(Object response);

  protected abstract zzdp zzd(zzdi engine, zzdq modelHandle);

  public final ExecutorService zzp() {
    return this.zza.zze();
  }

  /**
   * Gets or builds the session and then calls its zza. Errors are mapped with the shared default
   * zzaua.zzb.
   */
  protected final ListenableFuture zzl() {
    ListenableFuture future = zzo();
    return zzc(zzot.zzf(future, session -> ((zzdp) session).zza(), this.zza.zze()),
        zzaua.zzb);
  }

  /**
   * Reuses the session once it has been built. Otherwise a session is built from the model handle
   * on the engine executor, unless a call that started alongside has built it first.
   */
  protected final ListenableFuture zzo() {
    // This read is not synchronized. A stale null only falls through to the locked check below, so
    // zzd builds the session at most once per instance even when two callers race.
    zzdp session = this.zze;
    if (session != null) {
      return zzot.zza(session);
    }
    ListenableFuture modelFuture = zzb();
    return zzot.zzg(modelFuture, modelHandle -> {
      synchronized (this) {
        if (zze == null) {
          zze = zzd(zza, (zzdq) modelHandle);
        }
        return zze;
      }
    }, this.zza.zze());
  }

  protected final ListenableFuture zzk(DownloadCallback downloadCallback) {
    ListenableFuture modelFuture = zzb();

    // The download callback is wrapped in a zzatv bound to this client before the engine receives
    // it.
    ListenableFuture downloadFuture = zzot.zzf(modelFuture,
        modelHandle -> zza.zzc((zzdq) modelHandle, new zzatv(this, downloadCallback)), zza.zze());
    return zzc(downloadFuture, zzaua.zzb);
  }

  protected final ListenableFuture zzi() {
    ListenableFuture loadModelFuture = zzb();
    ListenableFuture transformedFuture = zzot.zzf(loadModelFuture, zzaum.zza,
        this.zza.zze());
    return zzc(transformedFuture, zzaua.zzb);
  }

  /**
   * Converts and runs the request on the session, then passes the result through zzauf with the
   * start time. Failures are logged through zzj with the current handle value and the exception's
   * error code.
   */
  protected final ListenableFuture zzm(Object request) {
    long startTime = SystemClock.elapsedRealtime();
    ListenableFuture sessionFuture = zzo();
    zzoj sessionFunction = session ->
        zzg(request, (zzdp) session);
    ListenableFuture logMetricsFuture = zzot.zzf(sessionFuture, sessionFunction,
        this.zza.zze());

    logMetricsFuture = zzot.zzg(logMetricsFuture,
        new zzauf(this, startTime, request), this.zza.zze());

    zzaua mapError = (e) ->
        zzc.zzj(request, zza(this.zzd),
            e.getErrorCode());

    return zzc(logMetricsFuture, mapError);
  }

  protected final ListenableFuture zzn(Object request, StreamingCallback streamingCallback) {
    long startTime = SystemClock.elapsedRealtime();
    AtomicLong atomicLong = new AtomicLong();
    // The wrapper is created only when a callback is given, and it shares the counter that feeds
    // metadata.zzg.
    zzatw callbackWrapper = streamingCallback != null
        ? new zzatw(this, atomicLong, startTime, streamingCallback)
        : null;

    ListenableFuture sessionFuture = zzo();
    zzauh streamingInferenceFunction = new zzauh(this, request,
        callbackWrapper);
    ListenableFuture resultFuture = zzot.zzf(
        sessionFuture, streamingInferenceFunction, this.zza.zze());
    ListenableFuture finalFuture = zzot.zzg(resultFuture, inferenceOutput -> {
      zzars metadata = new zzars();
      metadata.zzb(zzant.NO_ERROR);
      metadata.zza(zza(this.zzd));
      metadata.zzc(zzf);
      metadata.zzg(atomicLong.get());
      metadata.zzf(SystemClock.elapsedRealtime() - startTime);

      // The flag is cleared before the subclass maps the output, so it stays false even if mapping
      // throws.
      this.zzf = false;
      Object response = this.zzf(inferenceOutput);
      this.zzc.zzd(metadata, request, response);
      return response;
    }, this.zza.zze());

    // Streaming failures go to zzh, which by default forwards to zzb.
    zzaua consumer = error ->
        this.zzc.zzh(request, zza(this.zzd),
            error.getErrorCode());
    return zzc(finalFuture, consumer);
  }

  protected final ListenableFuture zzj() {
    zzdi engine = this.zza;
    // Unlike zzb, an incompatible device yields a completed 0 here instead of a failure. A null
    // handle also yields 0.
    if (!GenAiUtils.isAiCoreCompatible(engine.zzg())) {
      return zzot.zza(0);
    }
    return zzc(zzot.zzf(this.zzb(),
        model -> model != null ? engine.zzb((zzdq) model) : zzot.zza(0),
        engine.zze()), zzaua.zzb);
  }

  protected abstract Object zze(Object request, StreamingCallback streamingCallback) throws GenAiException;

  /**
   * Stores the handle for zzb's fast path and for the metadata, and returns it unchanged so it can
   * serve as a transform.
   */
  final zzdq zzx(zzdq modelHandle) {
    this.zzd = modelHandle;
    return modelHandle;
  }

  /**
   * Records the same metadata as the streaming path, minus the counter, and passes the elapsed
   * time twice. For example, a start at 1000 ms and a finish at 1250 ms gives zzf(250) and
   * Duration.ofMillis(250).
   */
  final zzdz zzt(long startTime, Object request, zzdz inferenceOutput) {
    long elapsedMillis = SystemClock.elapsedRealtime() - startTime;
    zzars metadata = new zzars();
    metadata.zzb(zzant.NO_ERROR);
    metadata.zza(zza(this.zzd));
    metadata.zzc(this.zzf);
    metadata.zzf(elapsedMillis);
    this.zzf = false;
    this.zzc.zzi(metadata, request,
        inferenceOutput.zza(), Duration.ofMillis(elapsedMillis));
    return inferenceOutput;
  }
}
