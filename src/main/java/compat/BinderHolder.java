package compat;

import android.os.IBinder;

/** Anything that hands out a binder, read through PlatformHelper.binderOf. */
public interface BinderHolder {
    IBinder getBinder();
}
