/*
 * Binder stub that receives transactions on the callback descriptor and dispatches them to the
 * abstract zzb and zzc. Code 2 carries a service binder, which is wrapped and passed to zzb. Code
 * 3 carries a status int and message, passed to zzc. Any other code returns false, meaning not
 * handled here.
 */
package com.google.android.gms.internal.mlkit_genai_prompt;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zzar extends zzl implements zzas {
  public zzar() {
    super("com.google.android.apps.aicore.aidl.IAiCoreServiceProviderCallback");
  }
  
  @Override
  protected final boolean zza(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
    switch (code) {
      case 2:
        // Delivers the service binder.
        IBinder iBinder = parcel.readStrongBinder();
        // A null binder in the parcel is passed on to zzb as a null service.
        zzan service = null;
        if (iBinder != null) {
          // Uses the local object directly when it already implements zzan; otherwise the remote
          // binder is wrapped in a zzal.
          IInterface iInterface = iBinder.queryLocalInterface("com.google.android.apps.aicore.aidl.IAICoreService");
          if (iInterface instanceof zzan) {
            service = (zzan) iInterface;
          } else {
            service = new zzal(iBinder);
          } 
        } 
        zzm.zzc(parcel);
        zzb(service);
        return true;
      case 3:
        // Reports a status code with a message.
        int status = parcel.readInt();
        String message = parcel.readString();
        zzm.zzc(parcel);
        zzc(status, message);
        return true;
    } 
    return false;
  }
}
