// Stand-in for ML Kit's on-device TextRecognizer, whose native engine can't load off a phone.
// It hands the image to Debian's Tesseract (tesseract-ocr, sparse text, TSV output) and builds
// blocks, lines and elements from Tesseract's word rows. Its Task is the real Play services one.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class TextRecognizer {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public Task<Text> process(InputImage image) {
        // The rotation carried by `InputImage` is never applied here, unlike ML Kit, which reads
        // the image turned by `getRotationDegrees`. Recognition runs on the pixels exactly as
        // stored.
        Bitmap bmp = image.getBitmapInternal();
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        return Tasks.call(worker, () -> recognize(pixels, w, h));
    }

    public void close() {
        worker.shutdown();
    }

    private static Text recognize(int[] pixels, int w, int h) throws IOException, InterruptedException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, pixels, 0, w);
        File png = File.createTempFile("ocr", ".png");
        try {
            ImageIO.write(img, "png", png);
            ProcessBuilder pb = new ProcessBuilder("tesseract", png.getPath(), "-", "--psm", "11", "tsv");
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process p = pb.start();
            Text text = new Text();
            Map<String, Text.TextBlock> blocks = new LinkedHashMap<>();
            Map<String, Text.Line> lines = new LinkedHashMap<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String row;
                while ((row = r.readLine()) != null) {
                    // level page block par line word left top width height conf text
                    String[] c = row.split("\t");
                    if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) continue;
                    Text.TextBlock block = blocks.computeIfAbsent(c[2], k -> new Text.TextBlock());
                    Text.Line line = lines.computeIfAbsent(c[2] + "/" + c[3] + "/" + c[4], k -> {
                        Text.Line l = new Text.Line();
                        block.lines.add(l);
                        return l;
                    });
                    int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
                    line.elements.add(new Text.Element(c[11].trim(),
                        new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]))));
                }
            }
            if (p.waitFor() != 0) throw new IOException("tesseract exited with " + p.exitValue());
            text.getTextBlocks().addAll(blocks.values());
            return text;
        } finally {
            png.delete();
        }
    }
}
