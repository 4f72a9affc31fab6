/*
 * Decodes image bytes off the main thread and turns the result into an overlay that is shown
 * locally and pushed into a shared window. A subclass of ImageOverlay supplies the bytes, and
 * doInBackground decodes them. onPostExecute then runs on the main thread, creates an image
 * overlay or an error overlay, stores it under lock and reports to the document listener.
 * openTopicAndDisplay opens the window and, on each participant join, registers a completion
 * listener that sends the overlay. The completion flag and listener share one lock, so the send
 * happens whether decoding finishes before or after the join.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.aed.impl.AssistAEDListenerWrapper;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;

public abstract class AbstractImageDocument implements Document {
    private static final String TAG = AbstractImageDocument.class.getSimpleName();

    /**
     * Guards overlay, the document listener and each ImageOverlay's completion state, which are
     * touched from the decode task, window callbacks and main-thread posts.
     */
    private final Object lock = new Object();
    private DocumentListener documentListener;
    private final AssistSharedDocumentViewConstraints constraints;
    private AssistOverlay overlay;

    public AbstractImageDocument(AssistSharedDocumentViewConstraints constraints) {
        this.constraints = constraints;
    }

    @Override
    public void loading() {
    }

    public void handleError() {
        Log.e(TAG, "Handling error for image document");
    }

    @Override
    public void closeDocument(final boolean isLocal) {
        // Closing is posted to the main looper because the overlay owns views. Before decoding
        // has created the overlay there is nothing to close.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AssistOverlay overlay = getOverlay();
                if (overlay != null) {
                    overlay.close(isLocal);
                }
            }
        });
    }

    private AssistOverlay getOverlay() {
        synchronized (lock) {
            return overlay;
        }
    }

    /**
     * Each join replaces the completion listener. If decoding is already done, the new listener
     * runs at once, so every join after completion triggers another send of the overlay.
     */
    public void openTopicAndDisplay(AsyncTask<?, Void, SharedImageData> task, final ImageOverlay<?> imageOverlay, DisplayableSharedWindow window) {
        window.open(new AssistAEDListenerWrapper() {
            @Override
            public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
                Log.i(TAG, "IMG participant joined" + participant.getId());

                imageOverlay.setCompletionListener(new CompletionListener() {
                    @Override
                    public void complete() {
                        imageOverlay.update();
                    }
                });
            }
        });
    }

    public void setDocumentListener(DocumentListener listener) {
        synchronized (lock) {
            this.documentListener = listener;
        }
    }

    protected abstract class ImageOverlay<E> extends AsyncTask<E, Void, SharedImageData> {
        private boolean complete = false;

        private CompletionListener listener;

        private final DisplayableSharedWindow window;
        private final AssistOverlayManager manager;
        private final Context context;

        ImageOverlay(DisplayableSharedWindow window, AssistOverlayManager manager, Context context) {
            this.window = window;
            this.manager = manager;
            this.context = context;
        }

        @Override
        public void onPostExecute(SharedImageData imageData) {
            // Image overlays are sent unscaled, with factor 1, while the PDF and web link
            // documents use 2.
            window.setChunkedImageScaleFactor(1);

            // A null result means getImageBytes returned null. A result with no bitmap means
            // BitmapFactory could not decode the bytes. Both cases show the error overlay.
            if (imageData != null && imageData.getImageBitmap() != null) {
                synchronized (lock) {
                    overlay = this.manager.addImageOverlay(imageData, constraints);
                }

                if (AbstractImageDocument.this.documentListener != null) {
                    AbstractImageDocument.this.documentListener.success(overlay);
                }
            } else {
                synchronized (lock) {
                    overlay = this.manager.addErrorOverlay(context.getResources().getString(ResourceHelper.getStringId(context, "image_error_message")), constraints);
                }

                if (AbstractImageDocument.this.documentListener != null) {
                    AbstractImageDocument.this.documentListener.error(overlay);
                }
            }

            // The listener fires and complete is set in one locked block. A concurrent
            // setCompletionListener therefore either sees false and is called from here, or sees
            // true and calls the listener itself.
            synchronized (lock) {
                if (this.listener != null) {
                    this.listener.complete();
                }

                complete = true;
                Log.i(TAG, "complete is " + complete);
            }
        }

        /**
         * Called on a participant join. When the task has already finished, the listener is
         * invoked immediately, while the lock is still held.
         */
        public void setCompletionListener(CompletionListener listener) {
            synchronized (lock) {
                this.listener = listener;

                Log.i(TAG, "setCompletionListener complete is " + this.complete);

                if (this.complete) {
                    this.listener.complete();
                }
            }
        }

        public void update() {
            // An image overlay is sent as its encoded bytes. Any other overlay goes through
            // linkWithOverlayAndSendImage, which takes the overlay rather than bytes.
            if (getOverlay() instanceof AssistImageOverlay) {
                window.linkWithOverlayAndSendImageBytes((AssistImageOverlay) getOverlay(), true);
            } else {
                window.linkWithOverlayAndSendImage(getOverlay(), true);
            }
        }

        @Override
        protected SharedImageData doInBackground(E... params) {
            byte[] imageBytes = getImageBytes(params);

            SharedImageData imageData = null;

            // Decoding fills options.outMimeType, which SharedImageData keeps along with the
            // bitmap and the raw bytes. The bitmap is null when the bytes are not a decodable
            // image.
            if (imageBytes != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                final Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                imageData = new SharedImageData(image, imageBytes, options.outMimeType);
            }

            return imageData;
        }

        /**
         * Runs on the background thread with the task's execute arguments. Returning null leads to
         * the error overlay.
         */
        protected abstract byte[] getImageBytes(E... params);
    }

    interface CompletionListener {
        void complete();
    }
}
