/*
 * Chooses which document class shows a push, with no state of its own. A URL is sorted by the end
 * of its lower-cased path, falling back to a web page. Bytes are sorted by their declared content
 * type, with null for any type it cannot show.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import android.net.Uri;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.window.document.DataUriDocument;
import com.mivotor.assist.sdk.window.document.DataUriImage;
import com.mivotor.assist.sdk.window.document.DataUriPdf;
import com.mivotor.assist.sdk.window.document.UrlDocument;
import com.mivotor.assist.sdk.window.document.UrlImage;
import com.mivotor.assist.sdk.window.document.UrlPdf;
import com.mivotor.assist.sdk.window.document.WebLink;

import java.util.Locale;

/**
 * Picks the document for a push: by the file extension of a pushed URL, or by the content type of
 * a document pushed as bytes.
 */
final class DocumentFactory {
    private static final String PDF_CONTENT_TYPE = "application/pdf";
    private static final String IMAGE_CONTENT_TYPE_PREFIX = "image/";
    /**
     * Matched against the end of the path only, so an image URL must carry one of these exact
     * suffixes.
     */
    private static final String[] IMAGE_EXTENSIONS = new String[] {
            ".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp"
    };

    private DocumentFactory() {
        // Utility class - non-instantiable
    }

    /**
     * Never null: a URL that names no PDF or image is shown as a web page.
     */
    static UrlDocument getDocumentFromURL(AssistSharedDocumentViewConstraints constraints,
                                          AssistOverlayManager manager, String url) {
        String path = Uri.parse(url).getPath();
        // Locale.US keeps the case folding the same on every device locale, so ".PDF" always
        // matches ".pdf".
        path = path == null ? "" : path.toLowerCase(Locale.US);

        // PDF is tested before the image suffixes, and every test needs the dot, so "/notapdf"
        // falls through to WebLink.
        if (path.endsWith(".pdf")) {
            return new UrlPdf(manager, constraints);
        }
        for (String extension : IMAGE_EXTENSIONS) {
            if (path.endsWith(extension)) {
                return new UrlImage(manager, constraints);
            }
        }
        return new WebLink(manager, constraints);
    }

    /**
     * Null for a content type that is neither an image nor a PDF.
     */
    static DataUriDocument getDocumentFromContentType(AssistSharedDocumentViewConstraints constraints,
                                                      AssistOverlayManager manager, String contentType) {
        // contentType must not be null, since startsWith would throw. Any "image/" subtype, such
        // as "image/svg+xml", gets an image document.
        if (contentType.startsWith(IMAGE_CONTENT_TYPE_PREFIX)) {
            return new DataUriImage(manager, constraints);
        } else if (PDF_CONTENT_TYPE.equals(contentType)) {
            return new DataUriPdf(manager, constraints);
        }
        return null;
    }
}
