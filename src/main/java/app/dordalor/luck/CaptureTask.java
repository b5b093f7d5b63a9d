/*
 * Adapts a capture service call to Runnable: run dispatches on kind, with 0 capturing now, 1
 * retrying, 2 finishing and any other value releasing, each through a static service method.
 */
package app.dordalor.luck;

/** Runs one of several capture service calls, selected by kind. */
public final class CaptureTask implements Runnable {
  public final SquadCaptureService service; public final int kind;
  public CaptureTask(SquadCaptureService service, int kind) { this.kind = kind; this.service = service; }
  @Override public void run() { SquadCaptureService s=service; switch(kind){case 0:SquadCaptureService.captureNow(s);break; case 1:SquadCaptureService.retryCapture(s);break; case 2:SquadCaptureService.finishCapture(s);break; default:SquadCaptureService.releaseCapture(s);} }
}
