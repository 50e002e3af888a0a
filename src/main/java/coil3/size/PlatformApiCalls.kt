/*
 * Wraps single Android and java.nio platform calls behind one stateless object. Most methods
 * forward their arguments to one constructor, cast, setter or read and return that result
 * unchanged, so they can be called in any order.
 */
package coil3.size

import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.Rect
import android.media.MediaParser.InputReader
import android.view.SurfaceControl
import android.window.SurfaceSyncGroup
import androidx.media3.ui.DefaultTimeBar
import java.nio.file.FileSystemException
import java.nio.file.FileSystemLoopException

object PlatformApiCalls {
    /**
     * Returns what InputReader.read reports: the number of bytes it placed into buffer starting at
     * offset, at most readLength.
     */
    fun readFromInputReader(inputReader: InputReader, buffer: ByteArray, offset: Int, readLength: Int): Int {
        return inputReader.read(buffer, offset, readLength)
    }

    fun asInputReader(value: Any?): InputReader {
        // Unchecked cast that throws for null or for any value that is not an InputReader.
        return value as InputReader
    }

    fun newTransaction(): SurfaceControl.Transaction {
        return SurfaceControl.Transaction()
    }

    fun newSurfaceSyncGroup(name: String): SurfaceSyncGroup {
        return SurfaceSyncGroup(name)
    }

    fun newFileSystemException(file: String?): FileSystemException {
        return FileSystemException(file)
    }

    fun newFileSystemLoopException(file: String?): FileSystemLoopException {
        return FileSystemLoopException(file)
    }

    // Intentionally empty.
    fun doNothing() {}

    fun setPreferredColorSpace(options: BitmapFactory.Options, inPreferredColorSpace: ColorSpace?) {
        // Passing null lets the decoder choose the colour space.
        options.inPreferredColorSpace = inPreferredColorSpace
    }

    fun setGestureExclusionRects(defaultTimeBar: DefaultTimeBar, rects: List<Rect>) {
        defaultTimeBar.setSystemGestureExclusionRects(rects)
    }

    // Intentionally empty.
    fun doNothingAgain() {}
}
