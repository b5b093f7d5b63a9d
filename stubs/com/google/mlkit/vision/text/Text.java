// Stand-in for ML Kit's recognized Text: blocks of lines of elements (words), each element with
// its bounding box, as the Tesseract-backed TextRecognizer builds them.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class Text {
    private final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() { return blocks; }

    public static final class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() { return lines; }
    }

    public static final class Line {
        final List<Element> elements = new ArrayList<>();

        public List<Element> getElements() { return elements; }
    }

    public static final class Element {
        private final String text;
        private final Rect box;

        Element(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String getText() { return text; }

        public Rect getBoundingBox() { return box; }
    }
}
