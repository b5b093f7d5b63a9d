package app.dordalor.luck;

import android.content.ContextWrapper;

/** Runs one of several calls on a context, selected by kind. */
public final class ContextAction implements Runnable {
  /**
   * target must be the concrete type that the chosen kind casts it to, or run throws
   * ClassCastException.
   */
  public final ContextWrapper target; public final int kind;
  public ContextAction(ContextWrapper target, int kind) {
    this.kind = kind;
    this.target = target;
  }
  /**
   * Any kind other than 0 or 1 runs the ping loop.
   */
  @Override public void run() { switch(kind){case 0:MainActivity.rescueFallback((MainActivity) target);break; case 1:MatchModeVpnService.runDrain((MatchModeVpnService) target);break; default:NetPingService.runPingLoop((NetPingService) target);} }
}
