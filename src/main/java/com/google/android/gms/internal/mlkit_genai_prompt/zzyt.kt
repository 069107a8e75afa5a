package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import com.google.mlkit.genai.prompt.GenerationConfig

public object zzyt {

  // Returns the application context that zzzy holds lazily
  public fun zza(): Context = zzzy.zzp().value
  /**
   * Returns the feature code for the given feature type, chosen by the model's release stage and
   * preference, or -1 if there is none
   */
  public fun zzb(options: GenerationConfig, featureType: zzye): Int {
    val modelConfig = options.modelConfig
    // Codes depend on enum ordinals, so reordering zzye constants changes the result. Example:
    // release stage 0, preference 2, ordinal 3 gives 648.
    return when (modelConfig.releaseStage) {
      0 ->
        when (modelConfig.preference) {
          1 ->
            when (featureType.ordinal) {
              0 -> 645
              1 -> 649
              2 -> 650
              3 -> 651
              4 -> 655
              else -> throw NoWhenBranchMatchedException()
            }

          2 ->
            when (featureType.ordinal) {
              0 -> 636
              1 -> 643
              2 -> 644
              3 -> 648
              4 -> 654
              else -> throw NoWhenBranchMatchedException()
            }

          else -> -1
        }
      // At release stage 1 only ordinals 0 and 3 have codes; others give -1.
      1 ->
        when (modelConfig.preference) {
          1 ->
            when (featureType.ordinal) {
              0 -> 646
              3 -> 653
              else -> -1
            }

          2 ->
            when (featureType.ordinal) {
              0 -> 647
              3 -> 652
              else -> -1
            }

          else -> -1
        }
      else -> -1
    }
  }
}
