package app.dordalor.luck;

/** Runs one of two opening cover calls, selected by kind. */
public final class CoverAction implements Runnable {
  public final OpeningCover cover; public final int kind;
  public CoverAction(OpeningCover cover, int kind) { this.kind = kind; this.cover = cover; }
  /**
   * Kind 0 polls the cover; every other kind reveals it.
   */
  @Override public void run() { switch(kind){case 0:OpeningCover.pollCover(cover);break; default:OpeningCover.revealCover(cover);} }
}
