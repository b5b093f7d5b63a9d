package app.dordalor.luck;

/** Runs one of two capture service calls with a string argument, selected by kind. */
public final class CaptureAction implements Runnable {
  public final SquadCaptureService service; public final String text; public final int kind;
  public CaptureAction(SquadCaptureService service, String text, int kind) { this.kind = kind; this.service = service; this.text = text; }
  @Override public void run() { switch(kind){case 0:SquadCaptureService.postStatus(service, text);break; default:SquadCaptureService.postResult(service, text);} }
}
