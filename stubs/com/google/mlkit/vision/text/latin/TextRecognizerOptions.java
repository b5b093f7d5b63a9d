// Stand-in for ML Kit's Latin TextRecognizerOptions: the stand-in recognizer reads Latin script
// with Tesseract's English data, so the options carry nothing.
package com.google.mlkit.vision.text.latin;

public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}
