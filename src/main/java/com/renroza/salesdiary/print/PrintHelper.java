/*
 * Turns a page rendered in a WebView into printable or shareable output and spells amounts in
 * words. printHTML hands the live page to the system print service, while createPDF and
 * shareResultAsImage first draw the page into one bitmap with renderPage and then pass a content
 * URI to share, which opens a chooser. The two currency methods parse the amount as a decimal,
 * split it into whole units and hundredths, and build words from the lookup tables. Every method
 * is static and keeps no state between calls; failures in the share paths are caught and shown as
 * a toast.
 */
package com.renroza.salesdiary.print;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.renroza.salesdiary.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;

/**
 * Print and share actions of the HTML print previews: the Android print dialog, a PDF or a PNG
 * of the rendered page handed to a share chooser, and amounts written out in words.
 */
public class PrintHelper {

    /**
     * Opens the system print dialog for the page currently loaded in the WebView.
     */
    public static void printHTML(Context context, WebView webView, String jobName) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        if (jobName == null || jobName.equals("")) {
            jobName = "Document";
        }
        // The adapter prints whatever the WebView holds at the moment of the call; default
        // attributes leave paper size and margins to the print dialog.
        printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
    }

    /**
     * Renders the whole page into an A4-wide PDF (one or more pages), saves it as
     * salesdiary/&lt;fileName&gt;.pdf and offers it to share.
     */
    public static void createPDF(Context context, WebView webView, String fileName) {
        try {
            if (fileName == null || fileName.trim().equals("")) {
                fileName = "Document";
            }
            Bitmap page = renderPage(webView);
            // 595 by 842 points is the A4 size in PDF units; the bitmap is scaled so its full
            // width fits one page width.
            int pageWidth = 595;
            int pageHeight = 842;
            float scale = (float) pageWidth / page.getWidth();
            // sliceHeight is how many bitmap pixels fill one page height: a 1080-pixel-wide bitmap
            // gives scale 595/1080 ≈ 0.551 and a slice of 842/0.551 ≈ 1528 pixels.
            int sliceHeight = (int) (pageHeight / scale);
            PdfDocument document = new PdfDocument();
            // Ceiling division of bitmap height by slice height: a 4000-pixel bitmap gives (4000 +
            // 1527) / 1528 = 3 pages, and the max keeps at least one page.
            int pages = Math.max(1, (page.getHeight() + sliceHeight - 1) / sliceHeight);
            for (int i = 0; i < pages; i++) {
                PdfDocument.Page pdfPage = document.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i + 1).create());
                Canvas canvas = pdfPage.getCanvas();
                canvas.scale(scale, scale);
                // The translate comes after the scale, so it is in bitmap pixels: page i draws the
                // whole bitmap shifted up by i slices, and the page bounds clip everything outside
                // that band.
                canvas.translate(0, -i * sliceHeight);
                canvas.drawBitmap(page, 0, 0, null);
                document.finishPage(pdfPage);
            }
            // Characters not allowed in file names become underscores; a PDF with the same name in
            // the app's external files folder is overwritten.
            File file = new File(context.getExternalFilesDir("salesdiary"), fileName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".pdf");
            try (FileOutputStream out = new FileOutputStream(file)) {
                document.writeTo(out);
            } finally {
                // Closing in finally releases the document's pages even when writing fails; the
                // exception still reaches the outer catch and shows the toast.
                document.close();
            }
            // The authority must match a FileProvider declared for this package with that suffix
            // and covering this folder, or getUriForFile throws and the toast is shown.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            share(context, uri, "application/pdf");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Unable to create PDF", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares the rendered page as one PNG image.
     */
    public static void shareResultAsImage(Context context, WebView webView) {
        try {
            share(context, FileHelper.getImageUri(context, renderPage(webView)), "image/png");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Unable to share image", Toast.LENGTH_SHORT).show();
        }
    }

    private static Bitmap renderPage(WebView webView) {
        // Both sizes are at least 1 because createBitmap throws on a zero size, as with a WebView
        // not yet laid out.
        int width = Math.max(1, webView.getWidth());
        // Content height is in CSS pixels, so it is multiplied by the zoom scale to get view
        // pixels; the bitmap takes the larger of that and the view height.
        int height = Math.max(1, Math.max(webView.getHeight(), (int) (webView.getContentHeight() * webView.getScale())));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);
        webView.draw(canvas);
        return bitmap;
    }

    private static void share(Context context, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "Share using");
        // NEW_TASK is needed because the context may not be an Activity, and starting an activity
        // from a non-Activity context without it throws.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static final String[] ONES = {"", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten",
            "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen", "Eighteen", "Nineteen"};
    private static final String[] TENS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy", "Eighty", "Ninety"};

    private static String belowHundred(int n) {
        if (n < 20) return ONES[n];
        return (TENS[n / 10] + " " + ONES[n % 10]).trim();
    }

    /**
     * Words in the Indian system (crore, lakh, thousand, hundred): "1234567.50" gives
     * "Twelve Lakh Thirty Four Thousand Five Hundred Sixty Seven Rupees and Fifty Paise Only".
     */
    public static String convertToIndianCurrency(String num) {
        // Commas are stripped, the sign dropped and the amount rounded half up to two places, so
        // "-1,234.567" becomes 1234.57; non-numeric text makes the BigDecimal constructor throw.
        BigDecimal amount = new BigDecimal(num.trim().replace(",", "")).abs().setScale(2, BigDecimal.ROUND_HALF_UP);
        long rupees = amount.longValue();
        int paise = amount.remainder(BigDecimal.ONE).movePointRight(2).intValue();
        StringBuilder words = new StringBuilder();
        // Each step takes the count of one unit and keeps the remainder: 1234567 gives crore 0,
        // lakh 12 leaving 34567, thousand 34 leaving 567, hundred 5 leaving 67.
        long crore = rupees / 10000000;
        rupees %= 10000000;
        // Crore counts above 99 are spelled by a recursive call, so 150 crore reads "One Hundred
        // Fifty Crore".
        if (crore > 0) words.append(crore > 99 ? convertToIndianCurrencyWords(crore) : belowHundred((int) crore)).append(" Crore ");
        int lakh = (int) (rupees / 100000);
        rupees %= 100000;
        if (lakh > 0) words.append(belowHundred(lakh)).append(" Lakh ");
        int thousand = (int) (rupees / 1000);
        rupees %= 1000;
        if (thousand > 0) words.append(belowHundred(thousand)).append(" Thousand ");
        int hundred = (int) (rupees / 100);
        rupees %= 100;
        if (hundred > 0) words.append(ONES[hundred]).append(" Hundred ");
        if (rupees > 0) words.append(belowHundred((int) rupees)).append(" ");
        String result = words.toString().trim();
        if (result.equals("")) result = "Zero";
        result += " Rupees";
        if (paise > 0) result += " and " + belowHundred(paise) + " Paise";
        return result + " Only";
    }

    private static String convertToIndianCurrencyWords(long n) {
        String words = convertToIndianCurrency("" + n);
        // Cuts the recursive result before " Rupees", keeping only the number words to place
        // before "Crore".
        return words.substring(0, words.indexOf(" Rupees"));
    }

    private static final String[] AR_ONES = {"", "واحد", "اثنان", "ثلاثة", "أربعة", "خمسة", "ستة", "سبعة", "ثمانية", "تسعة", "عشرة",
            "أحد عشر", "اثنا عشر", "ثلاثة عشر", "أربعة عشر", "خمسة عشر", "ستة عشر", "سبعة عشر", "ثمانية عشر", "تسعة عشر"};
    private static final String[] AR_TENS = {"", "", "عشرون", "ثلاثون", "أربعون", "خمسون", "ستون", "سبعون", "ثمانون", "تسعون"};
    private static final String[] AR_HUNDREDS = {"", "مائة", "مائتان", "ثلاثمائة", "أربعمائة", "خمسمائة", "ستمائة", "سبعمائة", "ثمانمائة", "تسعمائة"};

    private static String arabicBelowThousand(int n) {
        String hundreds = AR_HUNDREDS[n / 100];
        n %= 100;
        String rest;
        if (n < 20) {
            rest = AR_ONES[n];
        } else {
            // From 21 up, values that are not multiples of ten put the ones word first, joined by
            // " و" to the tens word.
            rest = n % 10 == 0 ? AR_TENS[n / 10] : AR_ONES[n % 10] + " و" + AR_TENS[n / 10];
        }
        if (hundreds.equals("")) return rest;
        return rest.equals("") ? hundreds : hundreds + " و" + rest;
    }

    /**
     * The amount in Arabic words, whole part then hundredths: "1250.50" gives
     * "فقط ألف ومائتان وخمسون و 50/100 لا غير".
     */
    public static String convertToArabicCurrency(String num) {
        BigDecimal amount = new BigDecimal(num.trim().replace(",", "")).abs().setScale(2, BigDecimal.ROUND_HALF_UP);
        long whole = amount.longValue();
        int fraction = amount.remainder(BigDecimal.ONE).movePointRight(2).intValue();
        // Rows 1 to 3 hold the word for each higher group of three digits in three forms: the
        // first is used for a count of one or above ten, the second for two, the third for three
        // to ten; row 0 is the units group with no word.
        String[][] scales = {{"", "", ""}, {"ألف", "ألفان", "آلاف"}, {"مليون", "مليونان", "ملايين"}, {"مليار", "ملياران", "مليارات"}};
        String words = "";
        // Groups of three digits are taken from the lowest up and each chunk is put in front of
        // the words so far: for 1250, group 250 is spelled first, then group 1 gives the bare
        // scale word, joined as chunk + " و" + words.
        for (int i = 0; whole > 0 && i < scales.length; i++) {
            int part = (int) (whole % 1000);
            whole /= 1000;
            if (part == 0) continue;
            String chunk;
            if (i == 0) chunk = arabicBelowThousand(part);
            else if (part == 1) chunk = scales[i][0];
            else if (part == 2) chunk = scales[i][1];
            else if (part <= 10) chunk = arabicBelowThousand(part) + " " + scales[i][2];
            else chunk = arabicBelowThousand(part) + " " + scales[i][0];
            words = words.equals("") ? chunk : chunk + " و" + words;
        }
        if (words.equals("")) words = "صفر";
        if (fraction > 0) words += " و " + fraction + "/100";
        return "فقط " + words + " لا غير";
    }
}
