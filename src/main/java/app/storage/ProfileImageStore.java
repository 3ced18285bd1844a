package app.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.garvidor.library.messages.GarvidorFile;
import com.garvidor.library.messages.GarvidorMessage;
import com.garvidor.library.util.Strings;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import timber.log.Timber;

@Singleton
public class ProfileImageStore {
    public final Context context;

    /**
     * @param inContext app context
     */
    @Inject
    public ProfileImageStore(Context inContext) {
        context = inContext;
    }

    /**
     * Deferred: nothing is deleted until subscribed, and the deletion runs on the subscribing
     * thread.
     */
    public Completable clearProfileImages() {
        return Completable.fromAction(this::deleteProfileFiles);
    }

    private void deleteProfileFiles() {
        File dir = new File(context.getFilesDir(), "profile");
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error; failed deletes are ignored, so some files may
        // remain.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Write the thumbnail to file. Will run on the emitter's subscribing thread.
     *
     * @param userId       name of the file, without extension
     * @param thumbnailBmp the bitmap to store
     * @return single emitting the uri of the stored file
     */
    public Single<Uri> saveThumbnail(
            final String userId,
            final Bitmap thumbnailBmp
    ) {
        // The publisher must signal exactly one onNext followed by onComplete, or onError, for the
        // Single to succeed or fail.
        return Single.fromPublisher(emitter -> {
            // The Subscription comes first, as the Reactive Streams protocol requires; the single
            // write is not cancelled, so it has nothing to do.
            emitter.onSubscribe(new Subscription() {
                @Override public void request(long n) { }
                @Override public void cancel() { }
            });
            writeThumbnail(userId, thumbnailBmp, emitter);
        });
    }

    private void writeThumbnail(
            final String userId,
            final Bitmap thumbBmp,
            Subscriber<? super Uri> emitter) {
        File dir = new File(context.getFilesDir(), "profile");
        // mkdir creates only the last level, which is enough because the app files dir already
        // exists.
        if (!dir.exists() && !dir.mkdir()) {
            emitter.onError(new Exception("Can't make directory!"));
            return;
        }

        // userId becomes the file name unchanged, so saving twice for the same id overwrites the
        // earlier thumbnail.
        final File thumbFile = new File(dir, userId + ".png");
        try (FileOutputStream fos = new FileOutputStream(thumbFile)) {
            // PNG is lossless, so the quality value 100 has no effect. A failed compression fails
            // the save instead of emitting an incomplete file.
            if (!thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                throw new IOException("Can't compress thumbnail");
            }
            emitter.onNext(Uri.fromFile(thumbFile));
            emitter.onComplete();
        } catch (Exception e) {
            Timber.e(e, "Can't store thumbnail: " + e.getMessage());
            emitter.onError(e);
        }
    }

    public Maybe<Bitmap> loadThumbnail(GarvidorMessage message) {
        // A missing file, a blank thumbnail URI, an undecodable image or any read failure all end
        // as an empty Maybe, never an error.
        return Maybe.fromCallable(() -> {
            final GarvidorFile file = message.file();
            if (file != null && !Strings.isEmptyOrWhitespace(file.thumbnailUri())) {
                final Uri uri = Uri.parse(file.thumbnailUri());
                try {
                    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                    FileDescriptor fd = pfd.getFileDescriptor();
                    Bitmap bmp = BitmapFactory.decodeFileDescriptor(fd);
                    pfd.close();
                    return bmp;
                } catch (Exception e) {
                    Timber.w(e, Strings.nullToEmpty(e.getMessage()));
                    return null;
                }
            }
            return null;
        }).onErrorComplete().subscribeOn(Schedulers.io());
    }
}
