package app.dordalor.luck;

import android.webkit.WebView;

/** Runs one of two web view calls with a string argument, selected by kind. */
public final class WebViewScript implements Runnable {
  /**
   * script is passed as the string argument; kind 0 opens it, any other kind loads the error page.
   */
  public final WebView view; public final String script; public final int kind;
  public WebViewScript(WebView view, String script, int kind) { this.kind = kind; this.view = view; this.script = script; }
  @Override public void run() { switch(kind){case 0:MainActivity.loadOpenUrl(view, script);break; default:MainActivity.loadErrorUrl(view, script);} }
}
