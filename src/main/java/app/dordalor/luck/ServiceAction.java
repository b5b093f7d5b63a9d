package app.dordalor.luck;

import android.app.Service;

/** Runs one of two service calls with an int argument, selected by kind. */
public final class ServiceAction implements Runnable {
  /**
   * startId is passed unchanged; service must match the type cast for the chosen kind.
   */
  public final Service service; public final int startId; public final int kind;
  public ServiceAction(Service service, int startId, int kind) { this.kind = kind; this.service = service; this.startId = startId; }
  /**
   * Kind 0 publishes latency; every other kind runs the capture for startId.
   */
  @Override public void run() { switch(kind){case 0:NetPingService.publishLatency((NetPingService) service, startId);break; default:SquadCaptureService.runForStartId((SquadCaptureService) service, startId);} }
}
