/*
 * Static wrappers that forward straight to Android platform APIs: building a channel-bound
 * notification builder, reading from and measuring a MediaParser input reader, casting an object
 * to that reader, and creating a video performance point.
 */
package com.google.common.base;

import android.app.Notification;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaParser.InputReader;

public final class Internal$$ExternalSyntheticApiModelOutline0 {
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static int readFromInputReader(InputReader inputReader, byte[] buffer, int offset, int readLength) throws java.io.IOException {
        // Returns the reader's count of bytes read, or -1 once input has ended.
        return inputReader.read(buffer, offset, readLength);
    }

    public static InputReader castToInputReader(Object obj) {
        // A non-reader object fails here with ClassCastException.
        return (InputReader) obj;
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static long getInputReaderLength(InputReader inputReader) {
        // The platform reports -1 when the total length is unknown.
        return inputReader.getLength();
    }

    // Intentionally does nothing.
    public static void noOp() {}

    // Intentionally does nothing.
    public static void noOpVariant() {}
}
